/*
 * Drives the checkout screen under Robolectric against the shared fake shop server. withBag opens
 * the activity and waits for the bag to load. Each test then acts through views and dialogs, and
 * checks scraped screen text, the totals and the calls the server recorded. Server state that a
 * test changes, such as approvePayments or the bag lines, is cleared by the reset before each
 * test.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.app
import com.solrito.commentsoldkit.clickText
import com.solrito.commentsoldkit.editTexts
import com.solrito.commentsoldkit.latestDialog
import com.solrito.commentsoldkit.screenTexts
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.shopServer
import com.solrito.commentsoldkit.waitUntil
import com.solrito.commentsoldkit.withActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CheckoutActivityTest {

    @Before
    fun resetShop() = shopServer.reset()

    private fun <T> withBag(signedIn: Boolean, block: (CheckoutActivity) -> T) =
        withActivity<CheckoutActivity, T>(Intent(app(), CheckoutActivity::class.java), signedIn) { activity ->
            waitUntil("the bag") { "Denim Jacket" in texts(activity) && (!signedIn || "Visa 4242" in texts(activity)) }
            block(activity)
        }

    /**
     * Texts are joined with newlines, so a contains check on a joined list asserts that those
     * texts sit next to each other and in that order.
     */
    private fun texts(activity: CheckoutActivity) = screenTexts(activity.window.decorView).joinToString("\n")

    private fun totals(activity: CheckoutActivity) = activity.findViewById<TextView>(R.id.bag_totals).text.toString()

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Places the order, then presses the negative button of the dialog that shows "No thanks", so
     * the order proceeds without taking that offer.
     */
    private fun placeOrderDecliningTheOffer(activity: CheckoutActivity) {
        activity.findViewById<TextView>(R.id.place_order).performClick()
        latestDialog("No thanks").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    }

    @Test
    fun listsTheBagAppliesACouponAndPlacesTheOrder() = withBag(signedIn = true) { activity ->
        val shown = texts(activity)
        // Each block must match as one contiguous run of lines. That pins the section order, each
        // shipment's lines and a Remove after every line.
        assertTrue(shown, shown.contains(listOf("Contact info", "Ann Lee ann@example.com", "Shipment 1 of 2", "Linen Shirt\nRed / M\n$39.99", "Remove",
            "Shipment 2 of 2", "Denim Jacket\nIndigo / L\n$79.00", "Remove", "Free canvas tote with your order").joinToString("\n")))
        assertTrue(shown, shown.contains(listOf("Delivery guarantee $1.98", "Covers lost, stolen or damaged parcels.", "Free returns $2.50",
            "Return anything for free.", "Payment", "Visa 4242", "Coupon", "Add a code", "Store credit", "Apply $10.00", "Order notes").joinToString("\n")))
        // The lines sum to $118.99 and the two protection fees to $4.48, so the expected $138.51
        // leaves $15.04 for the other charges in the totals view.
        assertTrue(totals(activity).endsWith("Total $138.51"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sign_in).visibility)

        for (first in listOf("Bea", "Cy")) {
            clickText(activity.window.decorView, "Contact info")
            val contact = latestDialog("Contact info")
            // The loop edits the contact twice to show that the dialog reopens and saves again.
            // Field 1 is the one whose text appears as the first name.
            editTexts(contact.window!!.decorView)[1].setText(first)
            contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil("the contact info of $first") { "$first Lee ann@example.com" in texts(activity) }
        }

        clickText(activity.window.decorView, "Coupon")
        val coupon = latestDialog("Coupon")
        editTexts(coupon.window!!.decorView).single().setText("SAVE10")
        coupon.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The expected discount is ten percent of the $118.99 line subtotal, rounded to $11.90.
        waitUntil("the discounted total") { "Discount -$11.90" in totals(activity) }
        assertTrue(totals(activity).endsWith("Total $125.66"))

        shopServer.shop.approvePayments = true
        placeOrderDecliningTheOffer(activity)
        val done = latestDialog("placed")
        // The confirmation must carry the id of the last order the server recorded, which ties the
        // dialog to this checkout.
        assertEquals("Order #${shopServer.shop.orders.last()["id"]} placed", done.message())
    }

    @Test
    fun guestNeedsContactInfoAndKlarnaCompletesTheOrder() {
        withBag(signedIn = false) { activity ->
            val apiCalls = shopServer.requests.count { it.path.startsWith("/api/") }
            activity.findViewById<TextView>(R.id.place_order).performClick()
            assertEquals(app().getString(R.string.purchase_email_required), ShadowToast.getTextOfLatestToast())
            // The always-true wait gives work queued by the click one pass through waitUntil
            // before the request count is compared.
            waitUntil { true }
            assertEquals(apiCalls, shopServer.requests.count { it.path.startsWith("/api/") })

            activity.findViewById<View>(R.id.sign_in).performClick()
            waitUntil("the sign-in sheet") { activity.supportFragmentManager.findFragmentByTag("SignIn Sheet Fragment") != null }
        }
        // A second, signed-in session. The server is not reset in between, so it keeps what the
        // guest session left.
        withBag(signedIn = true) { activity ->
            clickText(activity.window.decorView, "Payment")
            val chooser = latestDialog("Klarna").listView
            // Locates the Klarna row by its adapter item. first throws if the chooser lacks it,
            // which fails the test.
            val klarna = (0 until chooser.adapter.count).first { chooser.adapter.getItem(it) == "Klarna" }
            chooser.performItemClick(chooser.adapter.getView(klarna, null, chooser), klarna, 0)
            assertEquals("KLARNA", DataStorage(app()).getString("DEFAULT_SOURCE"))

            shopServer.shop.approvePayments = true
            activity.findViewById<TextView>(R.id.place_order).performClick()
            latestDialog("Klarna (stand-in)").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(latestDialog("placed").message().startsWith("Order #"))
            assertEquals(1, shopServer.calls("POST", "checkout/klarna").size)
            // This payment path must send exactly one Klarna checkout request. It must skip both
            // the secondary-offers fetch and the card checkout call.
            assertTrue(shopServer.calls("GET", "cart/secondary-offers").isEmpty() && shopServer.calls("POST", "checkout/stripe").isEmpty())
        }
    }

    @Test
    fun anEmptiedBagShowsItsMessageAndNoPlaceOrder() = withBag(signedIn = true) { activity ->
        clickText(activity.window.decorView, "Remove")
        // The first Remove on screen belongs to the shirt, so one click leaves only the jacket.
        waitUntil("one item left") { "Linen Shirt" !in texts(activity) }
        clickText(activity.window.decorView, "Remove")
        waitUntil("the empty bag") { "Your bag is empty" in texts(activity) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.place_order).visibility)
        // The removals must reach the server, not only the screen.
        assertTrue(shopServer.shop.lines.isEmpty())
    }
}
