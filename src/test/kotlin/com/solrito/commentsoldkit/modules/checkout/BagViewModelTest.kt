package com.solrito.commentsoldkit.modules.checkout

import androidx.lifecycle.ViewModelProvider
import com.solrito.commentsoldkit.MainActivity
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.app
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.modules.checkout.BagState.Step
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.shopServer
import com.solrito.commentsoldkit.waitUntil
import com.solrito.commentsoldkit.withLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BagViewModelTest {

    /**
     * A new DataStorage is made on each read, but it opens the same preferences file, so the test
     * sees the app's writes.
     */
    private val storage get() = DataStorage(app())

    @Before
    fun resetShop() = shopServer.reset()

    /** BagViewModel as the launcher's Hilt view-model factory makes it, with its cart loaded. */
    private fun bag(activity: MainActivity) = ViewModelProvider(activity)[BagViewModel::class.java].apply { reloadCart() }

    private fun BagViewModel.reloadCart() {
        // Waiting for a different cart object, not just for loading to end, keeps the cart from
        // before the call from passing as the answer.
        val before = currentState.cart
        loadCart()
        waitUntil("cart") { currentState.cart !== before && !currentState.isLoading }
    }

    private val BagViewModel.dropShip get() = currentState.cart as CSDropShipCart

    /**
     * peekContent leaves the event unhandled, so waiting does not consume it.
     */
    private fun BagViewModel.awaitStep(step: Step) = waitUntil("step $step") { currentState.step.peekContent() == step }

    private fun string(id: Int) = app().getString(id)

    @Test
    fun couponThenCardCheckoutPlacesTheOrder() = withLauncher(signedIn = true) { activity ->
        val catalogOrders = shopServer.shop.orders.size
        val bag = bag(activity)
        bag.loadPaymentMethods()
        waitUntil("default card") { bag.currentState.card != null }
        // After payment methods load, the default card's id is found in DataStorage under
        // DEFAULT_SOURCE.
        assertEquals("card_visa_4242", storage.getString("DEFAULT_SOURCE"))
        val before = bag.dropShip.total.amount
        bag.addCouponCode("FIVEOFF")
        bag.awaitStep(Step.COUPON_APPLIED)
        bag.reloadCart()
        assertEquals(5.0, bag.dropShip.coupon!!.discount!!, 0.001)
        assertEquals(before - 5.4, bag.dropShip.total.amount, 0.001)

        bag.checkout(false)
        bag.awaitStep(Step.FAILED)
        waitUntil("failure event") { shopServer.dataLake("checkout_attempt_failure").isNotEmpty() }
        assertEquals(catalogOrders, shopServer.shop.orders.size)

        shopServer.shop.approvePayments = true
        bag.checkout(false)
        bag.awaitStep(Step.SUCCEEDED)
        val orderId = bag.currentState.checkoutSummary!!.order.orderId
        assertEquals(orderId, shopServer.shop.orders.last()["id"])
        waitUntil("order events") {
            // The same order reaches one sink as "ord-sampleshop-" plus its id and the other as
            // the bare id.
            shopServer.redshift("order_placed").any { it.body["order_id"] == "ord-sampleshop-$orderId" } &&
                shopServer.dataLake("checkout_attempt_success").any { it.body["event_order_id"] == "$orderId" }
        }
        assertFalse(storage.getBoolean("PROCESSING_PAYMENT"))
    }

    @Test
    fun unknownCouponIsRejectedWithTheShopsMessage() = withLauncher(signedIn = true) { activity ->
        val bag = bag(activity)
        bag.addCouponCode("BOGUS")
        bag.awaitStep(Step.COUPON_REJECTED)
        assertEquals("BOGUS is not a valid coupon code", bag.currentState.event!!.peekContent())
    }

    @Test
    fun slideErrorAsksForContactThenAddressThenPayment() {
        // Errors are checked in order: contact, then address, then payment. A guest first lacks an
        // email; for the customer, the payment error shows while addresses exist, and clearing
        // them turns it into the address error.
        withLauncher(signedIn = false) { activity ->
            val bag = bag(activity)
            bag.loadCurrentUser()
            waitUntil("guest profile") { bag.currentState.currentUser != null }
            assertEquals(string(R.string.purchase_email_required), bag.getSlideError())
        }
        withLauncher(signedIn = true) { activity ->
            val bag = bag(activity)
            bag.loadCurrentPaymentMethod()
            waitUntil("payment source") { bag.currentState.defaultPaymentSource != null }
            assertEquals(string(R.string.purchase_payment_required), bag.getSlideError())

            shopServer.shop.addresses.clear()
            bag.reloadCart()
            assertEquals(string(R.string.purchase_address_required), bag.getSlideError())
            shopServer.shop.localPickup = true
            // Local pickup alone does not clear the error here; the line for product 14 must also
            // go before getSlideError answers null.
            shopServer.shop.lines.removeIf { it.productId == 14 }
            bag.reloadCart()
            assertNull(bag.getSlideError())
        }
    }

    @Test
    fun requiredPhoneNumberStopsCheckoutWithItsMessage() = withLauncher(signedIn = true) { activity ->
        shopServer.shop.customerProfile.phoneNumber = "555"
        val bag = bag(activity)
        bag.getAppConfig().isRequirePhoneNumberEnabled = true
        bag.loadCurrentUser()
        waitUntil("profile") { bag.currentState.currentUser != null }
        val cartCalls = shopServer.calls("GET", "cart").size
        bag.checkout(false)
        // The message is checked without waiting, so the phone check fails before any request is
        // sent.
        assertEquals(string(R.string.add_phone_number_to_contact), bag.currentState.event!!.peekContent())
        assertFalse(bag.currentState.isPurchaseInProcess)
        // Idling the looper once lets any queued work run, so a stray GET cart call would show in
        // the count.
        waitUntil { true }
        assertEquals(cartCalls, shopServer.calls("GET", "cart").size)
    }

    @Test
    fun klarnaWithoutIdsStopsAndReportsAFailure() = withLauncher(signedIn = true) { activity ->
        shopServer.shop.klarnaGivesIds = false
        storage.setString("DEFAULT_SOURCE", "KLARNA")
        val bag = bag(activity)
        bag.checkout(false)
        bag.awaitStep(Step.KLARNA_MISSING_TOKEN)
        waitUntil("failure event") { shopServer.dataLake("checkout_attempt_failure").isNotEmpty() }
    }

    @Test
    fun sezzleReportsAFailureOnlyWhenDeclined() = withLauncher(signedIn = true) { activity ->
        storage.setString("DEFAULT_SOURCE", "SEZZLE")
        shopServer.shop.approvePayments = true
        val bag = bag(activity)
        bag.checkout(false)
        bag.awaitStep(Step.SEZZLE_APPROVED)
        shopServer.shop.approvePayments = false
        bag.checkout(false)
        bag.awaitStep(Step.SEZZLE_DECLINED)
        waitUntil("failure event") { shopServer.dataLake("checkout_attempt_failure").isNotEmpty() }
        // The pause gives a second failure event time to arrive, so the count shows that only the
        // declined attempt reported.
        Thread.sleep(300)
        assertEquals(1, shopServer.dataLake("checkout_attempt_failure").size)
    }

    @Test
    fun storeCreditAppliesOnlyAtZeroAndClearsOnlyAboveZero() = withLauncher(signedIn = true) { activity ->
        val bag = bag(activity)
        // Removing at zero balance, applying twice and removing at zero again should send nothing
        // extra. The final counts show one POST and one DELETE across all five calls.
        bag.removeStoreCredit()
        bag.applyStoreCredit()
        waitUntil("credit applied") { bag.currentState.cart?.deducedBalance == 10.0 && !bag.currentState.isLoading }
        bag.applyStoreCredit()
        bag.removeStoreCredit()
        waitUntil("credit cleared") { bag.currentState.cart?.deducedBalance == 0.0 && !bag.currentState.isLoading }
        bag.removeStoreCredit()
        waitUntil { true }
        assertEquals(1, shopServer.calls("POST", "cart/balance").size)
        assertEquals(1, shopServer.calls("DELETE", "cart/balance").size)
    }

    @Test
    fun deleteOrderReloadsACartWithoutTheLine() = withLauncher(signedIn = true) { activity ->
        val bag = bag(activity)
        val jacket = bag.dropShip.shipments.flatMap { it.cartProducts }.first { it.productID == 14 }
        bag.deleteOrder(jacket)
        waitUntil("cart without the jacket") { bag.dropShip.shipments.size == 1 && !bag.currentState.isLoading }
        assertEquals(listOf(12), bag.dropShip.shipments.single().cartProducts.map { it.productID })
        // The removal also reaches the server as a remove_product event.
        waitUntil("remove_product") { shopServer.redshift("remove_product").isNotEmpty() }
    }
}
