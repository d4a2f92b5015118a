/*
 * Holds one purchase protection fee's labels, description and resolution link; Gson fills the
 * annotated properties from snake_case JSON keys, and only hideProviderBadge is declared nullable.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CSPurchaseProtectionFees(
    val type: String,
    val label: String,
    @SerializedName("price_label")
    val priceLabel: String,
    val description: String,
    @SerializedName("resolution_url_label")
    val resolutionUrlLabel: String,
    @SerializedName("resolution_url")
    val resolutionUrl: String,
    @SerializedName("hide_provider_badge")
    val hideProviderBadge: Boolean?
) : Serializable
