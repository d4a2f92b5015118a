/*
 * Gson model of the cart answer, returned by getCart and by both protection posts. Its overridden
 * deducedBalance, finalAmount and address form the CSCart view, so code typed on CSCart reads them
 * the same way as from the legacy cart.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import com.solrito.commentsoldkit.entities.purchaseprotection.PurchaseProtectionFees

/** The shop's bag: shipments of cart products, the customer, coupon, totals and protection fees. */
data class CSDropShipCart(
    val shipments: List<CSShipment>,
    val email: String,
    @SerializedName("is_local_pickup_selected")
    val isLocalPickupSelected: Boolean,
    val customer: Customer?,
    val coupon: Coupon?,
    val subtotal: Money,
    @SerializedName("shipping_total")
    val shippingTotal: Money,
    val tax: Money,
    val total: Money,
    @SerializedName("deduced_balance")
    override val deducedBalance: Double,
    @SerializedName("final_amount")
    override val finalAmount: Double,
    override val address: CSAddress?,
    @SerializedName("purchase_protection_fees")
    val purchaseProtectionFees: List<PurchaseProtectionFees>?,
    @SerializedName("gift_with_purchase")
    val giftWithPurchase: CSGiftWithPurchaseItem?
) : CSCart {
    /**
     * Both parts are nullable: a customer may come without contact text or saved addresses.
     */
    data class Customer(
        @SerializedName("contact_information")
        val contactInformation: ContactInformation?,
        val addresses: List<CSAddress>?
    )

    data class ContactInformation(@SerializedName("display_text") val displayText: String?)

    data class Coupon(val name: String?, val discount: Double?)

    /**
     * Subtotal, shipping, tax and total come as objects, e.g. {"amount": 12.5}, unlike the bare
     * balance numbers.
     */
    data class Money(val amount: Double)
}
