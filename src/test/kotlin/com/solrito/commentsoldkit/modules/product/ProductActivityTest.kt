/*
 * Exercises ProductActivity against the fake shop: variant selection and adding to the bag, guest
 * actions, sharing, the product clip, the waitlist page and failed loads. withProduct opens the
 * activity from an Intent and waits until the price range is shown, which marks the product as
 * loaded. The waitlist test chains launcher sessions. It takes each Intent the launcher started
 * and reopens it as a product page.
 */
package com.solrito.commentsoldkit.modules.product

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.app
import com.solrito.commentsoldkit.clickText
import com.solrito.commentsoldkit.latestDialog
import com.solrito.commentsoldkit.entities.popclips.PCMedia
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.modules.popclips.PopClipsActivity
import com.solrito.commentsoldkit.shopServer
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.waitUntil
import com.solrito.commentsoldkit.withActivity
import com.solrito.commentsoldkit.withLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProductActivityTest {

    @Before
    fun reset() {
        shopServer.reset()
        // The transition source is held by a singleton that outlives a test, so it is set back to
        // FEED before each one.
        CSTransitionHolderSingleton.getInstance().source = CSTransitionSource.FEED
    }

    private fun <T> withProduct(intent: Intent, signedIn: Boolean = true, block: (ProductActivity) -> T) =
        withActivity<ProductActivity, T>(intent, signedIn) { activity ->
            waitUntil("the product") { activity.binding.variantPrice.text == "$39.99 - $44.99" }
            block(activity)
        }

    @Test
    fun choosingAVariantLabelsItAndAddsItToTheBag() = withProduct(ProductActivity.newInstance(app(), "12", "Feed")) { activity ->
        val binding = activity.binding
        assertEquals("1/2", binding.photoCount.text)
        // The bag starts with two items from the seeded shop.
        waitUntil("the cart count") { binding.cartMenuItem.text == "Bag (2)" }

        clickText(binding.root, "Red")
        clickText(binding.root, "M")
        assertEquals("Your selection: Red / M", binding.variantInfo.text)
        assertEquals("$39.99", binding.variantPrice.text)
        assertEquals("Add to Cart", binding.addItemButton.text)
        binding.addItemButton.performClick()
        waitUntil("the added variant") { binding.cartMenuItem.text == "Bag (3)" }
        // Two lines of variant 1201 mean the bag already held one Red / M line and this add made a
        // second.
        assertEquals(2, shopServer.shop.lines.count { it.variantId == 1201 })

        clickText(binding.root, "Blue")
        assertEquals("Your selection: Blue / M", binding.variantInfo.text)
        // Blue / M switches the button to the waitlist action instead of adding to the bag.
        assertEquals("Add to Waitlist", binding.addItemButton.text)
    }

    @Test
    fun slugGuestFavouriteBagAndShare() = withProduct(ProductActivity.newInstanceSlug(app(), "linen-shirt", "Feed"), signedIn = false) { activity ->
        val binding = activity.binding
        // As a guest, favouriting opens the sign-in sheet instead of saving.
        binding.favoriteButton.performClick()
        waitUntil { true }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SignIn Sheet Fragment"))

        binding.cartMenuItem.performClick()
        val checkout = shadowOf(activity).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, checkout.component!!.className)
        // Opening the bag passes PRODUCT as coming_from, even though the singleton was reset to
        // FEED.
        assertEquals(CSTransitionSource.PRODUCT, checkout.extras!!.getSerializable("coming_from"))

        binding.shareButton.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing wraps the send intent in a chooser. The text joins a phrase with the product's
        // slug link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Look at this Linen Shirt! http://localhost:8787/p/linen-shirt", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pdpClipShowsOpensItsShopAndSendsButtonEvents() = withProduct(ProductActivity.newInstance(app(), "12", "Feed")) { activity ->
        waitUntil("the PDP clip") {
            // Each check advances the main looper by 100 ms, so delayed work that reveals the clip
            // can run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.binding.productClipView.clipView.visibility == View.VISIBLE
        }
        activity.binding.productClipView.clipView.performClick()
        val shop = shadowOf(activity).nextStartedActivity
        assertEquals(PopClipsActivity::class.java.name, shop.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals("clip-spring", shop.getParcelableExtra<PCMedia>("popclip")!!.metaIdentifier)

        // One press of the volume button must send mute_pop_clip with unmute, and closing must
        // send the preview-close event for this clip.
        activity.binding.productClipView.clipVolumeButton.performClick()
        activity.binding.productClipView.clipCloseButton.performClick()
        waitUntil("the clip events") {
            shopServer.redshift("mute_pop_clip").any { it.body["action"] == "unmute" } &&
                shopServer.dataLake("popclip_close_preview").any { it.body["element_primary_id"] == "clip-spring" }
        }
    }

    @Test
    fun theWaitlistPageRemovesItsEntryAndIsNotPreAuthorized() {
        // Each call runs its own launcher session, clicks the view with the given tag and returns
        // the Intent the launcher started.
        fun fromLauncher(tag: String) = withLauncher(signedIn = true) { launcher ->
            launcher.window.decorView.findViewWithTag<View>(tag).performClick()
            shadowOf(launcher).nextStartedActivity
        }
        fun sheetAction(activity: ProductActivity, text: String): Button {
            // One sheet serves both actions, so waiting for the expected button text ensures the
            // sheet shows the right action before it is clicked.
            waitUntil("the sheet's $text") { activity.waitlistPreAuthSheet.view?.findViewById<Button>(R.id.waitlist_action)?.text == text }
            return activity.waitlistPreAuthSheet.requireView().findViewById(R.id.waitlist_action)
        }
        // The first session puts Blue / M on the waitlist, so the waitlist page has an entry to
        // show.
        withProduct(fromLauncher("product")) { activity ->
            clickText(activity.binding.root, "Blue")
            clickText(activity.binding.root, "M")
            activity.binding.addItemButton.performClick()
            waitUntil("the waitlist entry") { shopServer.shop.waitlist.isNotEmpty() }
        }
        withProduct(fromLauncher("waitlist")) { activity ->
            val binding = activity.binding
            assertEquals(View.VISIBLE, binding.removeButton.visibility)
            clickText(binding.root, "Blue")
            clickText(binding.root, "M")
            // On the waitlist page the same button offers pre-authorizing.
            assertEquals("Preauthorize Now", binding.addItemButton.text)
            binding.addItemButton.performClick()
            sheetAction(activity, "Authorize (stand-in)").performClick()
            // The authorization is not granted here, so the toast says so and the flag must stay
            // false.
            waitUntil("not authorized") { ShadowToast.getTextOfLatestToast() == "Payment not authorized" }
            assertFalse(activity.productViewModel.transitionSingleton.isPreAuthorized)

            binding.removeButton.performClick()
            sheetAction(activity, "Remove").performClick()
            // Removing finishes the page and must also delete the entry on the server.
            waitUntil("going back") { activity.isFinishing }
            assertTrue(shopServer.shop.waitlist.isEmpty())
        }
    }

    @Test
    fun theLauncherStartsNoPageForABlankId() = withLauncher { launcher ->
        val productId = launcher.findViewById<EditText>(R.id.product_id)
        // A whitespace-only id counts as blank: nothing starts and the field shows an error.
        productId.setText(" ")
        launcher.findViewById<View>(R.id.open_product_button).performClick()
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertNotNull(productId.error)
    }

    @Test
    fun aFailedLoadOffersToGoBack() = withActivity<ProductActivity, Unit>(ProductActivity.newInstance(app(), "999", "Feed")) { activity ->
        val dialog = latestDialog("404")
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("going back") { activity.isFinishing }
    }
}
