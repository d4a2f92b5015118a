/*
 * An immutable snapshot of the bag screen, with one method per transition that returns a changed
 * copy for the view model to publish. Three private helpers set the flags most transitions share:
 * loading marks a call as running, done records a step and ends loading, and purchaseEnded also
 * ends the purchase. For example, checkoutState gives isLoading and isPurchaseInProcess true with
 * step IDLE, and checkoutSucceededState then gives step SUCCEEDED, both flags false and the
 * summary set. Toast messages travel in event, wrapped like the step.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.entities.CSBalance
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSSezzleApprovalLink
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSPostProfile
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.utils.Event

/** What the bag screen shows; `step` names the last thing that happened, which the screen acts on once. */
data class BagState(
    val step: Event<Step> = Event(Step.IDLE),
    val isLoading: Boolean = false,
    val isPurchaseInProcess: Boolean = false,
    val cart: CSCart? = null,
    val currentUser: CSPostProfile? = null,
    val cards: List<CSCard> = emptyList(),
    val card: CSCard? = null,
    val orderNotes: String = "",
    val defaultPaymentSource: String? = null,
    val storeCreditBalance: CSBalance? = null,
    val isDeliveryGuaranteeSelected: Boolean = false,
    val isRedoReturnSelected: Boolean = false,
    val event: Event<String>? = null,
    val secondaryOffer: CSSecondaryOfferResponse? = null,
    val secondaryOfferSelection: Pair<String, String>? = null,
    val giftSelection: Pair<String, String>? = null,
    val gwpProducts: List<CSProduct>? = null,
    val klarnaToken: CSKlarnaToken? = null,
    val sezzleLink: CSSezzleApprovalLink? = null,
    val checkoutSummary: CSCheckoutCompletedSummary? = null,
    val error: Throwable? = null
) {
    /**
     * CheckoutActivity acts on most steps; IDLE and COUPON_REJECTED fall to its no-op branch, the
     * rejection's message coming through event instead.
     */
    enum class Step {
        IDLE, SIGN_IN_SHEET, SIGN_IN_REQUIRED, CONTACT_INFO_SAVED, COUPON_APPLIED, COUPON_REJECTED, SECONDARY_OFFER,
        MISSING_ADDRESS, KLARNA_READY, KLARNA_MISSING_TOKEN, PAYPAL_READY, SEZZLE_APPROVED, SEZZLE_DECLINED,
        SUCCEEDED, FAILED, ERROR, GWP_PRODUCTS, GWP_ADDED, SECONDARY_OFFER_ADDED
    }

    /**
     * Replaces the step with a fresh IDLE and clears the error, so a render while a call runs acts
     * on no earlier step or error.
     */
    private fun loading() = copy(step = Event(Step.IDLE), isLoading = true, error = null)

    /**
     * Leaves error and isPurchaseInProcess as they were; only the step and loading change.
     */
    private fun done(step: Step) = copy(step = Event(step), isLoading = false)

    /**
     * For transitions where a purchase attempt is over, so Place order is enabled again.
     */
    private fun purchaseEnded(step: Step) = copy(step = Event(step), isLoading = false, isPurchaseInProcess = false)

    /**
     * Unlike the done-based transitions, this leaves isLoading untouched.
     */
    fun showSignInSheetState() = copy(step = Event(Step.SIGN_IN_SHEET))
    fun signInRequiredState() = done(Step.SIGN_IN_REQUIRED)
    fun contactInfoSaved() = done(Step.CONTACT_INFO_SAVED)
    fun deleteOrder() = loading()
    fun loadPaymentMethods() = loading()
    fun orderNotesState(notes: String) = copy(orderNotes = notes)
    fun updateOrderNotes(notes: String) = copy(orderNotes = notes)
    fun storeCreditBalanceState(balance: CSBalance?) = copy(storeCreditBalance = balance)
    fun addCouponCode() = loading()
    fun couponAppliedState() = done(Step.COUPON_APPLIED)
    /**
     * A null status or message sets event to null, dropping any message not yet shown instead of
     * keeping it.
     */
    fun couponRejectedState(status: CSStatus?) = done(Step.COUPON_REJECTED).copy(event = status?.message?.let { Event(it) })
    fun removeCouponState() = loading()
    fun applyStoreCreditState() = loading()
    fun removeStoreCreditState() = loading()
    fun deliveryGuaranteeState(isEnabled: Boolean) = copy(isDeliveryGuaranteeSelected = isEnabled)
    fun redoReturnState(isEnabled: Boolean) = copy(isRedoReturnSelected = isEnabled)
    fun deliveryGuaranteeEnabledState() = loading()
    fun redoReturnEnabledState() = loading()
    /**
     * Disables Place order for the whole purchase, until purchaseEnded,
     * resetPurchaseInProcessState or a purchaseErrorState with false clears the flag.
     */
    fun checkoutState() = loading().copy(isPurchaseInProcess = true)
    fun secondaryOffersState(response: CSSecondaryOfferResponse?) = done(Step.SECONDARY_OFFER).copy(secondaryOffer = response)
    /**
     * Stored as size to color, the order CheckoutActivity passes them in.
     */
    fun secondaryOfferSelectionState(size: String, color: String) = copy(secondaryOfferSelection = size to color)
    fun giftWithPurchaseSelectionState(size: String, color: String) = copy(giftSelection = size to color)
    /**
     * Starts the next call with the offer removed from state.
     */
    fun finishSecondaryOfferCheckoutState() = loading().copy(secondaryOffer = null)
    fun finishCheckoutStartState() = loading().copy(isPurchaseInProcess = true)
    fun missingAddress() = purchaseEnded(Step.MISSING_ADDRESS)
    fun startCheckoutKlarnaState() = loading()
    fun klarnaTokenState(token: CSKlarnaToken) = done(Step.KLARNA_READY).copy(klarnaToken = token)
    fun klarnaMissingTokenState() = purchaseEnded(Step.KLARNA_MISSING_TOKEN)
    fun finishKlarnaCheckoutState() = loading()
    fun startCheckoutPayPalState() = done(Step.PAYPAL_READY)
    fun finishPayPalCheckoutState() = loading()
    fun startCheckoutSezzleState() = loading()
    fun sezzleApprovedState(link: CSSezzleApprovalLink) = done(Step.SEZZLE_APPROVED).copy(sezzleLink = link)
    fun sezzleDeclined() = purchaseEnded(Step.SEZZLE_DECLINED)
    fun finishCheckoutSezzleState() = loading()
    fun startCardCheckoutState() = loading()
    fun checkoutSucceededState(summary: CSCheckoutCompletedSummary) = purchaseEnded(Step.SUCCEEDED).copy(checkoutSummary = summary)
    fun checkoutFailedState() = purchaseEnded(Step.FAILED)
    fun refreshGuestTokenState() = loading()
    /**
     * The value notSet makes the screen ask for a payment method again, as it does for null.
     */
    fun guestTokenRefreshedState() = copy(isLoading = false, defaultPaymentSource = "notSet")
    /**
     * Ends loading and the purchase without a new step, so the screen has nothing to act on.
     */
    fun resetPurchaseInProcessState() = copy(isLoading = false, isPurchaseInProcess = false)
    /**
     * The caller decides whether the purchase stays in process; errorState leaves that flag as it
     * is.
     */
    fun purchaseErrorState(isPurchaseInProcess: Boolean, throwable: Throwable) =
        done(Step.ERROR).copy(isPurchaseInProcess = isPurchaseInProcess, error = throwable)
    fun errorState(throwable: Throwable) = done(Step.ERROR).copy(error = throwable)
    fun gwpProductsState(products: List<CSProduct>) = done(Step.GWP_PRODUCTS).copy(gwpProducts = products)
    /**
     * Clears the gift list, where gwpAddedState keeps it; both report GWP_ADDED.
     */
    fun gwpVariantAddedState(variant: CSVariant) = done(Step.GWP_ADDED).copy(gwpProducts = null)
    fun gwpAddedState() = done(Step.GWP_ADDED)
    fun secondaryOfferAddedState() = done(Step.SECONDARY_OFFER_ADDED)
}
