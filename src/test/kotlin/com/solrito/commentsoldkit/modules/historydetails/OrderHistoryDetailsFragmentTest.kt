/*
 * Checks how OrderHistoryDetailsFragment renders an order inside MainActivity: header, totals
 * rows, delivery and pickup sections, protection badges, links and gotoIndex navigation. One test
 * reaches the fragment through the last-order button and the server's order. The other builds
 * orders in code and shows them with show(), which writes gotoIndex to storage before committing
 * the fragment.
 */
package com.solrito.commentsoldkit.modules.historydetails

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.solrito.commentsoldkit.MainActivity
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ItemLineItemsBinding
import com.solrito.commentsoldkit.entities.CSPurchaseProtectionFees
import com.solrito.commentsoldkit.entities.CustomerOrderDetail
import com.solrito.commentsoldkit.entities.DetailLineItem
import com.solrito.commentsoldkit.entities.PickupDetail
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.shopServer
import com.solrito.commentsoldkit.waitUntil
import com.solrito.commentsoldkit.withLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall screen gives the lists room for their rows, since the helpers below read only children
 * currently attached to each list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class OrderHistoryDetailsFragmentTest {

    @Before
    fun resetShop() = shopServer.reset()

    /**
     * Yields null while the container has no fragment. A fragment of another type in the container
     * makes the cast throw.
     */
    private fun details(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.main_container) as OrderHistoryDetailsFragment?

    private fun lineRows(fragment: OrderHistoryDetailsFragment) = fragment.binding.rvLineItem.let { list ->
        (0 until list.childCount).map { ItemLineItemsBinding.bind(list.getChildAt(it)) }.associateBy { it.lineItemHeader.text.toString() }
    }

    /**
     * A view counts as bold if its typeface has the bold bit or its paint draws fake bold, so
     * either styling route passes.
     */
    private fun bold(text: TextView) = (text.typeface?.style ?: 0) and Typeface.BOLD != 0 || text.paint.isFakeBoldText

    private fun show(activity: MainActivity, order: CustomerOrderDetail, gotoIndex: Int? = null): OrderHistoryDetailsFragment {
        // gotoIndex is written before the fragment is created, so it is already stored when the
        // fragment starts. A null argument leaves storage untouched.
        gotoIndex?.let { com.solrito.commentsoldkit.services.data.DataStorage(activity).setInt("gotoIndex", it) }
        val fragment = OrderHistoryDetailsFragment().apply { arguments = bundleOf("PAST_ORDER" to order) }
        // commitNow attaches the fragment synchronously, replacing whatever the container held.
        activity.supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commitNow()
        waitUntil { true }
        return fragment
    }

    @Test
    fun lastOrderShowsItsHeaderLinesDeliveryAndLinks() = withLauncher(signedIn = true) { activity ->
        activity.findViewById<View>(R.id.last_order_button).performClick()
        waitUntil("the last order") { details(activity)?.view != null }
        val binding = details(activity)!!.binding
        assertEquals("#958", binding.layoutHeader.orderNumber.text.toString())
        assertEquals("Shipped", binding.layoutHeader.statusValue.text.toString())
        assertEquals("Nov 20, 2026", binding.layoutHeader.dateValue.text.toString())

        val rows = lineRows(details(activity)!!)
        // associateBy keeps insertion order, so this also checks the order in which the rows
        // appear in the list.
        assertEquals(listOf("Subtotal", "Shipping", "Tax", "Delivery guarantee", "Free returns", "Total"), rows.keys.toList())
        assertTrue(bold(rows.getValue("Total").lineItemHeader) && bold(rows.getValue("Total").lineItemValue))
        assertFalse(bold(rows.getValue("Tax").lineItemValue))
        // The badge shows on this order's free-returns row but not on plain rows such as tax.
        assertEquals(View.VISIBLE, rows.getValue("Free returns").ivSeelOrRedoLogo.visibility)
        assertEquals(View.GONE, rows.getValue("Tax").ivSeelOrRedoLogo.visibility)

        assertEquals("1 Main St \nApt 2\nSpringfield IL 62701 US", binding.clDeliveries.tvDeliveryAddress.text.toString())
        assertEquals(View.VISIBLE, binding.clDeliveries.clSeelInfo.visibility)
        binding.clDeliveries.tvSeelLink.performClick()
        // The claim link must open the claims URL for this order's number, 958.
        assertEquals("http://localhost:8787/seel/claims/958", shadowOf(activity).nextStartedActivity.dataString)
        val deliveries = (0 until binding.rvDeliveries.childCount).map { binding.rvDeliveries.getChildAt(it) }
        assertEquals(listOf("Linen Shirt", "Denim Jacket"), deliveries.map { it.findViewById<TextView>(R.id.delivery_product).text.toString() })
        // The second delivery, the jacket, carries the tracking link checked next.
        deliveries[1].findViewById<View>(R.id.delivery_tracking).performClick()
        val tracking = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tracking.action)
        assertEquals("http://localhost:8787/track/72", tracking.dataString)
    }

    @Test
    fun badgesPickupsAndGotoIndexFollowTheirRules() = withLauncher(signedIn = true) { activity ->
        val redo = CSPurchaseProtectionFees("redo-return-coverage", "Free returns", "$2.50", "Returns", "Return", "http://r", true)
        val pickupOrder = CustomerOrderDetail(5, "Ready", "2026-12-01T10:00:00Z", null, listOf(redo),
            listOf(DetailLineItem("Free returns", 2.5, "$2.50", "redo-return-coverage"), DetailLineItem("Total", 2.5, "$2.50")),
            listOf(PickupDetail("Austin store", "500 Congress Ave", "Ready", "Dec 2")), null)

        // With checkout allowed and gotoIndex 100, showing this order starts CheckoutActivity and
        // resets gotoIndex to 0. The redo-coverage fee gets no badge, and the pickup list is shown
        // while the deliveries section is hidden.
        val fragment = show(activity, pickupOrder, gotoIndex = 100)
        assertEquals(View.GONE, lineRows(fragment).getValue("Free returns").ivSeelOrRedoLogo.visibility)
        assertEquals(View.GONE, fragment.binding.clDeliveries.clDeliveriesParent.visibility)
        assertEquals(View.VISIBLE, fragment.binding.rvPickups.visibility)
        assertEquals(CheckoutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(0, fragment.dataStorage.getInt("gotoIndex", -1))

        // Checkout is switched off through the first fragment's settings. The next show must then
        // start nothing and leave gotoIndex at 100.
        fragment.settingsManager.appConfig.isCheckoutAllowed = false
        show(activity, pickupOrder, gotoIndex = 100)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(100, fragment.dataStorage.getInt("gotoIndex", -1))

        // A gotoIndex of 1 instead makes the host activity finish.
        show(activity, pickupOrder, gotoIndex = 1)
        assertTrue(activity.isFinishing)
    }
}
