package com.brivetor.iptvapp.data

import com.google.gson.annotations.SerializedName

// Model for an individual Channel
data class Channel(
    @SerializedName("ch") val url: String,
    @SerializedName("name") val name: String,
    @SerializedName("logo") val logo: String
)
