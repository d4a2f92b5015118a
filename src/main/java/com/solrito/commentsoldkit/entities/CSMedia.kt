package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

/** A product photo or video. */
data class CSMedia(
    @SerializedName("media_url")
    val mediaURL: String
)
