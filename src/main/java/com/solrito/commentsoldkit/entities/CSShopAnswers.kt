/*
 * Two small Gson bodies: a cart count read from the shop, and a favourite to post, keyed by
 * product id with an optional inventory id.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

data class CSCartCount(val count: Int)

data class CSPostFavorites(
    @SerializedName("product_id") val productID: Int,
    @SerializedName("inventory_id") val inventoryID: Int?
)
