/*
 * Shapes of a customer's past order as Gson reads them from the shop: the order with its line
 * items, returns-portal link and purchase-protection fees, plus optional pickup locations and an
 * optional delivery with its shipments and their products. Each class the order holds is
 * Serializable, nested ones included, because Java serialization writes the whole tree and fails
 * on any field whose class is not. DeliveryProduct repeats a delivery product's fields next to its
 * shipment's, so one row carries both.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A past order as the order-details screen shows it; Serializable to travel in a Bundle. */
data class CustomerOrderDetail(
    val id: Int,
    val status: String?,
    /** When the order was placed, ISO-8601 in UTC. */
    val date: String,
    @SerializedName("returns_portal_info")
    val returnsPortalInfo: ReturnsPortalInfo?,
    @SerializedName("order_detail_purchase_protection_fees")
    val orderDetailPurchaseProtectionFees: List<CSPurchaseProtectionFees>?,
    @SerializedName("line_items")
    val lineItems: List<DetailLineItem>,
    val pickup: List<PickupDetail>?,
    val delivery: DeliveryDetail?
) : Serializable {
    /** The order date for display, e.g. "Dec 1, 2026". */
    fun dateString(): String? =
        DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).format(Instant.parse(date).atZone(ZoneOffset.UTC))

    /**
     * Both fields may be absent; it must be Serializable too, since it is written out as a field
     * of the order.
     */
    data class ReturnsPortalInfo(val label: String?, val url: String?) : Serializable
}

/**
 * The address and fee list are written out with the order, so CSAddress and
 * CSPurchaseProtectionFees must be Serializable as well.
 */
data class DeliveryDetail(
    val address: CSAddress,
    @SerializedName("purchase_protection_fees")
    val purchaseProtectionFees: List<CSPurchaseProtectionFees>?,
    val shipments: List<Shipment>
) : Serializable {
    /**
     * One parcel of the delivery; trackingUrl and note may be null, and the shop's products for it
     * are kept in the order received.
     */
    data class Shipment(
        val id: Int,
        val status: String?,
        @SerializedName("tracking_url")
        val trackingUrl: String?,
        val note: String?,
        val products: List<Product>
    ) : Serializable

    /**
     * price is the number, while priceLabel carries the shop's own text for it when present.
     */
    data class Product(
        val price: Double,
        @SerializedName("price_label")
        val priceLabel: String?,
        @SerializedName("product_id")
        val productId: Int,
        @SerializedName("product_name")
        val productName: String?,
        val size: String?,
        val color: String?,
        val thumbnail: String?
    ) : Serializable
}

/** One delivered product with its shipment's id, status, tracking link and note. */
data class DeliveryProduct(
    val price: Double,
    val priceLabel: String?,
    val productId: Int,
    val productName: String?,
    val size: String?,
    val color: String?,
    val thumbnail: String?,
    val shipmentId: Int,
    val status: String?,
    val trackingUrl: String?,
    val note: String?
)

/**
 * locationName is the one required field; readyDate stays the shop's text and is not parsed like
 * the order date.
 */
data class PickupDetail(
    @SerializedName("location_name")
    val locationName: String,
    val address: String?,
    val status: String?,
    @SerializedName("ready_date")
    val readyDate: String?
) : Serializable
