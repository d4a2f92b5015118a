package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

/** A product photo or video; a photo's width and height give its aspect ratio. */
data class CSMedia(
    @SerializedName("media_url")
    val mediaURL: String,
    @SerializedName("is_hls_video")
    val isHLSVideo: Boolean = false,
    val width: Int = 0,
    val height: Int = 0
)

/** What sharing a product sends: its message and link, and the chooser's title. */
data class CSSharing(
    @SerializedName("share_message")
    val shareMessage: String,
    @SerializedName("share_url")
    val shareUrl: String,
    val display: String?
)

/** The photos that show each variant. */
data class CSVariantImages(val response: List<ImagesResponse>?)
