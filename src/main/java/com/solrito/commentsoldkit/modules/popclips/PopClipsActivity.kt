/*
 * Plays a pop clip above a list of the products it features, and lets the shopper buy each one or
 * mark it as a favourite. onCreate reads the clip from the intent, starts the player when the clip
 * has a video URL, and asks ShopProductsViewModel for each listed product and for the cart count.
 * Each new ShopProductsState goes to render, which orders the products as the clip lists them and
 * shows any pending toast or sign-in sheet. The inner adapter binds each product's colour and size
 * spinners and sends buy and favourite taps back to the same view model.
 */
package com.solrito.commentsoldkit.modules.popclips

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.popclips.PCMedia
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.modules.livesale.utils.ExoPlayerHelper
import com.solrito.commentsoldkit.modules.livesale.viewmodel.PlayerTime
import com.solrito.commentsoldkit.modules.signin.SignInSheetFragment
import dagger.hilt.android.AndroidEntryPoint
import io.embrace.android.embracesdk.Embrace
import java.util.Locale

/** A pop clip ("popclip" extra) playing above the products it shows, each to buy or make a favourite. */
@AndroidEntryPoint(AppCompatActivity::class)
class PopClipsActivity : Hilt_PopClipsActivity() {

    /**
     * Shared by render and the adapter's click handlers, so taps and state updates go through one
     * instance.
     */
    private val viewModel: ShopProductsViewModel by viewModels()
    /**
     * Set once in onCreate from the "popclip" extra; both render and the buy handler read it
     * later.
     */
    private lateinit var clip: PCMedia
    /**
     * Stays null when the clip has no video URL, so onDestroy then has nothing to release.
     */
    private var player: ExoPlayerHelper? = null
    private val adapter = ProductsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pop_clips)
        // The up arrow is handled in onSupportNavigateUp, which simply finishes the activity.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        @Suppress("DEPRECATION")
        clip = intent.getParcelableExtra("popclip")!!
        title = clip.title
        findViewById<RecyclerView>(R.id.pop_clip_products).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        // The player is built only when there is a URL; without one the player view is left as
        // inflated.
        clip.videoUrl?.let { url ->
            player = ExoPlayerHelper(this, findViewById<PlayerView>(R.id.pop_clip_player), null, object : ExoPlayerHelper.ExoPlayerHelperListener {
                override fun onPlayerStateChanged(playbackState: Int) {}
                // Playback errors go only to the Embrace log; state changes and progress are
                // ignored.
                override fun onPlayerError(errorMessage: String) = Embrace.getInstance().logError("Error playing pop clip: $errorMessage")
                override fun onPlayerProgress(playerTime: PlayerTime) {}
            }).apply { setMediaURL(url, true) }
        }
        // Observing before the fetches below start means every state they produce reaches render.
        viewModel.state.observe(this, ::render)
        // One fetch per product listed in the clip's metadata, in that order; no fetch when the
        // metadata or its list is null.
        clip.metaData?.products.orEmpty().forEach { viewModel.getProductWithProductID(it.productId.toString()) }
        viewModel.requestCartCount()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        player?.releasePlayer()
        super.onDestroy()
    }

    /**
     * Called for every state change, including one that only alters the cart count.
     */
    private fun render(state: ShopProductsState) {
        val order = clip.metaData?.products.orEmpty().map { it.productId }
        // Products come back in whatever order their fetches finish, so they are sorted by their
        // place in the clip's list. For example, with the order [7, 3] and loaded [3, 7], the
        // result is [7, 3]. An id missing from the list gets index -1 and sorts first.
        adapter.products = state.products.map { it.product }.sortedBy { order.indexOf(it.productID) }
        // A null count, when no answer has come yet, shows as 0.
        findViewById<TextView>(R.id.pop_clip_cart_count).text = getString(R.string.cart_count, state.cartCount ?: 0)
        // After an add, the toast names the product and the count is requested again, since the
        // add has changed the bag.
        state.addedProduct?.getContentIfNotHandled()?.let {
            toast(getString(R.string.added_to_cart, it.productName))
            viewModel.requestCartCount()
        }
        // Falls back to the generic waitlist text when the status has no message.
        state.waitlistStatus?.getContentIfNotHandled()?.let { toast(it.message ?: getString(R.string.add_to_waitlist)) }
        state.error?.getContentIfNotHandled()?.let { toast(it.localizedMessage ?: it.toString()) }
        state.showGuestSignIn?.getContentIfNotHandled()?.let {
            // The sheet is told which screen opened it through the "fromLocation" argument.
            SignInSheetFragment().apply { arguments = bundleOf("fromLocation" to "pop clips") }
                .show(supportFragmentManager, "SignIn Sheet Fragment")
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * An inner class, so the bind code can reach viewModel and clip directly.
     */
    private inner class ProductsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var products: List<CSProduct> = emptyList()
            set(value) {
                // render assigns a list on every state change; the equality check skips a full
                // rebind when the products have not changed.
                if (value == field) return
                field = value
                notifyDataSetChanged()
            }

        /** The shopper's position in each product's colour and size choosers, kept across rebinds. */
        private val chosen = mutableMapOf<Pair<Int, Int>, Int>()

        override fun getItemCount() = products.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pop_clip_product, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val product = products[position]
            val view = holder.itemView
            // Shows the lowest price across the product's inventory, in US format with two
            // decimals: prices 12.5 and 9 give "$9.00".
            view.findViewById<TextView>(R.id.pop_clip_product_name).text =
                "${product.productName}  ${"$%.2f".format(Locale.US, product.inventory.minOf { it.price })}"
            // Inventory entries with no colour are dropped; repeated colours are merged in
            // choices.
            val colors = choices(view, product, R.id.pop_clip_color, product.inventory.mapNotNull { it.color })
            val sizes = choices(view, product, R.id.pop_clip_size, product.inventory.mapNotNull { it.size })
            view.findViewById<Button>(R.id.pop_clip_buy).setOnClickListener {
                // A hidden or empty spinner has no selected item, so an empty string is sent for
                // that option.
                viewModel.buyProduct(product, colors.selectedItem?.toString().orEmpty(), sizes.selectedItem?.toString().orEmpty(),
                    clip.metaIdentifier, clip.title)
            }
            view.findViewById<CheckBox>(R.id.pop_clip_favorite).apply {
                isChecked = FavoritesStore.getInstance().isProductFavorited(product.productID)
                setOnClickListener {
                    // Looks up the variant that matches the current colour and size; its id may be
                    // null and is passed on as null.
                    val chosen = product.getVariant(colors.selectedItem?.toString(), sizes.selectedItem?.toString())
                    viewModel.updateFavoriteStatus(product.productID, chosen?.id)
                    // The box is set again from the store, not left as the tap toggled it.
                    isChecked = FavoritesStore.getInstance().isProductFavorited(product.productID)
                }
            }
        }

        /** A chooser of the distinct [values] at the shopper's last choice, hidden when there are none. */
        private fun choices(view: View, product: CSProduct, id: Int, values: List<String>) = view.findViewById<Spinner>(id).apply {
            adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_dropdown_item, values.distinct())
            // Falls back to the first value when this product and spinner have no saved choice.
            setSelection(chosen[product.productID to id] ?: 0)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, item: View?, position: Int, rowId: Long) {
                    chosen[product.productID to id] = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // Hidden when the inventory gives no value for this option.
            visibility = if (values.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
