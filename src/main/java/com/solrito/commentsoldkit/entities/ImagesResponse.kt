/*
 * Pairs a variant ID with an image URL; both are non-null.
 */
package com.solrito.commentsoldkit.entities

data class ImagesResponse(
    val variantId: String,
    val url: String
)
