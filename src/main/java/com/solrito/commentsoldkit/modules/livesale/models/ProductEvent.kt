package com.solrito.commentsoldkit.modules.livesale.models

import com.solrito.commentsoldkit.entities.CSProduct

/** A product shown for sale during a clip or a live sale. */
class ProductEvent private constructor(val product: CSProduct) {

    /** The lowest price of its variants. */
    fun getPrice(): Double = product.inventory.minOf { it.price }

    /**
     * The only way to build one. It keeps inventory non-empty when built, so minOf in getPrice has
     * something to compare.
     */
    companion object {
        /** The event for a product that has variants to buy, else null. */
        fun makeFromProduct(product: CSProduct): ProductEvent? = if (product.inventory.isEmpty()) null else ProductEvent(product)
    }
}
