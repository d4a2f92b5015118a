package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

/** A drop-ship cart's shipment and the cart products it holds. */
data class CSShipment(
    @SerializedName("shipment_id")
    val shipmentID: String,
    @SerializedName("cart_products")
    val cartProducts: List<CSOrder>
)
