/*
 * Analytics body: session_id plus a free-form context map.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

data class CSDataLakeBody(
    @SerializedName("session_id")
    val sessionId: String,
    val context: MutableMap<String, Any?>
)
