package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

/** One product line in a cart. */
data class CSOrder(
    @SerializedName("cart_id")
    val cartID: Int,
    @SerializedName("product_id")
    val productID: Int,
    @SerializedName("product_name")
    val productName: String?,
    @SerializedName("variant_map")
    val variantMap: Map<String, String>?,
    val price: Double?,
    val thumbnail: String?
)
