/*
 * Runs the shopping bag and checkout screen. It loads the cart, store credit, profile and payment
 * methods through serviceManager.makeRequest, and turns each callback result into a new BagState
 * by calling a transform on currentState and passing it to setState. Checkout runs as a chain:
 * checkout refetches the cart, checkForSecondaryOffers either shows an offer or calls
 * finishCheckout, and finishCheckout uses the stored DEFAULT_SOURCE to pick Sezzle, PayPal, Klarna
 * or card payment. Every provider path ends in checkoutSucceeded or checkoutFailed, which clear
 * the PROCESSING_PAYMENT flag that finishCheckout set. The dataStorage keys DEFAULT_SOURCE,
 * orderNotes and PROCESSING_PAYMENT are shared across these steps, and most results are also
 * reported to datalakeService.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.viewModelScope
import com.braintreepayments.api.ClientTokenProvider
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSAppConfig
import com.solrito.commentsoldkit.entities.CSBalance
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSCheckoutFailure
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSEmail
import com.solrito.commentsoldkit.entities.CSGiftWithPurchaseItem
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSPostCoupon
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.entities.CSPostKlarnaComplete
import com.solrito.commentsoldkit.entities.CSPostProfile
import com.solrito.commentsoldkit.entities.CSPostStripeCard
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSSezzleApprovalLink
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSStatusJWT
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.entities.purchaseprotection.PurchaseProtectionBody
import com.solrito.commentsoldkit.entities.purchaseprotection.RedoReturnCoverageBody
import com.solrito.commentsoldkit.modules.attribution.AttributionExperience
import com.solrito.commentsoldkit.modules.attribution.EventStore
import com.solrito.commentsoldkit.modules.base.BasePaymentViewModel
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.DataLakeService
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import com.solrito.commentsoldkit.services.analytics.AnalyticsService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.Event
import com.solrito.commentsoldkit.utils.getTintString
import com.solrito.commentsoldkit.utils.isValidPhoneNumber
import dagger.hilt.android.lifecycle.HiltViewModel
import io.embrace.android.embracesdk.Embrace
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hilt view model over BagState. Several methods read currentState.cart, so loadCart must have
 * filled it before coupons, checkout, getSlideError or viewCheckoutEvent are used.
 */
