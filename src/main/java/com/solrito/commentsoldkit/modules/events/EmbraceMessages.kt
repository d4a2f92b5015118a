package com.solrito.commentsoldkit.modules.events

/** Names of the moments timed in Embrace. */
sealed class EmbraceEventMessages(val event: String) {
    object ProductDetailLoad : EmbraceEventMessages("product_detail_load")

    object Checkout : EmbraceEventMessages("checkout")
}

/** Messages logged to Embrace. */
sealed class EmbraceLogMessages(val message: String) {
    /**
     * A null detail reads "API call failed: unknown error".
     */
    class ApiCallFailureError(detail: String?) : EmbraceLogMessages("API call failed: ${detail ?: "unknown error"}")
}
