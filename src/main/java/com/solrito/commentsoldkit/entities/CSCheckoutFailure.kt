package com.solrito.commentsoldkit.entities

/** What a failed checkout attempt reports. */
data class CSCheckoutFailure(
    val cartId: Int,
    val coupon: String,
    val products: List<CSOrder>,
    val total: Double,
    val subtotal: Double,
    val delivery: Double,
    val tax: Double,
    val discount: Double,
    val failureReason: String
)
