/*
 * Callbacks and state builders for the bag's shop calls: each turns a reply into a new BagState or
 * into the next view-model call. Most callbacks come from failing, which passes the reply,
 * possibly null, to a success lambda and sends any error to Embrace and to handleOnError. The
 * drop-ship cart appliers derive the two protection flags from the cart's selected fees, and the
 * PayPal path chains a cart refresh into a payment call before ending the checkout.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.braintreepayments.api.ClientTokenCallback
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSClientToken
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSPostPayPal
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSPostProfile
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import com.solrito.commentsoldkit.services.data.DataStorage
import io.embrace.android.embracesdk.Embrace

// The bag's steps that run outside BagViewModel, through its public and internal members.

fun BagViewModel.currentPaymentMethodState(defaultPayment: String): BagState =
    currentState.copy(defaultPaymentSource = defaultPayment)

/**
 * Replaces the whole current user with the four fields given; the rest of the state is kept.
 */
fun BagViewModel.loadCurrentUserState(firstName: String?, lastName: String?, email: String?, phoneNumber: String?): BagState =
    currentState.copy(currentUser = CSPostProfile(firstName, lastName, email, phoneNumber))

/**
 * Sets source, card and notes together and ends loading in the same copy.
 */
fun selectDefaultPaymentState(viewModel: BagViewModel, cardID: String, card: CSCard?, notes: String): BagState =
    viewModel.currentState.copy(defaultPaymentSource = cardID, card = card, orderNotes = notes, isLoading = false)

/** Reports a failed call to Embrace and to the bag's state, with [isPurchaseInProcess] as handleOnError takes it. */
private fun <T> failing(viewModel: BagViewModel, isPurchaseInProcess: Boolean? = null, onSuccess: (T?) -> Unit) = object : CSCallback<T> {
    // The reply may be null; each success lambda decides what that means.
    override fun onSuccess(obj: T?) = onSuccess(obj)

    // A null error still reaches handleOnError, and the log text is built with a null message.
    override fun onError(ex: Throwable?) {
        Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(ex?.localizedMessage).message)
        viewModel.handleOnError(ex, isPurchaseInProcess)
    }
}

/**
 * A null profile leaves the state as it is.
 */
fun loadCurrentUserCallback(viewModel: BagViewModel): CSCallback<CSPostProfile> = failing(viewModel) { user ->
    user?.let { viewModel.setState(viewModel.loadCurrentUserState(it.firstName, it.lastName, it.email, it.phoneNumber)) }
}

/**
 * The removal counts as successful only for a non-null status with isSuccessful true; the cart
 * reloads either way.
 */
fun deleteOrderCallback(viewModel: BagViewModel, order: CSOrder): CSCallback<CSStatus> = failing(viewModel) { status ->
    viewModel.getDatalakeService().removeProduct(status?.isSuccessful == true, order)
    viewModel.loadCart()
}

/**
 * A null list is stored as empty, but selectDefaultPayment receives it as it came; in
 * BasePaymentViewModel that method does nothing.
 */
fun loadPaymentMethodsCallback(viewModel: BagViewModel): CSCallback<List<CSCard>> = failing(viewModel) { cards ->
    viewModel.setState(viewModel.currentState.copy(cards = cards.orEmpty()))
    viewModel.selectDefaultPayment(cards)
}

/**
 * Implements CSCallback by delegating to a failing callback built from the constructor values; a
 * null coupon name is reported as an empty string.
 */
class RemoveCouponCallback(
    private val couponName: String?,
    private val viewModel: BagViewModel,
    private val cartId: Int?
) : CSCallback<CSStatus> by failing(viewModel, onSuccess = { status ->
    viewModel.getDatalakeService().removeGiftCardCoupon(status?.isSuccessful == true, cartId, couponName ?: "")
    viewModel.loadCart()
})

