package com.solrito.commentsoldkit.modules.attribution

/** Where the shopper met a product before adding it to the bag. */
data class AttributionSource(val source: String, val location: String? = null) {
    companion object {
        /**
         * The fallback when nothing was recorded for a product.
         */
        val ORGANIC = AttributionSource("organic")
    }
}

/** The experience an item was added through; `type` tells them apart in a request body. */
sealed class AttributionExperience(val type: String) {
    object FreeGift : AttributionExperience("free_gift")

    object ProductDetail : AttributionExperience("product_detail")

    class SecondaryOffer(val productVariantId: String) : AttributionExperience("secondary_offer")

    class PopClip(val metaIdentifier: String?) : AttributionExperience("pop_clip")
}

/** The attribution source recorded for each product the shopper has met. */
class EventStore private constructor() {

    /**
     * A concurrent map lets record and event run on different threads; a product keeps only its
     * latest source.
     */
    private val events = java.util.concurrent.ConcurrentHashMap<Int, AttributionSource>()

    fun record(productId: Int, source: AttributionSource) {
        events[productId] = source
    }

    fun event(productId: Int): AttributionSource = events[productId] ?: AttributionSource.ORGANIC

    companion object {
        /**
         * One store for the process, so a source recorded on one screen is read on another.
         */
        private val instance = EventStore()

        fun getInstance(): EventStore = instance
    }
}
