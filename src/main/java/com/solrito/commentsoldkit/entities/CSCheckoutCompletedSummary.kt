package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

/** The answer to a checkout: whether it was paid, and the order it made. */
data class CSCheckoutCompletedSummary(
    val success: Boolean,
    val order: CSCheckoutOrder
)

/**
 * Gson skips the constructor, so any amount the JSON omits reads 0.0 and any list it omits reads
 * null.
 */
data class CSCheckoutOrder(
    @SerializedName("order_id")
    val orderId: Int,
    @SerializedName("apply_balance")
    val applyBalance: Double,
    val total: Double,
    val subtotal: Double,
    @SerializedName("ship_charged")
    val shipCharged: Double,
    @SerializedName("tax_total")
    val taxTotal: Double,
    @SerializedName("coupon_discount")
    val couponDiscount: Double,
    val coupon: String?,
    val products: List<CSOrder>
)
