/*
 * Models the rows of a drop-ship checkout list as one sealed type, so a `when` over DropShipItem
 * can cover every variant without an else branch. Each variant hands the base class a title
 * string, taken either from its own label or from a resource id.
 */
package com.solrito.commentsoldkit.modules.checkout.adapter.dropship

import androidx.annotation.StringRes
import androidx.navigation.NavDirections
import com.solrito.commentsoldkit.entities.CSShipment

sealed class DropShipItem(val title: String) {
    /**
     * The title passed up is the id's decimal digits, not the text the resource resolves to.
     */
    data class Option(val info: String? = null, val location: NavDirections? = null, @StringRes val optionTitle: Int) :
        DropShipItem(optionTitle.toString())

    data class Shipment(
        val shipment: CSShipment,
        @StringRes val shipmentTitle: Int,
        val shipmentPlace: Int,
        val shipmentSize: Int,
    ) : DropShipItem(shipmentTitle.toString()) {
        /**
         * Recomputed on each read by joining shipmentID, place and product count with no
         * separator: ID "A1", place 2 and 3 products give "A123".
         */
        val id: String
            get() = "${shipment.shipmentID}$shipmentPlace${shipment.cartProducts.size}"
    }

    data class GiftWithPurchase(
        val gwpTitle: String,
        val gwpImage: String?
    ) : DropShipItem(gwpTitle)

    data class DeliveryAssurance(
        val deliveryAssuranceId: String,
        val deliveryAssuranceType: String,
        val deliveryAssuranceLabel: String,
        val deliveryAssurancePriceLabel: String,
        val deliveryAssuranceDescription: String,
        val deliveryAssuranceIsSelected: Boolean,
        val deliveryAssuranceUrl: String,
        val hideProviderBadge: Boolean?
    ) : DropShipItem(deliveryAssuranceLabel)

    data class RedoReturn(
        val redoReturnId: String,
        val redoReturnType: String,
        val redoReturnLabel: String,
        val redoReturnPriceLabel: String,
        val redoReturnDescription: String,
        val redoReturnIsSelected: Boolean,
        val redoReturnAssuranceUrl: String? = null,
        val hideProviderBadge: Boolean?
    ) : DropShipItem(redoReturnLabel)
}
