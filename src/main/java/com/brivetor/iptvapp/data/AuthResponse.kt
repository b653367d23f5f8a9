/*
 * Gson model of a status and message pair from JSON.
 */
package com.brivetor.iptvapp.data

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("status") val status: String,
    @SerializedName("msg") val msg: String
)
