/*
 * Exercises PopClipsActivity opened with a clip from the fake shop: product rows, variant
 * spinners, buying, waitlisting, favourites and failed adds. withClip parses the first seeded
 * clip, passes it as the popclip extra and waits for both product rows. row, choose and buy then
 * drive a row's spinners and buy button, and the checks read the server's recorded lines,
 * waitlist, favourites and events.
 */
package com.solrito.commentsoldkit.modules.popclips

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.app
import com.solrito.commentsoldkit.entities.popclips.PCMedia
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.shopServer
import com.solrito.commentsoldkit.waitUntil
import com.solrito.commentsoldkit.withActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PopClipsActivityTest {

    @Before
    fun reset() {
        shopServer.reset()
        // FavoritesStore is reached through getInstance, so product 12 is cleared there as well as
        // on the server before each test.
        FavoritesStore.getInstance().remove(12)
    }

    /** The clip opened as the product page opens it, its products loaded. */
    private fun <T> withClip(signedIn: Boolean, block: (PopClipsActivity) -> T): T {
        val clip = Gson().fromJson(shopServer.shop.popClips.first(), PCMedia::class.java)
        return withActivity<PopClipsActivity, T>(Intent(app(), PopClipsActivity::class.java).putExtra("popclip", clip), signedIn) { activity ->
            waitUntil("the clip's products") { rows(activity).size == 2 }
            block(activity)
        }
    }

    /**
     * Returns only the rows currently attached to the list.
     */
    private fun rows(activity: PopClipsActivity) = activity.findViewById<RecyclerView>(R.id.pop_clip_products).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun row(activity: PopClipsActivity, name: String) =
        rows(activity).first { it.findViewById<TextView>(R.id.pop_clip_product_name).text.startsWith(name) }

    /**
     * Selects the entry that exactly equals the value. first throws if the spinner does not offer
     * it, which fails the test.
     */
    private fun choose(spinner: Spinner, value: String) =
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == value })

    private fun buy(row: View, color: String, size: String) {
        choose(row.findViewById(R.id.pop_clip_color), color)
        choose(row.findViewById(R.id.pop_clip_size), size)
        row.findViewById<View>(R.id.pop_clip_buy).performClick()
    }

    @Test
    fun listsTheClipsProductsAndBuysTheChosenVariant() = withClip(signedIn = true) { activity ->
        assertEquals(listOf("Linen Shirt  $39.99", "Silk Scarf  $25.00"),
            rows(activity).map { it.findViewById<TextView>(R.id.pop_clip_product_name).text.toString() })
        choose(row(activity, "Linen Shirt").findViewById(R.id.pop_clip_color), "Blue")
        val viewModel = ViewModelProvider(activity)[ShopProductsViewModel::class.java]
        // Waits for the state object to be replaced (!==) after requesting the cart count, then
        // checks the spinner still shows Blue. That shows a state update does not reset the chosen
        // colour.
        val before = viewModel.state.v
        viewModel.requestCartCount()
        waitUntil("the cart count") { viewModel.state.v !== before }
        waitUntil { true }
        assertEquals("Blue", row(activity, "Linen Shirt").findViewById<Spinner>(R.id.pop_clip_color).selectedItem)

        buy(row(activity, "Linen Shirt"), "Red", "S")
        waitUntil("the added toast") { ShadowToast.getTextOfLatestToast() == "Linen Shirt added to your bag" }
        // Red / S of product 12 is recorded as variant 1202.
        assertTrue(shopServer.shop.lines.any { it.variantId == 1202 })
        // The add must also send add_product for product 12 and a pdp-cta click for this clip, and
        // move the bag count to 3.
        waitUntil("the events and cart count") {
            shopServer.redshift("add_product").any { it.body["product_id"] == "pr-sampleshop-12" } &&
                shopServer.dataLake("popclip_click_pdpcta").any { it.body["element_primary_id"] == "clip-spring" } &&
                activity.findViewById<TextView>(R.id.pop_clip_cart_count).text == "Bag: 3"
        }
    }

    @Test
    fun waitlistNoVariantFavouritesAndAFailedAdd() {
        withClip(signedIn = false) { activity ->
            val favorite = row(activity, "Linen Shirt").findViewById<CheckBox>(R.id.pop_clip_favorite)
            favorite.performClick()
            waitUntil { true }
            assertNotNull(activity.supportFragmentManager.findFragmentByTag("SignIn Sheet Fragment"))
            assertFalse(favorite.isChecked || FavoritesStore.getInstance().isProductFavorited(12))
        }
        withClip(signedIn = true) { activity ->
            val shirt = row(activity, "Linen Shirt")
            buy(shirt, "Blue", "M")
            waitUntil("the waitlist") { ShadowToast.getTextOfLatestToast() == "Added to Waitlist" }
            // The waitlist id stored on the device must be a key the server holds.
            assertTrue(DataStorage(app()).getInt("WAITLIST_ID", -1) in shopServer.shop.waitlist.keys)

            val adds = shopServer.calls("POST", "cart/items").size
            val viewModel = ViewModelProvider(activity)[ShopProductsViewModel::class.java]
            // Green / XL is requested straight through the view model, and no cart add may reach
            // the server for it.
            viewModel.buyProduct(viewModel.state.v.products.first { it.product.productID == 12 }.product, "Green", "XL", "clip-spring", "Spring drop")
            waitUntil { true }
            assertEquals(adds, shopServer.calls("POST", "cart/items").size)

            val favorite = shirt.findViewById<CheckBox>(R.id.pop_clip_favorite)
            favorite.performClick()
            // The checkbox and the store change at once, but the server's copy follows later,
            // hence the waits.
            assertTrue(favorite.isChecked && FavoritesStore.getInstance().isProductFavorited(12))
            waitUntil("the shop's favourite") { 12 in shopServer.shop.favorites }
            favorite.performClick()
            assertFalse(favorite.isChecked || FavoritesStore.getInstance().isProductFavorited(12))
            waitUntil("the favourite removed") { 12 !in shopServer.shop.favorites }

            // Dropping the first inventory entry before buying Red / M makes the add fail, and the
            // server's 404 must reach the toast.
            shopServer.shop.product(12)!!.getAsJsonArray("inventory").remove(0)
            buy(shirt, "Red", "M")
            waitUntil("the error") { ShadowToast.getTextOfLatestToast().orEmpty().contains("404") }
        }
    }
}
