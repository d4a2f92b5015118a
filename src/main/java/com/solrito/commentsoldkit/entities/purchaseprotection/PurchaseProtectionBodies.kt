/*
 * Request bodies that turn one of a cart's purchase-protection options on or off, naming it by
 * seel id or return id.
 */
package com.solrito.commentsoldkit.entities.purchaseprotection

import com.google.gson.annotations.SerializedName

data class PurchaseProtectionBody(
    @SerializedName("seel_id") val seelID: String,
    @SerializedName("is_enabled") val isEnabled: Boolean
)

data class RedoReturnCoverageBody(
    @SerializedName("return_id") val returnId: String,
    @SerializedName("is_enabled") val isEnabled: Boolean
)
