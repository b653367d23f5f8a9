package com.brivetor.iptvapp.data

import com.google.gson.annotations.SerializedName

// Model for the main API response structure
data class ChannelResponse(
    @SerializedName("chanels") val channels: List<Channel>? = null,
    @SerializedName("authentification") val auth: List<AuthResponse>? = null
)
