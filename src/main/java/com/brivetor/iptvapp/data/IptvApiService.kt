/*
 * Declares a Retrofit interface with two suspending GET calls that both decode their JSON into
 * ChannelResponse, plus a factory that builds the client with a Gson converter.
 */
package com.brivetor.iptvapp.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface IptvApiService {

    @GET("nepali/act.php")
    suspend fun checkActivation(
        @Query("login") apiKey: String,
        @Query("uid") mac: String,
        @Query("serial") sn: String
    ): ChannelResponse

    /**
     * Sends the same three query parameters as checkActivation, plus pack_id.
     */
    @GET("nepali/cc.php")
    suspend fun getChannels(
        @Query("login") apiKey: String,
        @Query("uid") mac: String,
        @Query("serial") sn: String,
        @Query("pack_id") packId: Int
    ): ChannelResponse

    companion object {
        private const val BASE_URL = "http://tvbackend.example/"

        fun create(): IptvApiService {
            // The system property iptv.baseUrl replaces the default when set, and Retrofit rejects
            // a base URL that doesn't end in a slash.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("iptv.baseUrl", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IptvApiService::class.java)
        }
    }
}