@HiltViewModel
class BagViewModel @Inject constructor(
        private val settingsManager: CSSettingsManager,
        private val service: CSService,
        private val serviceManager: CSServiceManager,
        private val dataStorage: DataStorage,
        private val csLogger: CSLogger,
        private val analyticsService: AnalyticsService,
        private val datalakeService: DataLakeService,
        application: Application
): BasePaymentViewModel<BagState>(BagState(), application, service, settingsManager) {


    var tempCart: CSCart? = null

    /**
     * Guards loadCurrentUser so the profile request is launched only once. It is not reset
     * anywhere in this class, so every later call to loadCurrentUser does nothing.
     */
    var loadCurrentUserJob: Job? = null

    /**
     * Read once, when the view model is built. isPhoneNumberValidForCheckout reads the same config
     * value fresh on each call instead of using this field.
     */
    val isPhoneNumberRequiredFlag: Boolean = settingsManager.appConfig.isRequirePhoneNumberEnabled

    /**
     * Guests skip the store credit request. The cart is fetched in both cases, and
     * applyStoreCredit and removeStoreCredit call this again after the server changes the balance.
     */
    fun loadCart() {
        if (!isGuestMode()) {
            getStoreCreditBalance()
        }

        //let us get the cart
        getDropShipCart()
    }


    fun loadCurrentPaymentMethod() {
        viewModelScope.launch {
            // "notSet" is the same marker that selectDefaultPayment writes and that getSlideError
            // treats as no chosen payment.
            val defaultPayment: String = dataStorage.getString("DEFAULT_SOURCE", "notSet")
            setState(currentPaymentMethodState(defaultPayment))
        }
    }

    /**
     * Records the login-modal view before showing the sheet, so the event is logged even if the
     * sheet is dismissed at once.
     */
    fun setShowSignInSheet() {
        datalakeService.viewLoginModalCheckout()
        setState(currentState.showSignInSheetState())
    }

    /**
     * An empty email returns at once, with no request and no state change. A guest whose email
     * already has an account is asked to sign in. Any other result, including a signed-in user or
     * a null emailExist, goes on to save the contact details.
     */
    fun validateEmail(email: String, firstName: String, lastName: String, phoneNumber: String?) {
        if (email.isNotEmpty()) {
            val csEmail = CSEmail(email)

            serviceManager.makeRequest(false, service.validateEmailExists(csEmail), object : CSCallback<CSStatus> {
                override fun onSuccess(obj: CSStatus?) {
                    if (obj?.emailExist == true && isGuestMode()) {
                        setState(currentState.signInRequiredState())
                    }
                    else {
                        saveContactInfo(email, firstName, lastName, phoneNumber)
                    }
                }

                override fun onError(t: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                    handleOnError(t)
                }
            })
        }
    }

    /**
     * Only updates local state. Nothing is sent to the server; saveContactInfo is the path that
     * persists a profile.
     */
    fun setContactInfo(email: String?, firstName: String?, lastName: String?, phoneNumber: String?) {
        setState(loadCurrentUserState(
                firstName,
                lastName,
                email,
                phoneNumber,
            )
        )
    }

    /**
     * Called only after validateEmail, which always passes the email, so the default null email is
     * not used there.
     */
    private fun saveContactInfo(
        email: String? = null,
        firstName: String?,
        lastName: String?,
        phoneNumber: String?
    ) {
        val profile = CSPostProfile(firstName,
            lastName,
            email,
            phoneNumber)

        serviceManager.makeRequest(false, service.updateUserProfile(profile), object : CSCallback<CSStatus> {
            override fun onSuccess(obj: CSStatus?) {
                // A response with isSuccessful false or null leaves the state unchanged and logs
                // nothing to the data lake. Only onError records a failed save.
                if (obj?.isSuccessful == true) {
                    datalakeService.saveContactInfo(true)
                    setState(currentState.contactInfoSaved())
                }
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                datalakeService.saveContactInfo(false)
                handleOnError(t)
            }
        })
    }

    internal fun loadCurrentUser() {
        if (loadCurrentUserJob == null) {
            loadCurrentUserJob = viewModelScope.launch {
                serviceManager.makeRequest(true, service.getUserProfile(), loadCurrentUserCallback(this@BagViewModel))
            }
        }
    }

    /**
     * Switches state to deleting before the request, so the screen reacts while the server call is
     * pending. The cart id is sent as a string.
     */
    fun deleteOrder(order: CSOrder) {
        setState(currentState.deleteOrder())

        viewModelScope.launch {
            serviceManager.makeRequest(true, service.deleteItemFromCart(order.cartID.toString()),
                    deleteOrderCallback(this@BagViewModel, order))
        }
    }

    /**
     * Sets the loading state first, then loads the card list from getListCardCall, which this view
     * model inherits.
     */
    internal fun loadPaymentMethods() {
        setState(currentState.loadPaymentMethods())

        viewModelScope.launch {
            serviceManager.makeRequest(false, getListCardCall(), loadPaymentMethodsCallback(this@BagViewModel))
        }
    }

    /**
     * Returns an empty string when no notes are stored. finishCheckout also writes an empty
     * string, so an empty value here can mean a checkout has already started.
     */
    fun getOrderNotes() {
        val notes = dataStorage.getString("orderNotes", "")
        setState(currentState.orderNotesState(notes))
    }

    /**
     * Notes are saved to storage as well as to state, so getOrderNotes and selectDefaultPayment
     * can restore them. The notes stored in state are what the card, Stripe, Klarna and Sezzle
     * requests send.
     */
    fun updateOrderNotes(notes: String) {
        datalakeService.saveOrderNotes(notes)
        dataStorage.setString("orderNotes", notes)
        setState(currentState.updateOrderNotes(notes))
    }

    private fun getStoreCreditBalance() {
        serviceManager.makeRequest(true, service.getBalance(), object : CSCallback<CSBalance> {
            override fun onSuccess(obj: CSBalance?) {
                setState(currentState.storeCreditBalanceState(obj))
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                handleOnError(t)
            }
        })
    }

    /**
     * The cart id is used only for data lake reporting and is taken before the request. A legacy
     * cart with no products gives null. A drop-ship cart uses first() twice, so it needs at least
     * one shipment holding at least one product. Any other cart type, or no cart, gives null.
     */
    fun addCouponCode(code: String) {
        val cart = currentState.cart
        var cartID: Int? = null

        if (cart != null) {
            cartID = if (cart is CSLegacyCart) {
                cart.products.firstOrNull()?.cartID
            }
            else if (cart is CSDropShipCart) {
                cart.shipments.first().cartProducts.first().cartID
            }
            else null
        }

        setState(currentState.addCouponCode())
        val coupon = CSPostCoupon(code)

        serviceManager.makeRequest(true, service.addCoupon(coupon), object: CSCallback<CSStatus> {
            override fun onSuccess(obj: CSStatus?) {
                // A null response makes the condition false, so it is treated as a rejection, and
                // couponRejectedState receives the null.
                when (obj?.isSuccessful == true) {
                    true -> {
                        datalakeService.applyGiftCardCoupon(true, cartID, code)
                        setState(currentState.couponAppliedState())
                    }
                    false -> {
                        datalakeService.applyGiftCardCoupon(false, cartID, code, obj?.message)
                        setState(currentState.couponRejectedState(obj))
                    }
                }
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                datalakeService.applyGiftCardCoupon(false, cartID, code, t?.localizedMessage)
                handleOnError(t)
            }
        })
    }

    /**
     * Finds the cart id the same way addCouponCode does. RemoveCouponCallback receives the coupon
     * name, this view model and that id, and handles the response.
     */
    fun removeCoupon(couponName: String?) {
        val cart = currentState.cart
        var cartID: Int? = null
        if (cart != null) {
            cartID = if (cart is CSLegacyCart) {
                cart.products.firstOrNull()?.cartID
            }
            else if (cart is CSDropShipCart) {
                cart.shipments.first().cartProducts.first().cartID
            }
            else null
        }
        setState(currentState.removeCouponState())
        serviceManager.makeRequest(true, service.removeCoupon(), RemoveCouponCallback(couponName, this, cartID))
    }

    /**
     * Applies credit only when none is deducted yet. A missing cart counts as 0.0. For example, a
     * deducedBalance of 12.5 does nothing here; tapStoreCreditAmountText sends that case to
     * removeStoreCredit instead. On success the whole cart is reloaded so the new totals show.
     */
    fun applyStoreCredit() {
        val balance = currentState.cart?.deducedBalance ?: 0.0

        if (balance == 0.0) {
            setState(currentState.applyStoreCreditState())
            serviceManager.makeRequest(true, service.postBalanceToCart(), object : CSCallback<CSStatus> {
                override fun onSuccess(obj: CSStatus) { loadCart() }

                override fun onError(t: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                    handleOnError(t)
                }
            })
        }
    }

    /**
     * Acts only when some credit is already deducted (above 0). A missing cart or a zero balance
     * does nothing.
     */
    fun removeStoreCredit() {
        val balance = currentState.cart?.deducedBalance ?: 0.0

        if (balance > 0) {
            setState(currentState.removeStoreCreditState())
            serviceManager.makeRequest(true, service.clearBalanceFromCart(), object : CSCallback<CSStatus> {
                override fun onSuccess(obj: CSStatus) { loadCart() }

                override fun onError(t: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                    handleOnError(t)
                }
            })
        }
    }

    /**
     * Updates the toggle in local state first, then sends the change. On success the server
     * returns a new cart, which applyDeliveryGuarantee applies.
     */
    fun updateDeliveryGuarantee(isEnabled: Boolean, seelID: String) {
        setState(currentState.deliveryGuaranteeState(isEnabled))
        setDeliveryGuaranteeEnabled(isEnabled, seelID)
    }

    /**
     * Same pattern as updateDeliveryGuarantee, but for return coverage: the local toggle is set
     * first, then the change is sent to the server.
     */
    fun updateRedoReturn(isEnabled: Boolean, returnId: String) {
        setState(currentState.redoReturnState(isEnabled))
        setRedoReturnEnabled(isEnabled, returnId)
    }

    private fun setDeliveryGuaranteeEnabled(isEnabled: Boolean, seelID: String) {
        setState(currentState.deliveryGuaranteeEnabledState())
        serviceManager.makeRequest(
            false,
            service.setPurchaseProtection(PurchaseProtectionBody(seelID, isEnabled)),
            object : CSCallback<CSDropShipCart> {
                // The server answers with the updated drop-ship cart, which may be null. It is
                // applied inside a coroutine because applyDeliveryGuarantee is launched from
                // viewModelScope.
                override fun onSuccess(obj: CSDropShipCart?) {
                    viewModelScope.launch {
                        applyDeliveryGuarantee(obj, this@BagViewModel)
                    }
                }
                override fun onError(t: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                    handleOnError(t)
                }
            }
        )
    }

    private fun setRedoReturnEnabled(isEnabled: Boolean, returnId: String) {
        setState(currentState.redoReturnEnabledState())
        serviceManager.makeRequest(
            false,
            service.setReturnCoverage(RedoReturnCoverageBody(returnId, isEnabled)),
            object : CSCallback<CSDropShipCart> {
                // Applies the returned cart the same way the delivery-guarantee callback does,
                // using applyRedoReturn.
                override fun onSuccess(obj: CSDropShipCart?) {
                    viewModelScope.launch {
                        applyRedoReturn(obj, this@BagViewModel)
                    }
                }

                override fun onError(t: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                    handleOnError(t)
                }
            }
        )
    }

    /**
     * Runs only when the config requires a phone number. A null or blank number, or one that fails
     * isValidPhoneNumber, clears isPurchaseInProcess, shows the add-phone message and returns
     * false. Callers then stop without sending any request.
     */
    private fun isPhoneNumberValidForCheckout(): Boolean {
        if (settingsManager.appConfig.isRequirePhoneNumberEnabled) {
            val phone = currentState.currentUser?.phoneNumber

            if (phone.isNullOrBlank() || !phone.isValidPhoneNumber()) {
                setState { state ->
                    state.copy(
                        isPurchaseInProcess = false,
                        event = Event(getStringForResource(R.string.add_phone_number_to_contact))
                    )
                }

                return false
            }
        }

        return true
    }

    /**
     * Order matters. The checkout state is set first, so a failed phone check can reset it. The
     * cart held before the request and the freshly fetched cart are both passed to
     * checkoutDropShipCart, which runs on Dispatchers.Default. A null cart response does nothing,
     * so the screen stays in the checkout state.
     */
    fun checkout(checkForSecondaryOffer: Boolean) {
        setState(currentState.checkoutState())

        if (!isPhoneNumberValidForCheckout()) return

        val existingCart = currentState.cart
        serviceManager.makeRequest(true, service.getCart(true, true), object : CSCallback<CSDropShipCart> {
            override fun onSuccess(obj: CSDropShipCart?) {
                if (obj != null) {
                    viewModelScope.launch(Dispatchers.Default) {
                        checkoutDropShipCart(checkForSecondaryOffer, existingCart, obj)
                    }
                }
            }
            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                handleOnError(t)
            }
        })
    }

    // Without offer details and product details, or when the call fails, checkout continues without a secondary offer
    internal fun checkForSecondaryOffers() {
        // The error path both reports the error and calls finishCheckout, so a failed offer lookup
        // never blocks payment.
        serviceManager.makeRequest(false, service.getSecondaryOffers(), object : CSCallback<CSSecondaryOfferResponse> {
            override fun onSuccess(obj: CSSecondaryOfferResponse?) {
                // The offer is shown only when offerDetails and productDetails are both non-null.
                // If either is null, the elvis branch runs finishCheckout.
                obj?.offerDetails?.takeIf{ obj.productDetails != null}?.let {
                    setState(currentState.secondaryOffersState(obj))
                } ?: finishCheckout()
            }

            override fun onError(t: Throwable) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t.localizedMessage ).message)
                handleOnError(t)
                finishCheckout()
            }
        })
    }

    fun selectSecondaryOfferSizeAndColor(size: String, color: String) {
        setState(currentState.secondaryOfferSelectionState(size, color))
    }

    fun selectGiftWithPurchaseSizeAndColor(size: String, color: String) {
        setState(currentState.giftWithPurchaseSelectionState(size,color))
    }

    /**
     * Does nothing unless both a cart and a card with a cardID are present. It charges through
     * Stripe with that card, the stored notes, the cart's finalAmount and the chosen offer id.
     */
    fun finishSecondaryOfferCheckout(secondaryOfferId: Int) {
        val cart = currentState.cart ?: return

        currentState.card?.cardID?.let {
            setState(currentState.finishSecondaryOfferCheckoutState())

            serviceManager.makeRequest(true,
                    service.stripeCheckout(CSPostStripeCard(it, currentState.orderNotes, cart.finalAmount, secondaryOfferId)),
                    object : CSCallback<CSCheckoutCompletedSummary> {
                override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                    if (obj.success == true) {
                        checkoutSucceeded(obj, cart)
                    } else {
                        checkoutFailed(cart)
                    }
                    // The order is reported to the data lake for both success and failure, using
                    // the first product's cart id. The same reporting follows every provider's
                    // completion below.
                    if (cart is CSLegacyCart) {
                        datalakeService.placeOrder(obj, cart.products.first().cartID, cart.email)
                    } else if (cart is CSDropShipCart) {
                        datalakeService.placeOrder(obj, cart.shipments.first().cartProducts.first().cartID, cart.email)
                    }
                }

                override fun onError(t: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                    handleOnError(t)
                }
            })
        }
    }

    /**
     * Without a cart it returns before PROCESSING_PAYMENT is set. The stored notes are cleared
     * here, but the notes in state are untouched, so the payment requests that read
     * currentState.orderNotes still send them.
     */
    internal fun finishCheckout() {
        val safeCart = currentState.cart ?: return
        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", true)
            //before processing, remove order notes
            dataStorage.setString("orderNotes", "")

            setState(currentState.finishCheckoutStartState())

            // Holds a card id, or "SEZZLE", "PAYPAL" or "KLARNA". Any other value, including
            // "notSet", goes to startCardCheckout.
            val defaultSource = dataStorage.getString("DEFAULT_SOURCE", "notSet")

            csLogger.logStartCheckoutEvent(getApplication<Application>(), safeCart, defaultSource)

            //local pickup does not need an address
            if ((safeCart is CSLegacyCart && safeCart.isLocalPickupEnabled && safeCart.getIsLocal()) ||
                    (safeCart is CSDropShipCart && safeCart.isLocalPickupSelected)) {
                // Local pickup needs no address. A legacy cart counts as local pickup only when
                // isLocalPickupEnabled and getIsLocal() are both true; a drop-ship cart uses
                // isLocalPickupSelected. Both branches pick the payment path the same way.
                when (defaultSource) {
                    "SEZZLE" -> startCheckoutSezzle(safeCart.finalAmount, safeCart)
                    "PAYPAL" -> startCheckoutPayPal(safeCart.finalAmount)
                    "KLARNA" -> startCheckoutKlarna(safeCart.finalAmount, safeCart)
                    else -> startCardCheckout(defaultSource)
                }
            } else if (currentState.cart?.address != null) {
                // This address check reads currentState.cart again rather than safeCart. It sees
                // the cart as it is after finishCheckoutStartState has been applied.
                when (defaultSource) {
                    "SEZZLE" -> startCheckoutSezzle(safeCart.finalAmount, safeCart)
                    "PAYPAL" -> startCheckoutPayPal(safeCart.finalAmount)
                    "KLARNA" -> startCheckoutKlarna(safeCart.finalAmount, safeCart)
                    else -> startCardCheckout(defaultSource)
                }
            } else {
                // A shipped cart with no address stops here; the screen clears PROCESSING_PAYMENT.
                setState(currentState.missingAddress())
            }
        }
    }

    /**
     * Sets the Klarna state before the phone check, so a failed check can clear the purchase flag.
     * A response with isSuccessful false or null changes nothing. Any cart that is not legacy is
     * cast to CSDropShipCart to build the failure payload.
     */
    private fun startCheckoutKlarna(amount: Double, safeCart: CSCart) {
        setState(currentState.startCheckoutKlarnaState())

        if (!isPhoneNumberValidForCheckout()) return

        serviceManager.makeRequest(true, service.getKlarnaPaymentIntent(amount), object : CSCallback<CSKlarnaToken> {
            override fun onSuccess(token: CSKlarnaToken) {
                if (token.isSuccessful == true) {
                    // The Klarna flow goes on only when both the client token and the payment
                    // intent id are present. If either is missing, the failure is recorded as
                    // "unidentified".
                    if (token.clientToken != null && token.paymentIntentId != null) {
                        viewModelScope.launch {
                            klarnaTokenReceived(token, this@BagViewModel)
                        }
                        setState(currentState.klarnaTokenState(token))
                    } else {
                        setState(currentState.klarnaMissingTokenState())
                        if (safeCart is CSLegacyCart) {
                            datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(safeCart, "unidentified"))
                        } else {
                            datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(safeCart as CSDropShipCart, "unidentified"))
                        }
                    }
                }
            }
            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                // Passing false selects purchaseErrorState, so the screen drops its in-progress
                // purchase state instead of showing only a general error.
                handleOnError(t, false)
            }
        })
    }

    /**
     * Completes Klarna with the payment id saved under klarna_payment_id_key, which is written
     * outside this class.
     */
    fun completeKlarnaCheckout() {
        viewModelScope.launch {
            finishKlarnaCheckout(dataStorage.getString("klarna_payment_id_key"))
        }
    }

    /**
     * Completes at once only when the stored id equals "nonce-amount-0", the same marker
     * startCheckoutPayPal uses for zero totals. Returns true if it started completion and false
     * otherwise. Unlike completeKlarnaCheckout, it calls finishKlarnaCheckout directly, not in a
     * coroutine.
     */
    fun completeKlarnaZeroPayment() : Boolean {
        val id = dataStorage.getString("klarna_payment_id_key")

        if (id == "nonce-amount-0") {
            finishKlarnaCheckout(id)
            return true
        }

        return false
    }

    /**
     * Needs a cart. It sends the final amount, the Klarna id (which may be null), the notes in
     * state and a Riskified token from analyticsService.
     */
    private fun finishKlarnaCheckout(idKey: String?) {
        val existingCart = currentState.cart ?: return

        setState(currentState.finishKlarnaCheckoutState())
        val klarnaComplete = CSPostKlarnaComplete(existingCart.finalAmount, idKey, currentState.orderNotes, analyticsService.riskifiedToken())

        serviceManager.makeRequest(false, service.completeKlarnaPayment(klarnaComplete),
                object : CSCallback<CSCheckoutCompletedSummary> {
            override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                if (obj.success == true) {
                    checkoutSucceeded(obj, existingCart)
                } else {
                    checkoutFailed(existingCart)
                }
                if (existingCart is CSLegacyCart) {
                    datalakeService.placeOrder(obj, existingCart.products.first().cartID, existingCart.email)
                } else if (existingCart is CSDropShipCart) {
                    datalakeService.placeOrder(obj, existingCart.shipments.first().cartProducts.first().cartID, existingCart.email)
                }
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                handleOnError(t, false)
            }
        })
    }

    /**
     * Braintree asks this provider for a client token whenever it needs one. Each request fetches
     * a PayPal token, and getClientTokenProviderCallback passes the result back through the SDK's
     * callback.
     */
    fun getClientTokenProvider(): ClientTokenProvider {
        return ClientTokenProvider { callback ->
            serviceManager.makeRequest(true, service.getPayPalToken(), getClientTokenProviderCallback(callback))
        }
    }

    /**
     * Totals below one cent skip PayPal's screen. For example, 0.0 or 0.004 finish at once with
     * the "nonce-amount-0" marker, while 0.01 sets the state that starts the PayPal flow.
     */
    private fun startCheckoutPayPal(amount: Double) {
        if (amount < 0.01) {
            finishPayPalCheckout("nonce-amount-0")
        } else {
            setState(currentState.startCheckoutPayPalState())
        }
    }

    /**
     * Also runs for the zero-amount marker from startCheckoutPayPal. It refetches the cart, and
     * finishPayPalCheckoutCallback receives the cart held before the request together with the
     * nonce.
     */
    fun finishPayPalCheckout(paypalNonce: String) {
        setState(currentState.finishPayPalCheckoutState())

        if (!isPhoneNumberValidForCheckout()) return

        val cart = currentState.cart
        serviceManager.makeRequest(true, service.getCart(true, true),
                finishPayPalCheckoutCallback(cart, this@BagViewModel, paypalNonce))
    }

    /**
     * A null response is ignored. A declined link sets the declined state and records an
     * "unidentified" failure, casting any cart that is not legacy to CSDropShipCart.
     */
    private fun startCheckoutSezzle(amount: Double, safeCart: CSCart) {
        setState(currentState.startCheckoutSezzleState())

        if (!isPhoneNumberValidForCheckout()) return

        serviceManager.makeRequest(false, service.getSezzleApprovalLink(amount), object : CSCallback<CSSezzleApprovalLink> {
            override fun onSuccess(sezzle: CSSezzleApprovalLink?) {
                if (sezzle == null) return

                if (sezzle.isSuccessful) {
                    setState(currentState.sezzleApprovedState(sezzle))
                } else {
                    setState(currentState.sezzleDeclined())

                    if (safeCart is CSLegacyCart) {
                        datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(safeCart, "unidentified"))
                    } else {
                        datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(safeCart as CSDropShipCart, "unidentified"))
                    }
                }
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                handleOnError(t, false)
            }
        })
    }

    /**
     * The payment reference comes from the Sezzle approval flow. Completion sends it with the
     * notes in state, and the result goes through the same success, failure and data lake
     * reporting as the other providers.
     */
    fun finishCheckoutSezzle(paymentReference: String) {
        val existingCart = currentState.cart ?: return

        setState(currentState.finishCheckoutSezzleState())

        serviceManager.makeRequest(false, service.getSezzlePaymentComplete(paymentReference, currentState.orderNotes),
                object : CSCallback<CSCheckoutCompletedSummary> {
            override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                if (obj.success == true) {
                    checkoutSucceeded(obj, existingCart)
                } else {
                    checkoutFailed(existingCart)
                }
                if (existingCart is CSLegacyCart) {
                    datalakeService.placeOrder(obj, existingCart.products.first().cartID, existingCart.email)
                } else if (existingCart is CSDropShipCart) {
                    datalakeService.placeOrder(obj, existingCart.shipments.first().cartProducts.first().cartID, existingCart.email)
                }
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                handleOnError(t, false)
            }
        })
    }

    /**
     * The card id or source string goes to the inherited getCheckoutCall along with the notes,
     * amount and Riskified token. Here a transport error runs checkoutFailed instead of
     * handleOnError, so PROCESSING_PAYMENT is cleared and the failure is logged like a declined
     * payment.
     */
    private fun startCardCheckout(defaultSource: String) {
        val existingCart = currentState.cart ?: return
        setState(currentState.startCardCheckoutState())

        serviceManager.makeRequest(true,
            getCheckoutCall(defaultSource, currentState.orderNotes, existingCart.finalAmount, analyticsService.riskifiedToken()),
                object : CSCallback<CSCheckoutCompletedSummary> {
            override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                if (obj.success == true) {
                    checkoutSucceeded(obj, existingCart)
                } else {
                    checkoutFailed(existingCart)
                }

                if (existingCart is CSLegacyCart) {
                    datalakeService.placeOrder(obj, existingCart.products.first().cartID, existingCart.email)
                } else if (existingCart is CSDropShipCart) {
                    datalakeService.placeOrder(obj, existingCart.shipments.first().cartProducts.first().cartID, existingCart.email)
                }
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                checkoutFailed(existingCart)
            }
        })
    }

    /**
     * Clears PROCESSING_PAYMENT, logs the purchase, refreshes the Riskified token and only then
     * publishes the success state. All of this runs in one coroutine, in that order.
     */
    internal fun checkoutSucceeded(obj: CSCheckoutCompletedSummary, cart: CSCart) {
        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", false)

            // Sending once the purchase was successful.
            csLogger.logPurchaseEvent(getApplication<Application>(), settingsManager.appConfig.paymentProvider, cart, obj.success)

            // A successful checkout refreshes the riskified token.
            analyticsService.updateRiskifiedToken()
            setState(currentState.checkoutSucceededState(obj))
        }
    }

    /**
     * Mirrors checkoutSucceeded. It always logs the purchase as failed and records an
     * "unidentified" failure for legacy and drop-ship carts; other cart types are not reported.
     */
    internal fun checkoutFailed(cart: CSCart) {
        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", false)

            // Sending once the purchase has failed
            csLogger.logPurchaseEvent(getApplication<Application>(), settingsManager.appConfig.paymentProvider, cart, false)

            setState(currentState.checkoutFailedState())

            if (cart is CSLegacyCart) {
                datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(cart, "unidentified"))
            } else if (cart is CSDropShipCart) {
                datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(cart, "unidentified"))
            }

        }
    }

    /**
     * Sends the device token saved under fcm-deviceToken. On success it stores the returned guest
     * JWT, or "notSet" if there is none, and resets DEFAULT_SOURCE to "notSet". getSlideError then
     * asks for a payment method again.
     */
    fun refreshGuestToken() {
        setState(currentState.refreshGuestTokenState())

        serviceManager.makeRequest(false,
                service.deleteGuestToken(dataStorage.getString("fcm-deviceToken")),
                object : CSCallback<CSStatusJWT>{
            override fun onSuccess(obj: CSStatusJWT?) {
                dataStorage.setString("guest_jwt", obj?.jwt ?: "notSet")
                dataStorage.setString("DEFAULT_SOURCE", "notSet")
                setState(currentState.guestTokenRefreshedState())
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)

                viewModelScope.launch {
                    // Error handling is left to refreshGuestTokenError, which is launched in a
                    // coroutine after the Embrace log.
                    refreshGuestTokenError(this@BagViewModel, t)
                }
            }
        })
    }

    /**
     * A user counts as a guest if the guest flag is set, or if the stored jwt equals the "notSet"
     * marker, even when the flag is false.
     */
    fun isGuestMode(): Boolean {
        return dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE") || dataStorage
                .getString("jwt") == "notSet"
    }

    /**
     * Toggles credit using the same balance test as apply and remove. Any positive deduction
     * removes it; zero or no cart applies it.
     */
    fun tapStoreCreditAmountText() {
        val balance = currentState.cart?.deducedBalance ?: 0.0

        if (balance > 0) {
            removeStoreCredit()
        } else {
            applyStoreCredit()
        }
    }

    fun getAppConfig(): CSAppConfig = settingsManager.appConfig

    /**
     * Clears only the stored flag, inside a coroutine, and leaves the state untouched.
     * resetPurchaseInProcess clears the flag synchronously and also resets the state.
     */
    fun resetPaymentProcessing() {
        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", false)
        }
    }

    fun resetPurchaseInProcess() {
        dataStorage.setBoolean("PROCESSING_PAYMENT", false)
        setState(currentState.resetPurchaseInProcessState())
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the configured tint string cannot be
     * parsed.
     */
    fun getTintColor(): Int {
        return Color.parseColor(settingsManager.appConfig.colors.tint)
    }

    /**
     * Parses the string that getTintString builds from the tint and the argument 5. The same parse
     * rule applies.
     */
    fun getTintColorAlpha(): Int {
        return Color.parseColor(getTintString(settingsManager.appConfig.colors.tint, 5))
    }

    /**
     * Chooses the default in priority order: first the card flagged isDefault, then "PAYPAL" if
     * PayPal is enabled, otherwise "notSet". For example, cards [A, B(default)] give B's id; a
     * null or empty list with PayPal disabled gives "notSet". The choice is saved to
     * DEFAULT_SOURCE before the state is built.
     */
    override fun selectDefaultPayment(cards: List<CSCard>?) {
        viewModelScope.launch {
            val notes = dataStorage.getString("orderNotes", "")
            val card = cards?.firstOrNull { it.isDefault }
            val cardID = when {
                card != null -> {
                    dataStorage.setString("DEFAULT_SOURCE", card.cardID)
                    card.cardID
                }
                settingsManager.appConfig.isPaypalEnabled -> {
                    dataStorage.setString("DEFAULT_SOURCE", "PAYPAL")
                    "PAYPAL"
                }
                else -> {
                    dataStorage.setString("DEFAULT_SOURCE", "notSet")
                    "notSet"
                }
            }

            setState(selectDefaultPaymentState(this@BagViewModel, cardID, card, notes))
        }
    }

    /**
     * Returns the first blocking message, or null if checkout may proceed. Checks run in this
     * order: guest profile, guest contact, drop-ship address, legacy location, legacy address,
     * payment source. The address and contact failures are also reported to the data lake.
     */
    fun getSlideError(): String? {
        if (isGuestMode() && currentState.currentUser == null) {
            return getStringForResource(R.string.purchase_email_required)
        }

        // Validate email
        if (isGuestMode()) {
            // Fails only when the cart is drop-ship and displayText is empty. A null displayText,
            // or a cart that is not drop-ship, passes this check.
            val cart = (currentState.cart as? CSDropShipCart)

            if (cart?.customer?.contactInformation?.displayText?.isEmpty() == true) {
                datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(currentState.cart as CSDropShipCart, "unidentified"))
                return getStringForResource(R.string.purchase_email_required)
            }
        }

        // Validate address for the drop ship flow
        val customerAddresses = (currentState.cart as? CSDropShipCart)?.customer?.addresses

        // Runs only when the address list is present and empty; a null list skips this block. For
        // local pickup, exactly one shipment is accepted, while two shipments, for example, still
        // need an address. Either way the block ends with a return.
        if ((currentState.cart is CSDropShipCart) && customerAddresses?.isEmpty() == true) {
            if ((currentState.cart as? CSDropShipCart)?.isLocalPickupSelected == true) {
                val cartShipments = (currentState.cart as? CSDropShipCart)?.shipments

                if ((currentState.cart as? CSDropShipCart) == null || cartShipments == null || cartShipments.size != 1) {
                    datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(currentState.cart as CSDropShipCart, "unidentified"))
                    return getStringForResource(R.string.purchase_address_required)
                }
            } else {
                datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(currentState.cart as CSDropShipCart, "unidentified"))
                return getStringForResource(R.string.purchase_address_required)
            }

            // Local pickup with a single shipment needs no further checks
            return null
        }

        // Validate address state is set for the legacy flow
        if ((currentState.cart is CSLegacyCart) && (currentState.cart as? CSLegacyCart)?.isLocal == true &&
            (currentState.cart as? CSLegacyCart)?.isAddressSet == false
        ) {
            // Applies to a legacy cart marked isLocal with isAddressSet false. A non-local legacy
            // cart with isAddressSet false falls through to the shipping-address message below.
            datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(currentState.cart as CSLegacyCart, "unidentified"))
            return getStringForResource(R.string.purchase_location_required)
        }

        // Validate address for non drop ship flow
        // Validate shipping address is set
        if ((currentState.cart as? CSLegacyCart)?.isAddressSet == false) {
            // A null isAddressSet does not match false, so it passes this check.
            datalakeService.dataLakeCheckoutAttemptFailure(createCheckoutFailurePayload(currentState.cart as CSLegacyCart, "unidentified"))
            return getStringForResource(R.string.purchase_address_required)
        }

        // Validate selected payment source
        if (currentState.defaultPaymentSource == "notSet") {
            // Reached only when no earlier check returned. Local-pickup drop-ship carts with no
            // addresses already returned null above.
            return getStringForResource(R.string.purchase_payment_required)
        }

        return null
    }

    /**
     * A null throwable is ignored. If isPurchaseInProcess is given, it goes into
     * purchaseErrorState; the default null gives a general errorState. Both paths log the
     * localized message first.
     */
    internal fun handleOnError(throwable: Throwable?, isPurchaseInProcess: Boolean? = null) {
        throwable?.let {
            if (isPurchaseInProcess != null) {
                csLogger.logError(throwable.localizedMessage)
                setState(currentState.purchaseErrorState(isPurchaseInProcess, throwable))
            }
            else {
                csLogger.logError(throwable.localizedMessage)
                setState(currentState.errorState(throwable))
            }
        }
    }

    /**
     * Fetches the cart with the same two flags that checkout uses. A result, even null, is applied
     * through applyDropShipCart in a coroutine.
     */
    private fun getDropShipCart() {
        serviceManager.makeRequest(true, service.getCart(true, true),
                object: CSCallback<CSDropShipCart> {
            override fun onSuccess(obj: CSDropShipCart?) {
                viewModelScope.launch {
                    applyDropShipCart(obj, this@BagViewModel)
                }
            }

            override fun onError(t: Throwable?) {
                Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t?.localizedMessage).message)
                handleOnError(t)
            }
        })
    }

    /**
     * Only records the add-to-cart event under the free_gift source. No cart request is sent here.
     * The variant is looked up by the given color and size, which are null when variant is null.
     */
    fun addFreeGiftEvent(product: CSProduct,  variant: CSVariant?) {
        val source = datalakeService.convertSourceToProductLocation("free_gift")
        val itemVariant = product.getVariant(variant?.color,variant?.size)

        datalakeService.addProduct(source,  true,product, itemVariant)
    }
    fun viewProductEvent(product: CSProduct) {
        datalakeService.viewProductFreeGift(product)
    }
    /**
     * Casts the cart to CSDropShipCart, so it needs a drop-ship cart to be loaded.
     * uniqueProductCount is the number of shipments and productCount is the total number of cart
     * products. For example, shipments of 2 and 3 products give 2 and 5.
     */
    fun viewCheckoutEvent(cartId: Int?,  source: CSTransitionSource? = CSTransitionSource.UNKNOWN, hasGWP: Boolean,
                          replayId: Int?
    ) {
        val safeCart = currentState.cart as CSDropShipCart
        val uniqueProductCount = safeCart.shipments.size
        val productCount = safeCart.shipments.map { it.cartProducts.size }.sum()

        datalakeService.viewCheckoutEvent(cartId, source, hasGWP, uniqueProductCount, replayId, productCount)
    }

    /**
     * A null id does nothing. A null or empty product list is only logged to Embrace, so the state
     * keeps its previous gift products.
     */
    fun getGWPProductWithId(productID: Int?) {
        productID?.let {
            serviceManager.makeRequest(false,
                service.getProductId(it.toString()),
                object : CSCallback<List<CSProduct>> {
                    override fun onSuccess(products: List<CSProduct>?) {
                        if (products != null && products.isNotEmpty()) {
                            setState(currentState.gwpProductsState(products))
                        } else {
                            Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError("Products List = null").message)
                        }
                    }

                    override fun onError(t: Throwable) {
                        Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t.localizedMessage).message)
                    }
                }
            )
        }
    }

    /**
     * Adds the chosen gift variant with FreeGift attribution and the stored event for its product.
     * Failures and unsuccessful responses are only logged or ignored, and the state changes only
     * on success.
     */
    fun addGWPWithVariantsToCart(variant: CSVariant) {
        val item = CSPostItem(productId = variant.productID.toString(), variantId = variant.id.toString(),
            event = EventStore.getInstance().event(variant.productID),
            attributionExperience = AttributionExperience.FreeGift
        )

        serviceManager.makeRequest(
            false,
            service.addItemToCart(item),
            object : CSCallback<CSStatus> {
                override fun onSuccess(status: CSStatus?) {
                    status?.let {
                        if (it.isSuccessful) {
                            setState(currentState.gwpVariantAddedState(variant))
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t.localizedMessage).message)
                }
            }
        )
    }

    /**
     * Like addGWPWithVariantsToCart, but it uses the ids carried by the gift item and sets
     * gwpAddedState on success.
     */
    fun addGWPToCart(gwpItem: CSGiftWithPurchaseItem) {
        val item = CSPostItem(
            productId = gwpItem.productId.toString(),
            variantId = gwpItem.variantId.toString(),
            event = EventStore.getInstance().event(gwpItem.productId),
            attributionExperience = AttributionExperience.FreeGift
        )

        serviceManager.makeRequest(
            false,
            service.addItemToCart(item),
            object : CSCallback<CSStatus> {
                override fun onSuccess(status: CSStatus?) {
                    status?.let {
                        if (it.isSuccessful) {
                            setState(currentState.gwpAddedState())
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t.localizedMessage).message)
                }
            }
        )
    }

    /**
     * SecondaryOffer attribution carries the variant id as a string. On success only
     * secondaryOfferAddedState is set; checkout itself is not restarted here.
     */
    fun addSecondaryOfferToCart(secondaryOfferProduct: CSProduct, productVariantId: Int) {
        val item = CSPostItem(
            productId = secondaryOfferProduct.productID.toString(),
            variantId = productVariantId.toString(),
            event = EventStore.getInstance().event(secondaryOfferProduct.productID),
            attributionExperience = AttributionExperience.SecondaryOffer(productVariantId.toString())
        )

        serviceManager.makeRequest(
            false,
            service.addItemToCart(item),
            object : CSCallback<CSStatus> {
                override fun onSuccess(status: CSStatus?) {
                    status?.let {
                        if (it.isSuccessful) {
                            setState(currentState.secondaryOfferAddedState())
                        }
                    }
                }

                override fun onError(ex: Throwable) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(ex.localizedMessage).message)
                }
            }
        )
    }

    /**
     * Uses the first product's cart id, so the cart needs at least one product. A null coupon
     * becomes an empty string, and a null subtotal or shipping charge becomes 0.0.
     */
    private fun createCheckoutFailurePayload(cart: CSLegacyCart, failureReason: String): CSCheckoutFailure {
        return CSCheckoutFailure(
            cartId = cart.products.first().cartID,
            coupon = cart.coupon ?: "",
            products = cart.products,
            total = cart.finalAmount,
            subtotal = cart.subTotal ?: 0.0,
            delivery = cart.shippingCharged ?: 0.0,
            tax = cart.taxTotal,
            discount = cart.couponDiscount,
            failureReason = failureReason
        )
    }

    /**
     * Flattens products across shipments, keeping their order. For example, shipments [[A, B],
     * [C]] give products [A, B, C] and cartId A.cartID, so the first shipment must hold a product.
     */
    private fun createCheckoutFailurePayload(cart: CSDropShipCart, failureReason: String): CSCheckoutFailure {
        val products = mutableListOf<CSOrder>()
        cart.shipments.forEach { shipment ->
            shipment.cartProducts.forEach { product ->
                products.add(product)
            }
        }

        return CSCheckoutFailure(
            cartId = cart.shipments.first().cartProducts.first().cartID,
            coupon = cart.coupon?.name ?: "",
            products = products,
            total = cart.total.amount,
            subtotal = cart.subtotal.amount,
            delivery = cart.shippingTotal.amount,
            tax = cart.tax.amount,
            discount = cart.coupon?.discount ?: 0.0,
            failureReason = failureReason
        )
    }

    /**
     * Exposes the data lake service so other code can send its own events through the same
     * instance.
     */
    fun getDatalakeService(): DataLakeService {
        return datalakeService
    }
}
