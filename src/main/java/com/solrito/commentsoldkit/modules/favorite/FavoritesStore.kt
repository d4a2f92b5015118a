/*
 * Keeps favourite product ids in memory in a single process-wide instance reached through
 * getInstance; the concurrent key set lets any thread add, remove or query without locking, and
 * duplicates collapse.
 */
package com.solrito.commentsoldkit.modules.favorite

import java.util.concurrent.ConcurrentHashMap

/** The ids of the products the shopper has made favourites. */
class FavoritesStore private constructor() {

    private val productIds = ConcurrentHashMap.newKeySet<Int>()

    fun isProductFavorited(productId: Int) = productId in productIds

    fun add(productId: Int) {
        productIds += productId
    }

    fun remove(productId: Int) {
        productIds -= productId
    }

    companion object {
        private val instance = FavoritesStore()

        fun getInstance() = instance
    }
}
