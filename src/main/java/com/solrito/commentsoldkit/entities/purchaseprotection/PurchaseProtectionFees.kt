/*
 * Holds one fee option parsed by Gson, with annotated fields mapping their snake_case JSON keys,
 * and implements Serializable so instances can be Java-serialized.
 */
package com.solrito.commentsoldkit.entities.purchaseprotection

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * hideProviderBadge is the only nullable field, so callers must handle null.
 */
data class PurchaseProtectionFees(
    val id: String,
    val type: String,
    val label: String,
    @SerializedName("price_label")
    val priceLabel: String,
    val price: Double,
    val description: String,
    @SerializedName("is_selected")
    val isSelected: Boolean,
    @SerializedName("information_url")
    val informationUrl: String,
    @SerializedName("hide_provider_badge")
    val hideProviderBadge: Boolean?
): Serializable
