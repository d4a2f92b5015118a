// Stand-in for the marketing analytics the app reports to (not rebuilt here): each method writes its
// event and values to android.util.Log.
package com.solrito.commentsoldkit.modules.events

import android.app.Application
import android.util.Log
import com.solrito.commentsoldkit.entities.CSCart
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CSLogger @Inject constructor() {

    fun logStartCheckoutEvent(application: Application, cart: CSCart, defaultSource: String) {
        log("start_checkout", "amount" to cart.finalAmount, "payment" to defaultSource)
    }

    fun logPurchaseEvent(application: Application, paymentProvider: String, cart: CSCart, success: Boolean) {
        log("purchase", "amount" to cart.finalAmount, "provider" to paymentProvider, "success" to success)
    }

    fun logError(message: String?) {
        Log.e(TAG, message ?: "unknown error")
    }

    private fun log(event: String, vararg values: Pair<String, Any?>) {
        Log.i(TAG, "$event ${values.joinToString { "${it.first}=${it.second}" }}")
    }

    private companion object {
        const val TAG = "CSLogger"
    }
}
