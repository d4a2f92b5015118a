/*
 * Adds to the single-state view model a reducer form of setState and the calls for listing cards
 * and paying by card. Each call names the payment provider from the app config as read when the
 * call is built.
 */
package com.solrito.commentsoldkit.modules.base

import android.app.Application
import androidx.annotation.StringRes
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSPostCardCheckout
import com.solrito.commentsoldkit.utils.CSSettingsManager
import retrofit2.Call

/** A view model that pays: the card calls go to the settings' payment provider (stripe or square). */
abstract class BasePaymentViewModel<S : Any>(
    initialState: S,
    application: Application,
    internal val paymentService: CSService,
    private val paymentSettings: CSSettingsManager
) : BaseViewModel<S>(initialState, application) {

    /** For the payment steps that run outside the view model. */
    internal val paymentRequests = CSServiceManager()

    val currentState: S
        get() = state.v

    /**
     * Reads the current state, applies the reducer and publishes the result, so the reducer sees
     * the state as of this call.
     */
    fun setState(reducer: (S) -> S) = setState(reducer(currentState))

    fun getStringForResource(@StringRes resId: Int): String = getApplication<Application>().getString(resId)

    /**
     * Builds the Retrofit call without running it; the caller decides when to enqueue or execute
     * it.
     */
    fun getListCardCall(): Call<List<CSCard>> = paymentService.getCards(paymentSettings.appConfig.paymentProvider)

    /**
     * The four arguments go into one card-checkout body.
     */
    fun getCheckoutCall(defaultSource: String, orderNotes: String, amount: Double, riskifiedToken: String): Call<CSCheckoutCompletedSummary> =
        paymentService.cardCheckout(paymentSettings.appConfig.paymentProvider, CSPostCardCheckout(defaultSource, orderNotes, amount, riskifiedToken))

    /**
     * Does nothing here; a subclass that picks a default card from the loaded list overrides it.
     */
    open fun selectDefaultPayment(cards: List<CSCard>?) {}
}