fun applyDropShipCart(cart: CSDropShipCart?, viewModel: BagViewModel) {
    // A null cart changes nothing, loading included.
    cart ?: return
    // Types of the fees that are turned on; e.g. a selected seel-gsp and an unselected
    // redo-return-coverage give delivery true and redo false. The type strings match those
    // CheckoutActivity builds rows for.
    val selected = cart.purchaseProtectionFees.orEmpty().filter { it.isSelected }.map { it.type }
    viewModel.setState(viewModel.currentState.copy(
        cart = cart,
        isLoading = false,
        isDeliveryGuaranteeSelected = "seel-gsp" in selected,
        isRedoReturnSelected = "redo-return-coverage" in selected
    ))
}

/**
 * Both toggles end the same way: the returned cart is applied as a whole, flags included.
 */
fun applyDeliveryGuarantee(cart: CSDropShipCart?, viewModel: BagViewModel) = applyDropShipCart(cart, viewModel)

fun applyRedoReturn(cart: CSDropShipCart?, viewModel: BagViewModel) = applyDropShipCart(cart, viewModel)

/** Checkout goes on with the fresh cart: to the secondary offers first, when asked, else to payment. */
fun BagViewModel.checkoutDropShipCart(checkForSecondaryOffer: Boolean, existingCart: CSCart?, newCart: CSDropShipCart) {
    // Stored first, so the offer check or the finishing step starts from state holding the new
    // cart.
    setState(currentState.copy(cart = newCart))
    if (checkForSecondaryOffer) checkForSecondaryOffers() else finishCheckout()
}

/** Keeps the payment intent id where completeKlarnaCheckout reads it. */
fun klarnaTokenReceived(token: CSKlarnaToken, viewModel: BagViewModel) {
    // Nothing is stored when the token has no intent id, so an earlier stored id stays.
    token.paymentIntentId?.let { DataStorage(viewModel.getApplication()).setString("klarna_payment_id_key", it) }
}

/**
 * Adapts a shop reply to Braintree's ClientTokenCallback; a reply without a token counts as a
 * failure.
 */
fun getClientTokenProviderCallback(callback: ClientTokenCallback): CSCallback<CSClientToken> = object : CSCallback<CSClientToken> {
    override fun onSuccess(obj: CSClientToken?) {
        obj?.token?.let { callback.onSuccess(it) } ?: callback.onFailure(IllegalStateException("no PayPal client token"))
    }

    // Braintree's callback takes an Exception, so any other Throwable, or null, is wrapped in one.
    override fun onError(ex: Throwable?) = callback.onFailure(ex as? Exception ?: Exception(ex))
}

/** Pays the fresh cart with the PayPal nonce, then ends the checkout as the card path does. */
fun finishPayPalCheckoutCallback(cart: CSCart?, viewModel: BagViewModel, paypalNonce: String): CSCallback<CSDropShipCart> =
    failing(viewModel) { fresh ->
        fresh ?: return@failing
        // The fresh cart goes into state before paying, so the bag shows the totals the amount
        // below comes from.
        viewModel.setState(viewModel.currentState.copy(cart = fresh))
        // Amount from the fresh cart, notes from the current state.
        val payment = CSPostPayPal(paypalNonce, fresh.finalAmount, viewModel.currentState.orderNotes)
        // The inner callback passes false, so a failed payment call tells handleOnError the
        // purchase is no longer in process; the outer one passes no flag.
        viewModel.paymentRequests.makeRequest(true, viewModel.paymentService.payPalCheckout(payment),
            failing<CSCheckoutCompletedSummary>(viewModel, false) { summary ->
                summary ?: return@failing
                // success picks between the two endings, and both receive the fresh cart.
                if (summary.success) viewModel.checkoutSucceeded(summary, fresh) else viewModel.checkoutFailed(fresh)
                // The order is reported whatever success said, keyed by the cart id of the first
                // product in the first shipment.
                viewModel.getDatalakeService().placeOrder(summary, fresh.shipments.first().cartProducts.first().cartID, fresh.email)
            })
    }

/**
 * Uses handleOnError's one-argument form, with no purchase flag.
 */
fun refreshGuestTokenError(viewModel: BagViewModel, t: Throwable?) = viewModel.handleOnError(t)
