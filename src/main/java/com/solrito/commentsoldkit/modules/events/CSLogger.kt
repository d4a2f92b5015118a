// Stand-in for the marketing analytics the app reports to (not rebuilt here): each method writes its
// event and values to android.util.Log.
package com.solrito.commentsoldkit.modules.events

import android.app.Application
import android.util.Log
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSProduct
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CSLogger @Inject constructor() {

    /**
     * Each public log method puts its arguments as key=value pairs under a fixed event name and
     * hands them to log; amount is the cart's finalAmount.
     */
    fun logStartCheckoutEvent(application: Application, cart: CSCart, defaultSource: String) {
        log("start_checkout", "amount" to cart.finalAmount, "payment" to defaultSource)
    }

    fun logPurchaseEvent(application: Application, paymentProvider: String, cart: CSCart, success: Boolean) {
        log("purchase", "amount" to cart.finalAmount, "provider" to paymentProvider, "success" to success)
    }

    fun logContentViewEvent(application: Application, contentName: String?, transitionSource: String, product: String, price: Double) {
        log("content_view", "name" to contentName, "source" to transitionSource, "product" to product, "price" to price)
    }

    fun logAddToCartEvent(application: Application, product: CSProduct, selectedColor: String, selectedSize: String) {
        // The product is identified by productID only; the selected colour and size are logged as
        // given.
        log("add_to_cart", "product" to product.productID, "color" to selectedColor, "size" to selectedSize)
    }

    fun logAddToWaitlistEvent(application: Application, product: CSProduct, selectedColor: String, selectedSize: String) {
        log("add_to_waitlist", "product" to product.productID, "color" to selectedColor, "size" to selectedSize)
    }

    fun logError(message: String?) {
        // Errors go out at error level, and a null message is replaced by fixed text, so a line is
        // always written.
        Log.e(TAG, message ?: "unknown error")
    }

    private fun log(event: String, vararg values: Pair<String, Any?>) {
        // The default separator gives, for example, "purchase amount=25.0, provider=card,
        // success=true" at info level; null values print as null.
        Log.i(TAG, "$event ${values.joinToString { "${it.first}=${it.second}" }}")
    }

    private companion object {
        const val TAG = "CSLogger"
    }
}
