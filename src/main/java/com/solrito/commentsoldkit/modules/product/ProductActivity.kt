/*
 * Shows a product detail screen: onCreate reads the product id or slug, color, size, origin and
 * list position from the launching intent, asks ProductViewModel to load the product, and wires a
 * ViewPager of product pages, a ViewPager2 photo banner, a fit-video fragment and a small looping
 * clip player. Data flows one way: the view model publishes LiveData, setupObservers turns each
 * emission into view changes, and click listeners call back into the view model. The selected
 * color, size and product together pick a variant, which drives the add button text, the price and
 * the banner scroll. setupListeners and setupObservers run only after the binding is inflated,
 * since both read it.
 */
package com.solrito.commentsoldkit.modules.product

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ActivityProductBinding
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.entities.ImagesResponse
import com.solrito.commentsoldkit.entities.popclips.PCMedia
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.modules.events.EmbraceEventMessages
import com.solrito.commentsoldkit.modules.livesale.utils.ExoPlayerHelper
import com.solrito.commentsoldkit.modules.livesale.utils.Navigation
import com.solrito.commentsoldkit.modules.livesale.utils.NavigationDispatcher
import com.solrito.commentsoldkit.modules.livesale.utils.NavigationProvider
import com.solrito.commentsoldkit.modules.livesale.viewmodel.PlayerTime
import com.solrito.commentsoldkit.modules.popclips.PopClipsActivity
import com.solrito.commentsoldkit.modules.signin.SignInSheetFragment
import com.solrito.commentsoldkit.modules.waitlistauth.WaitlistAuthDeleteFragment
import com.solrito.commentsoldkit.modules.waitlistauth.WaitlistAuthBottomSheet
import com.solrito.commentsoldkit.modules.waitlistauth.WaitlistAuthFragment
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.capitalizeWords
import com.solrito.commentsoldkit.utils.hide
import com.solrito.commentsoldkit.utils.show
import com.google.android.material.appbar.AppBarLayout
import dagger.hilt.android.AndroidEntryPoint
import io.embrace.android.embracesdk.Embrace
import kotlin.math.abs

/**
 * Displays detailed information about {#link CSProduct}
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ProductActivity : Hilt_ProductActivity(), NavigationProvider, ProductViewModelProvider, ProductTabAdapter.TabsAdapterListener {

    /**
     * Intent extra keys shared by the factory methods and onCreate; PROD_KEY carries the product
     * id as a string that onCreate parses with toInt.
     */
    companion object {

        private const val PROD_KEY = "PRODID"
        private const val COMING_FROM = "coming_from"
        private const val POSITION_IN_LIST = "position"

        private const val PRODUCT_COLOR = "PROD_COLOR"
        private const val PRODUCT_SIZE = "PROD_SIZE"

        const val PRODUCT_SLUG_KEY = "slug_key"

        /**
         * A null prodId or position is left out of the extras, so onCreate then reads productID 0
         * and positionInList 0.
         */
        @JvmStatic
        fun newInstance(context: Context?, prodId: String?, comingFrom: String, position: Int? = null) = Intent(context, ProductActivity::class.java).apply {
            prodId?.let { this.putExtra(PROD_KEY, it) }
            this.putExtra(COMING_FROM, comingFrom)
            position?.let { this.putExtra(POSITION_IN_LIST, it) }
        }

        /**
         * Same as the short form, and also carries the color and size that
         * selectVariantFromCheckout preselects when comingFrom is "Checkout".
         */
        @JvmStatic
        fun newInstance(context: Context?, prodId: String?, color: String?, size: String?, comingFrom: String, position: Int? = null) = Intent(context, ProductActivity::class.java).apply {
            prodId?.let { this.putExtra(PROD_KEY, it) }
            color?.let { this.putExtra(PRODUCT_COLOR, it) }
            size?.let { this.putExtra(PRODUCT_SIZE, it) }
            this.putExtra(COMING_FROM, comingFrom)
            position?.let { this.putExtra(POSITION_IN_LIST, it) }
        }

        /**
         * Scoped to the activity, so any caller passing this activity gets the same
         * ProductViewModel instance as productViewModel; a null activity throws at the !!.
         */
        @JvmStatic
        fun obtainViewModel(activity: FragmentActivity?): ProductViewModel =
                ViewModelProvider(activity!!).get(ProductViewModel::class.java)

        /**
         * Launches by slug; onCreate uses the slug only when no nonzero product id was passed.
         */
        fun newInstanceSlug(context: Context?, productSlug: String?, comingFrom: String) = Intent(context, ProductActivity::class.java).apply {
            this.putExtra(COMING_FROM, comingFrom)
            productSlug?.let { this.putExtra(PRODUCT_SLUG_KEY, it) }
        }
    }

    /**
     * Set in onCreate; the binding getter throws if read before that.
     */
    private var _binding: ActivityProductBinding? = null
    val binding get() = _binding!!

    val productViewModel by viewModels<ProductViewModel>()

    /**
     * Created only in setupClipView when the clip has a video URL; every other use goes through a
     * null-safe call.
     */
    var exoPlayerHelper: ExoPlayerHelper? = null

    private var productsAdapter: ProductViewPagerAdapter? = null

    private var comingFrom: String? = null

    /**
     * Built by the videoAndIsSTLLiveData observer whenever a video URL exists; the videoState
     * observer dereferences it with !!.
     */
    private var fitVideoFragment: VideoFragment? = null

    /**
     * Paired with endTime in sendViewPopClipEvent when the clip is paused on stop or closed; this
     * class only reads startTime.
     */
    var startTime: Long = 0
    private var endTime: Long = 0

    /**
     * Height that must scroll away before the app bar counts as scrolling up. Example: toolbar 56
     * and stlLayout 120 give 176; with stlLayout at height 0 it is just 56. adjustAppBarForVideo
     * also uses it as the collapse offset.
     */
    private val appBarOffset get() = if (binding.stlLayout.height == 0) binding.productActivityToolbar.height
    else binding.stlLayout.height + binding.productActivityToolbar.height

    /**
     * One sheet instance is reused; showPreAuthBottomSheet checks isAdded before showing it, and
     * provideNavigation routes into its child fragment manager.
     */
    val waitlistPreAuthSheet = WaitlistAuthBottomSheet()
    private var positionInList: Int? = null

    /**
     * Filled from the intent in onCreate and left empty when absent; used only by
     * selectVariantFromCheckout.
     */
    private var productColor = ""
    private var productSize = ""

    /**
     * Filled by the variantImages observer; scrollToVariantImage runs only while this is non-null.
     */
    private var variantImagesList: List<ImagesResponse>? = null
    /**
     * Set just before a programmatic banner scroll so the banner callback skips one aspect ratio
     * recalculation and then clears it.
     */
    private var isAutoScroll = false
    /**
     * Kept so fillViews can unregister the previous product's callback before registering the next
     * one.
     */
    private var bannerPageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityProductBinding.inflate(layoutInflater)
        setContentView(binding.root)

        comingFrom = intent.getStringExtra(COMING_FROM)
        var productID = 0
        // Coming from checkout marks the transition source as CART both in the shared singleton
        // and in the view model.
        if (comingFrom != null && comingFrom == "Checkout") {
            CSTransitionHolderSingleton.getInstance().setSource(CSTransitionSource.CART)
            productViewModel.transitionSingleton.source = CSTransitionSource.CART
        }

        // A product id that is not a number makes toInt throw NumberFormatException here.
        intent.getStringExtra(PROD_KEY)?.let { productIDValue ->
            productID = productIDValue.toInt()
        }

        productColor = intent.getStringExtra(PRODUCT_COLOR) ?: ""
        productSize = intent.getStringExtra(PRODUCT_SIZE) ?: ""

        val productSlug = intent.getStringExtra(PRODUCT_SLUG_KEY)
        // An id wins over a slug; variant images are fetched up front only on the id path, and
        // onPageSelected fetches them for later pages.
        if (productID != 0) {
            productViewModel.refreshProduct(productID)
            productViewModel.getVariantImages(productID)
        } else if (!productSlug.isNullOrBlank()) {
            productViewModel.refreshProduct(productSlug)
        }

        // getIntExtra defaults to 0, so positionInList is never null after this line.
        positionInList = intent.getIntExtra(POSITION_IN_LIST, 0)

        setSupportActionBar(binding.productActivityToolbar)
        supportActionBar?.apply {
            title = ""
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeButtonEnabled(true)
        }

        // For waitlist entries the remove button replaces the cart, and the share button is
        // re-anchored to end at the remove button instead.
        with(productViewModel) {
            if (transitionSource == CSTransitionSource.WAITLIST) {
                binding.removeButton.visibility = View.VISIBLE
                binding.cartMenuItem.visibility = View.GONE

                val layoutParams = binding.shareButton.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.endToStart = binding.removeButton.id
                binding.shareButton.layoutParams = layoutParams
            }

            updateLastKnownPhotoPosition()
        }

        // Starts with an empty list; the products observer fills it once the view model loads
        // data.
        productsAdapter = ProductViewPagerAdapter(
            supportFragmentManager,
            arrayListOf()
        )
        with(binding.productFragmentViewPager) {
            adapter = productsAdapter
            offscreenPageLimit = 0
        }

        // The tab strip drives the same pager and calls back into getTabProducts for its items.
        binding.productTabs.adapter = ProductTabAdapter(binding.productFragmentViewPager, this)

        // listen to page changes
        binding.productFragmentViewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Switching product pages clears the variant, size and color so the selection
                // observer recomputes for the new product, then fetches its variant images; the !!
                // throws if the adapter has no product at that position.
                override fun onPageSelected(position: Int) {
                    with(productViewModel) {
                        updateLastKnownPhotoPosition()
                        updateSelectedProduct(position)
                        updateSelectedVariant(null)
                        updateSelectedSize("")
                        updateSelectedColor("")

                        getVariantImages(productsAdapter?.products?.get(position)?.productID!!)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

            }
        )

        // Mute and play taps only go to the view model; the menu's own state comes back through
        // the isVideoMuted and videoState observers.
        binding.videoControlMenu.setVideoControlMenuListener(object :
            VideoControlMenu.VideoControlMenuListener {
            override fun mutePressed(isMuted: Boolean) {
                productViewModel.setIsVideoMutedLiveData(isMuted)
            }

            override fun playbackPressed(isPlaying: Boolean) {
                if (isPlaying) {
                    productViewModel.startVideo()
                } else {
                    productViewModel.stopVideo()
                }
            }
        })

        // verticalOffset runs from 0 toward negative values as the bar collapses. Example: offset
        // -200 with appBarOffset 176 gives 24 > 0, so scrolling up is true; offset -100 gives
        // false.
        binding.appBar.addOnOffsetChangedListener { _, verticalOffset ->
            productViewModel.appBarScrollingUp(abs(verticalOffset) - appBarOffset > 0)
        }

        // When favorites are disabled the button keeps its layout visibility and has no click
        // handler.
        if (productViewModel.settingsManager.getAppConfig().isFavoritesEnabled) {
            binding.favoriteButton.show()
            binding.favoriteButton.setOnClickListener {
                productViewModel.handleFavoriteButtonClick()
            }
        }

        // Ends the product-detail load moment once views are wired, before any observer delivers
        // data.
        Embrace.getInstance().endMoment(EmbraceEventMessages.ProductDetailLoad.event)
        // Listeners go first, since observers may fire at once with values the view model already
        // holds.
        setupListeners()
        setupObservers()
    }

    /**
     * Only a clip that is still playing is paused and reported; a clip already paused or closed
     * sends no second view event.
     */
    override fun onStop() {
        super.onStop()
        exoPlayerHelper?.let {
            if (it.isPlaying) {
                it.pausePlayer()
                endTime = System.currentTimeMillis()
                productViewModel.sendViewPopClipEvent(endTime, startTime)
            }
        }
    }

    /**
     * The player is released before super so it is freed while the views still exist.
     */
    override fun onDestroy() {
        exoPlayerHelper?.releasePlayer()

        super.onDestroy()
    }

    override fun onBackPressed() {
        if (productViewModel.transitionSource == CSTransitionSource.PUSH) {
            // Result code 10 lets the push-notification caller tell that the user came back from
            // here. It is set before super, which finishes the activity when no fragment is stacked.
            setResult(10, Intent())
        }
        super.onBackPressed()
        // Whether or not super already finished, a live activity clears its whole back stack, such
        // as the fit-video entry, and finish always runs so back leaves this screen in one press.
        if (!isFinishing && !isDestroyed)
            if (this.supportFragmentManager.backStackEntryCount > 0)
                this.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        finish()
    }

    /**
     * A null product sends nothing; position defaults to 0 when the caller omits it.
     */
    private fun sendViewProductEvent(product: CSProduct?, location: String, position: Int? = 0) {
        product?.let { productNotNull ->
            productViewModel.sendViewProductEvent(productNotNull, location, position)
        }
    }

    private fun setupListeners() {
        with(binding) {
            // Opens the delete sheet only when the selected product has a name, with no max height
            // and no toolbar; RemoveWaitlistListener receives the outcome.
            removeButton.setOnClickListener {
                if (!isFinishing && !isDestroyed)
                    productViewModel.selectedCSProduct?.productName?.let { productName ->
                        showPreAuthBottomSheet(
                            WaitlistAuthDeleteFragment.newInstance(
                                productViewModel.preferencesWaitlistID,
                                productName,
                                RemoveWaitlistListener(activity = this@ProductActivity)
                            ), false, false
                        )
                    }
            }

            addItemButton.setOnClickListener {
                // Guests are sent to sign-in only when the selected product's qty is exactly 0;
                // other guests go on to the normal add flow.
                if (productViewModel.dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE") && productViewModel.selectedCSProduct?.qty == 0) {
                    showSignInBottomSheet()
                } else {
                    // For waitlist entries with waitlist auth enabled, the button opens the
                    // preauthorization sheet at max height with a toolbar; WAITLIST_ID defaults to
                    // 0 when unset.
                    if (productViewModel.transitionSource == CSTransitionSource.WAITLIST && productViewModel.settingsManager.getAppConfig().isWaitlistAuthEnabled) {
                        val waitlistId = productViewModel.dataStorage.getInt("WAITLIST_ID", 0)
                        val title = getString(R.string.preauthorize_payment)
                        showPreAuthBottomSheet(
                            WaitlistAuthFragment.newInstance(
                                waitlistId,
                                title,
                                WaitlistAuthCloseListener(activity = this@ProductActivity)
                            ), true, true
                        )
                    } else {
                        // Without a selected product the tap does nothing.
                        val selectedProduct = productViewModel.selectedCSProduct

                        if (selectedProduct != null)
                            productViewModel.addProductEvent(selectedProduct, comingFrom)
                    }
                }
            }

            // Shares plain text built as the share message, a space, then the share URL, with the
            // chooser titled by the display value.
            shareButton.setOnClickListener {
                productViewModel.selectedCSProduct?.sharing?.let {
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        val sharingMessage = it.shareMessage + " " + it.shareUrl

                        putExtra(Intent.EXTRA_TEXT, sharingMessage)
                    }
                    startActivity(Intent.createChooser(sendIntent, it.display))
                }
            }
            // When checkout is not allowed the user is sent to sign-in instead.
            cartMenuItem.setOnClickListener {
                if (productViewModel.settingsManager.allowCheckout()) {
                    Embrace.getInstance().startMoment(EmbraceEventMessages.Checkout.event)
                    // Coming from checkout, finishing returns to that checkout instead of stacking
                    // a new one.
                    if (comingFrom == "Checkout") {
                        finish()
                    } else {
                        // The singleton source becomes FEED while the launched checkout receives
                        // PRODUCT as its origin under the same COMING_FROM key; request code 2
                        // goes to startActivityForResult.
                        CSTransitionHolderSingleton.getInstance().setSource(CSTransitionSource.FEED)
                        val checkoutLaunch = Intent(applicationContext, CheckoutActivity::class.java)
                        val bundle = Bundle()
                        bundle.putSerializable(
                            COMING_FROM,
                            CSTransitionSource.PRODUCT
                        )
                        checkoutLaunch.putExtras(bundle)
                        startActivityForResult(
                            checkoutLaunch,
                            2
                        )
                    }
                } else {
                    showSignInBottomSheet()
                }
            }

            // clip view buttons
            productClipView.clipCloseButton.setOnClickListener {
                // Closing pauses and hides the clip, drops the overall touch listener, and reports
                // both the close and the viewed duration.
                exoPlayerHelper?.pausePlayer()
                productClipView.clipView.visibility = View.GONE
                binding.overallView.setOnTouchListener(null)
                productViewModel.sendClosePopClipEvent()
                endTime = System.currentTimeMillis()
                productViewModel.sendViewPopClipEvent(endTime, startTime)
            }

            // Any tap on the clip controls also removes the touch listener on overallView.
            productClipView.clipSizeButton.setOnClickListener {
                toggleClipViewSize()

                binding.overallView.setOnTouchListener(null)
            }

            // Selected state on the volume button means sound is on: a muted player is unmuted and
            // the button selected, and the reverse.
            productClipView.clipVolumeButton.setOnClickListener {
                binding.overallView.setOnTouchListener(null)

                if (exoPlayerHelper?.isMuted == true) {
                    binding.productClipView.clipVolumeButton.isSelected = true
                    exoPlayerHelper?.unmutePlayer()
                    productViewModel.sendMutePopClipEvent(false)
                } else {
                    binding.productClipView.clipVolumeButton.isSelected = false
                    exoPlayerHelper?.mutePlayer()
                    productViewModel.sendMutePopClipEvent(true)
                }
            }

            // With clip navigation enabled, a tap opens PopClipsActivity with the current clip
            // under "popclip"; a null clip value does nothing.
            if (productViewModel.settingsManager.getAppConfig().isPdpClipNavigationEnabled) {
                binding.productClipView.clipView.setOnClickListener {
                    productViewModel.pdpPopClip.value?.let {
                        startActivity(Intent(applicationContext, PopClipsActivity::class.java).apply {
                            this.putExtra("popclip", it)
                        })
                    }
                }
            }
        }
    }

    private fun setupObservers() {
        val lifecycleOwner = this

        // Null or empty lists are ignored; otherwise only the first product's clip identifier
        // triggers a clip fetch.
        productViewModel.products.observe(lifecycleOwner) { products ->
            if (products.isNullOrEmpty()) return@observe

            products.firstOrNull()?.let { product ->
                product.popClipMetadataIdentifier?.let {
                    productViewModel.getPdpClipUrl(it)
                }
            }

            productsAdapter?.let {
                with(it) {
                    addProducts(products)
                    notifyDataSetChanged()
                }
            }

            // The first product's shop-the-look title picks the tag; without one the featured live
            // tag is shown.
            with(binding.videoControlMenu) {
                val tag = products.firstOrNull()?.stlTitle

                if (tag != null) {
                    showShopTheLookTag(tag)
                } else {
                    showFeaturedLiveTag()
                }

            }
        }

        // Only a non-empty response replaces the list, so an empty result keeps the previous
        // images.
        productViewModel.variantImages.observe(this) {
            if (!it?.response.isNullOrEmpty()) variantImagesList = it?.response!!
        }
        // The clip is set up only when the setting allows it and the screen was opened from a
        // known origin other than checkout; a null clip value throws at the !!.
        productViewModel.pdpPopClip.observe(lifecycleOwner) {
            if (productViewModel.settingsManager.showPDPClip() && comingFrom != null && comingFrom != "Checkout")
                setupClipView(it!!)
        }

        // The sign-in sheet appears only on a true value while the activity is alive.
        productViewModel.showGuestSignIn.observe(lifecycleOwner) { isSignedOut ->
            if (isSignedOut && !isFinishing && !isDestroyed)
                showSignInBottomSheet()
        }

        // Emits a pair of video and has-STL flag. A null second means the STL state is unknown
        // yet; if the video is also null the photo banner is made visible and nothing else
        // changes.
        productViewModel.videoAndIsSTLLiveData.observe(lifecycleOwner) { data ->
            if (isFinishing || isDestroyed || data == null) return@observe
            if (data.second == null) {
                if (data.first == null) {
                    binding.productBannerViewpager.visibility = View.VISIBLE
                }
                return@observe
            }

            val (video, hasSTL) = data
            val videoURL = video?.mediaURL
            val isHLS = video?.isHLSVideo == true

            // Example: an STL product with autoplay STL on hides the banner and starts the video;
            // a non-STL product with autoplay fit off keeps the banner and leaves play to the
            // control menu.
            val isAutoPlaySTLVideos = productViewModel.settingsManager.getAppConfig().isAutoplaySTLVideos
            val isAutoPlayFitVideos = productViewModel.settingsManager.getAppConfig().isAutoplayFitVideos

            // A new VideoFragment is built on each emission that has a URL, replacing the previous
            // reference.
            binding.videoControlMenu.visibility = if (videoURL != null) View.VISIBLE else View.GONE

            if (binding.videoControlMenu.visibility == View.VISIBLE) {
                fitVideoFragment = VideoFragment.newInstance(videoURL, isHLS)
            }
            // Without a URL the banner visibility is left as it was and no video starts.
            videoURL?.let {
                // hide the photo banner and start the video when it's STL product and auto play STL videos enabled
                // or it's not STL product and auto play fit videos enabled
                binding.productBannerViewpager.visibility =
                    if (hasSTL && isAutoPlaySTLVideos || !hasSTL && isAutoPlayFitVideos)
                        View.GONE
                    else
                        View.VISIBLE

                if (binding.productBannerViewpager.visibility == View.GONE) {
                    binding.videoControlMenu.setPlaying(true)
                    productViewModel.startVideo()
                }
            }

            // hide product tabs if not STL product
            binding.productTabs.visibility = if (hasSTL) View.VISIBLE else View.GONE
        }

        // Ignored while finishing, or when there is no fragment and the state is null; a non-null
        // state with no fragment still reaches the branches below.
        productViewModel.videoState.observe(lifecycleOwner) {
            if (isFinishing || isDestroyed
                || (fitVideoFragment == null && it == null)
            ) return@observe
            when (it) {
                // PREPARING toggles: an unattached fragment is placed in photo_container on the
                // back stack, the app bar grows to full height and the banner and add bar hide; if
                // already added, PREPARING pops the whole back stack instead.
                ProductViewModel.FitVideoState.PREPARING -> if (!fitVideoFragment!!.isAdded) {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.photo_container, fitVideoFragment!!)
                            .addToBackStack(null).commitAllowingStateLoss()
                    adjustAppBarForVideo()
                    binding.productBannerViewpager.hide()
                    binding.addItemBottomLayout.hide()
                } else supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                // STOPPED restores the photo-sized app bar, hides the player and pops the video
                // entry so the banner and add bar return.
                ProductViewModel.FitVideoState.STOPPED -> {
                    adjustAppBarForPhoto(productViewModel.firstPhotoAspectRatio.value)
                    fitVideoFragment!!.hidePlayerView()
                    if (supportFragmentManager.backStackEntryCount > 0)
                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    binding.videoControlMenu.setPlaying(false)
                    binding.productBannerViewpager.show()
                    binding.addItemBottomLayout.show()
                }
                else -> {}
            }
        }

        // From checkout, the intent's color and size are applied again on every selected product
        // emission.
        productViewModel.selectedProduct.observe(lifecycleOwner) { product ->
            product?.let { fillViews(it) }

            if (comingFrom != null && comingFrom == "Checkout")
                selectVariantFromCheckout()
        }

        // Emits a triple of selected color, selected size and current product; nothing happens
        // until a product exists.
        productViewModel.selectedColorSelectedSizeAndCurrentProduct.observe(lifecycleOwner) {
            val selectedColor = it.first
            val selectedSize = it.second
            val currentProduct = it.third
            if (currentProduct == null) return@observe

            var colorToCheck = selectedColor ?: ""
            var sizeToCheck = selectedSize ?: ""

            // A single-option attribute is auto-filled. Example: colorCount 1 with allColors
            // ["Red"] and no chosen color checks "Red", so choosing only a size can still match a
            // variant.
            if (currentProduct.colorCount == 1) {
                colorToCheck = currentProduct.allColors.firstOrNull() ?: ""
            }
            if (currentProduct.sizeCount == 1) {
                sizeToCheck = currentProduct.allSizes.firstOrNull() ?: ""
            }

            val selectedVariant = currentProduct.inventory.let {
                matchVariantByColorAndSize(it, colorToCheck, sizeToCheck, currentProduct)
            }

            // Only a found variant updates the view model and, once variant images are loaded,
            // scrolls the banner to its image.
            if (selectedVariant != null) {
                productViewModel.updateSelectedVariant(csVariant = selectedVariant)
                if (variantImagesList != null) scrollToVariantImage(selectedVariant, currentProduct)
            }
            updateAddProductSection(selectedVariant, sizeToCheck, colorToCheck)
        }

        // While inventory updates, the variant text and price are replaced by the update message.
        productViewModel.updatingInventory.observe(lifecycleOwner) {
            binding.variantInfo.visibility = if (it) View.GONE else View.VISIBLE
            binding.variantPrice.visibility = if (it) View.GONE else View.VISIBLE
            binding.variantUpdateMessage.visibility = if (it) View.VISIBLE else View.GONE
        }

        // The progress bar shows while controls are disabled; a null value leaves it unchanged.
        productViewModel.controlsEnabled.observe(lifecycleOwner) { enabled ->
            if (enabled != null)
                binding.progressBar.visibility = if (enabled) View.GONE else View.VISIBLE
        }

        productViewModel.toastMessage.observe(lifecycleOwner) { toast ->
            if (toast != null)
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show()
        }
        productViewModel.alertMessage.observe(lifecycleOwner) { message ->
            if (message != null) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                builder.show()
            }
        }
        // Any emission, whatever its value, runs the normal back handling.
        productViewModel.goBackEvent.observe(lifecycleOwner) {
            onBackPressed()
        }
        productViewModel.isVideoMuted.observe(lifecycleOwner) {
            if (!isFinishing && !isDestroyed && it != null)
                binding.videoControlMenu.setMuted(it)
        }
        // The second flag controls the add bar only while video is playing or preparing; at other
        // times STOPPED handling owns that bar.
        productViewModel.appBarMenuButtonsLiveData.observe(lifecycleOwner) {
            if (it.first == ProductViewModel.FitVideoState.PLAYING || it.first == ProductViewModel.FitVideoState.PREPARING) {
                binding.addItemBottomLayout.visibility = if (it.second) View.VISIBLE else View.GONE
            }
        }
        // Photo sizing is skipped while video is preparing so it does not fight the full-height
        // video layout.
        productViewModel.firstPhotoAspectRatio.observe(lifecycleOwner) {
            if (it != null && productViewModel.videoState.value != ProductViewModel.FitVideoState.PREPARING)
                adjustAppBarForPhoto(it)
        }
        // The badge updates only on non-null counts, which onResume and onPrepareOptionsMenu
        // refresh.
        productViewModel.cartItems.observe(lifecycleOwner) {
            if (it != null)
                binding.cartMenuItem.setBadge(it)
        }
        productViewModel.pusherFailedMessage.observe(lifecycleOwner) {
            createPusherAlertDialog(it)
        }
        productViewModel.isProductFavorite.observe(lifecycleOwner) {
            setFavoriteButtonDrawable(it)
        }
    }

    /**
     * The list is reversed so indexOfFirst finds the last image entry for the variant; its URL
     * tail is then looked up among the product photos.
     */
    private fun scrollToVariantImage(csVariant: CSVariant, csProduct: CSProduct) {
        val list = variantImagesList!!.reversed()
        val matchingVariantIndex = list.indexOfFirst { it.variantId == csVariant.id.toString() }
        if (matchingVariantIndex != -1) {
            // The tail starts at the underscore after the shop id. Example: shop id "42" and URL
            // ".../42_abc.jpg" give indexOf("42_") plus 2, so the tail is "_abc.jpg". A null
            // mediaGalleryShopId throws at the !!.
            val urlTail = list[matchingVariantIndex].url.substring(
                list[matchingVariantIndex].url.indexOf(
                    productViewModel.settingsManager.getAppConfig().mediaGalleryShopId
                        .toString() + "_"
                ) + productViewModel.settingsManager.getAppConfig().mediaGalleryShopId!!.length
            )
            // Jumps without animation to the first photo whose URL contains the tail; no match
            // leaves the banner where it is.
            loop@ for (i in 0 until csProduct.photos.size) {
                if (csProduct.photos[i].mediaURL.contains(urlTail)) {
                    isAutoScroll = true
                    binding.productBannerViewpager.setCurrentItem(i, false)
                    break@loop
                }
            }
        }
    }

    /**
     * Does nothing when the clip has no video URL; each call builds a new helper bound to the clip
     * player view.
     */
    private fun setupClipView(pdpPopClip: PCMedia) {
        pdpPopClip.videoUrl?.let {
            exoPlayerHelper = ExoPlayerHelper(this, binding.productClipView.clipPlayerView, null, listener)

            // Repeat-all loops the clip, and it starts muted and paused; the listener's
            // STATE_READY handling schedules the delayed step.
            binding.productClipView.clipPlayerView.player?.repeatMode = Player.REPEAT_MODE_ALL

            exoPlayerHelper?.setMediaURL(it, false)

            exoPlayerHelper?.mutePlayer()
            exoPlayerHelper?.pausePlayer()
        }
    }

    /**
     * Pushes the intent's size and color into the shared singleton and the view model, then
     * matches a variant on the current selected product.
     */
    private fun selectVariantFromCheckout() {
        CSTransitionHolderSingleton.getInstance().setSelectedSize(productSize)
        CSTransitionHolderSingleton.getInstance().setSelectedColor(productColor)

        productViewModel.updateSelectedColor(productColor)
        productViewModel.updateSelectedSize(productSize)

        // A null inventory or product reaches matchVariantByColorAndSize, which then returns null
        // and leaves the add button disabled.
        val selectedVariant = productViewModel.selectedCSProduct?.inventory.let {
            matchVariantByColorAndSize(it, productColor, productSize, productViewModel.selectedCSProduct)
        }

        if (selectedVariant != null) productViewModel.updateSelectedVariant(csVariant = selectedVariant)
        updateAddProductSection(selectedVariant, productSize, productColor)
    }

    /**
     * Tags the sign-in sheet with fromLocation "Product".
     */
    private fun showSignInBottomSheet() {
        val frag = SignInSheetFragment()
        val bundle = Bundle()
        bundle.putString("fromLocation", "Product")
        frag.arguments = bundle
        frag.show(supportFragmentManager, "SignIn Sheet Fragment")
    }

    /**
     * @param isToolbarRequired if the bottomSheet needs Toolbar
     */
    private fun showPreAuthBottomSheet(fragment: Fragment, isMaxHeight: Boolean, isToolbarRequired: Boolean) {
        // Skipped while the sheet is already added, so repeated taps do not show it twice.
        if (!waitlistPreAuthSheet.isAdded) {
            waitlistPreAuthSheet.prepareContentToShow(fragment, isMaxHeight, isToolbarRequired)
            waitlistPreAuthSheet.show(supportFragmentManager, "BOTTOM_SHEET_FRAGMENT")
            // DialogFragment.show commits its transaction later, so the dialog may not exist yet;
            // after a 1000 ms delay the dismiss listener detaches the sheet and resets the
            // selected product to index 0.
            Handler(Looper.getMainLooper()).postDelayed({
                waitlistPreAuthSheet.dialog?.setOnDismissListener {
                    waitlistPreAuthSheet.dismiss()
                    waitlistPreAuthSheet.onDetach()
                    productViewModel.updateSelectedProduct(0)
                }
            }, 1000)
        }
    }

    /**
     * Navigation targets R.id.container in the sheet's child fragment manager; null is returned
     * while finishing or destroyed.
     */
    override fun provideNavigation(): Navigation? {
        if (!isFinishing && !isDestroyed)
            return NavigationDispatcher(waitlistPreAuthSheet.childFragmentManager, R.id.container)
        else
            return null
    }

    /**
     * A recreated instance closes itself right after restoring, rather than rebuilding the screen
     * from saved state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        finish()
    }

    /**
     * A null variant only disables the button, leaving the button text and price as they were; the
     * selection line is updated in both cases.
     */
    private fun updateAddProductSection(selectedVariant: CSVariant?, selectedSize: String, selectedColor: String) {

        if (selectedVariant != null) {
            binding.addItemButton.isEnabled = true

            // Waitlist with auth: an already preauthorized entry shows the inert "Preauthorized"
            // state with its icon, otherwise "Preauthorize Now".
            val addText: String
            if (productViewModel.transitionSource == CSTransitionSource.WAITLIST && productViewModel.settingsManager.getAppConfig().isWaitlistAuthEnabled) {
                if (productViewModel.transitionSingleton.isPreAuthorized) {
                    binding.addItemButton.update(false, true, true, null)
                    binding.addItemButton.isClickable = false
                    binding.preauthSuccessIcon.show()
                    addText = "Preauthorized"
                } else {
                    addText = "Preauthorize Now"
                }
            } else {
                // Gift cards always read add to cart; other variants with quantity 0 or below read
                // add to waitlist.
                addText = if (productViewModel.selectedCSProduct?.isGiftCard == true)
                    getString(R.string.add_to_cart)
                else
                    getString(if (selectedVariant.quantity <= 0) R.string.add_to_waitlist else R.string.add_to_cart)
            }

            binding.addItemButton.setText(addText)
            binding.variantPrice.text = selectedVariant.priceString
        } else {
            binding.addItemButton.isEnabled = false
        }

        // Example: color "red" with size empty shows only the capitalized color; both set show
        // "color / size"; both empty clear the text.
        var colorPreface: String = ""
        if (selectedColor.isNotEmpty() || selectedSize.isNotEmpty()) {
            colorPreface = ""
            var selectedColorSize: String

            if (selectedColor.isEmpty() && selectedSize.isNotEmpty()) {
                selectedColorSize = selectedSize.capitalizeWords()
            } else if (selectedColor.isNotEmpty() && selectedSize.isEmpty()) {
                selectedColorSize = selectedColor.capitalizeWords()
            } else {
                selectedColorSize = ("${selectedColor.capitalizeWords()} / ${selectedSize.capitalizeWords()}")
            }

            colorPreface = getString(R.string.product_variant_your_selection_text, selectedColorSize)
        }

        binding.variantInfo.text = colorPreface
    }

    /**
     * Refreshes the cart count and resumes the clip only when the clip view is visible.
     */
    override fun onResume() {
        super.onResume()
        productViewModel.countCartItems()
        if (binding.productClipView.clipView.visibility == View.VISIBLE)
            exoPlayerHelper?.resumePlayer()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Inflates the menu afresh on every prepare call and refreshes the cart badge each time.
        menu.clear()
        menuInflater.inflate(R.menu.menu_product_details, menu)
        productViewModel.countCartItems()
        return true
    }

    /**
     * While the preauthorization sheet is added, menu items are not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (waitlistPreAuthSheet.isAdded) return false
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Without a ratio the bar becomes as tall as the layout is wide. Example: width 1080 and ratio
     * 1.5 give 1620; with max 1650 it stays, while ratio 1.6 gives 1728 and is capped to 1650.
     */
    private fun adjustAppBarForPhoto(aspectRatio: Double?) {
        if (aspectRatio == null) {
            adjustAppBar(binding.coordinatorLayout.width, 0)
        } else {
            val newHeight = (binding.coordinatorLayout.width * aspectRatio).toInt()
            // Max height is what remains after the add bar and toolbar.
            val maxHeight = binding.coordinatorLayout.height - binding.addItemBottomLayout.height - binding.productActivityToolbar.height
            adjustAppBar(newHeight - if (newHeight > maxHeight) newHeight - maxHeight else 0, 0)
        }
    }

    /**
     * Fills the coordinator height and offsets by appBarOffset so the toolbar and shop-the-look
     * area scroll out.
     */
    private fun adjustAppBarForVideo() {
        adjustAppBar(binding.coordinatorLayout.height, appBarOffset)
    }

    /**
     * After 500 ms, height and scroll offset animate together over 700 ms; the offset is negated
     * because the app bar scrolls upward with negative values.
     */
    private fun adjustAppBar(newHeight: Int, newOffset: Int) {
        Handler(Looper.getMainLooper()).postDelayed({
            val heightAnimator = ValueAnimator.ofInt(
                    binding.appBar.layoutParams.height,
                    newHeight
            )
            val layoutParams = binding.appBar.layoutParams as CoordinatorLayout.LayoutParams
            heightAnimator.duration = 700
            heightAnimator.addUpdateListener { valueAnimator ->
                layoutParams.height = (valueAnimator.animatedValue as Int)
                binding.appBar.requestLayout()
            }
            // Without an AppBarLayout behavior the offset animator still runs but changes nothing,
            // so only the height animates.
            val behaviour = layoutParams.behavior as? AppBarLayout.Behavior
            val offsetAnimator = ValueAnimator.ofInt(
                    behaviour?.topAndBottomOffset ?: 0,
                    -newOffset
            )
            offsetAnimator.duration = 700
            offsetAnimator.addUpdateListener { valueAnimator ->
                if (behaviour != null) {
                    behaviour.setTopAndBottomOffset(
                            valueAnimator.animatedValue as Int
                    )
                    binding.appBar.requestLayout()
                }
            }
            val animatorSet = AnimatorSet()
            animatorSet.play(heightAnimator).with(offsetAnimator)
            animatorSet.start()
        }, 500)
    }

    /**
     * Runs for every selected product: sets price, stores the product in the transition singleton,
     * updates counter and favorite state, reports the view and rebuilds the banner.
     */
    private fun fillViews(product: CSProduct) {
        with(binding) {
            val price = product.getPriceRangeRoundedWhenPossible(true)
            productViewModel.transitionSingleton.product = product

            variantPrice.text = price

            // The "n/total" counter shows only for more than one photo, starting from the last
            // known position plus one.
            val photoCount = product.photos.size
            val lastKnownPhotoPosition = productViewModel.getLastKnownPhotoPosition()

            if (photoCount > 1) {
                this.photoCount.visibility = View.VISIBLE
            } else {
                this.photoCount.visibility = View.GONE
            }

            if (this.photoCount.visibility == View.VISIBLE) {
                this.photoCount.text = "${lastKnownPhotoPosition + 1}/$photoCount"
            }

            // Asks the view model for this product's favorite state; the isProductFavorite
            // observer sets the drawable.
            productViewModel.setFavoriteButtonDrawable(product.productID)

            comingFrom?.let {
                sendViewProductEvent(product, it, positionInList)
            }

            // viewpager 2
            val fillViewAdapter = ProductBannerAdapter(product, FillViewsPagerAdapterFunction(product, activity = this@ProductActivity))
            with(productBannerViewpager) {
                adapter = fillViewAdapter

                // Only the shown product's callback stays registered.
                bannerPageChangeCallback?.let { unregisterOnPageChangeCallback(it) }
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // Any exception from this update, such as a position beyond the photo
                        // list, is caught and ignored.
                        try {
                            // a page reached by scrolling to a variant image skips the aspect ratio update once
                            if (!isAutoScroll) {
                                productViewModel.calculateFirstPhotoAspectRatio(product.photos.get(position).mediaURL)
                            }
                            isAutoScroll = false
                            binding.photoCount.text = "${position + 1}/${product.photos.size}"
                        } catch (ex: Exception) {

                        }
                    }
                }.also { bannerPageChangeCallback = it })

                // A nonzero stored position is restored through setCurrentItem, which fires the
                // callback above and so refreshes the counter and aspect ratio.
                if (lastKnownPhotoPosition != 0) {
                    setCurrentItem(lastKnownPhotoPosition)
                }
            }
        }
    }

    /**
     * Filled star for favorites, outline star otherwise.
     */
    private fun setFavoriteButtonDrawable(isFavorite: Boolean) {
        binding.favoriteButton
                .setImageDrawable(AppCompatResources.getDrawable(this, if (isFavorite)
                    R.drawable.toolbar_star_filled
                else
                    R.drawable.toolbar_star))
    }

    /**
     * The dialog cannot be dismissed by tapping outside; OK only closes it, while the negative
     * button closes it and leaves the screen through onBackPressed.
     */
    private fun createPusherAlertDialog(pusherMessage: String?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(pusherMessage)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.rate_dialog_no)
                { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    onBackPressed()
                }
                .setCancelable(false)

        builder.show()
    }

    /**
     * findLast means the last matching variant in inventory order wins; null entries never match.
     */
    private fun matchVariantByColorAndSize(variantInventory: List<CSVariant?>?, selectedColor: String, selectedSize: String, product: CSProduct?): CSVariant? {
        return variantInventory?.findLast { it?.selectionCompleteForVariant(selectedColor, selectedSize, product) == true }
    }

    /**
     * Case-insensitive match: color and size both equal, or color equal on a product with no
     * sizes, or size equal on a product with no colors. Example: no-size product, variant "Blue",
     * selected "blue" and "" gives true. Kotlin's infix and does not short-circuit, so each clause
     * reads both sides.
     */
    private fun CSVariant.selectionCompleteForVariant(selectedColor: String, selectedSize: String, product: CSProduct?): Boolean {
        return ((color.equals(selectedColor, true) and size.equals(selectedSize, true))
                || (color.equals(selectedColor, true) and product?.hasNoSizes!!)
                || (size.equals(selectedSize, true) and product.hasNoColors!!))
    }

    /**
     * Clip player events: readiness schedules the delayed step, errors are logged to Embrace,
     * progress is ignored.
     */
    private val listener = object : ExoPlayerHelper.ExoPlayerHelperListener {
        override fun onPlayerStateChanged(playbackState: Int) {
            // Each STATE_READY posts PostDelayedRunnable after pdpClipDelay on the clip view.
            if (playbackState == Player.STATE_READY) {
                binding.productClipView.clipView.postDelayed(PostDelayedRunnable(this@ProductActivity), productViewModel.pdpClipDelay)
            }
        }

        override fun onPlayerError(errorMessage: String) {
            Embrace.getInstance().logError("Error playing PDP clip: $errorMessage")
        }

        override fun onPlayerProgress(playerTime: PlayerTime) {}
    }

    /**
     * Toggles the clip between the narrow and wide guideline. Going wide shows and selects the
     * volume button, unmutes when auto volume is on, and reports true; going narrow hides it,
     * mutes under the same setting, and reports false.
     */
    fun toggleClipViewSize() {
        val constraintLayout = binding.productClipView.root

        val clipLayoutParams = constraintLayout.layoutParams as ConstraintLayout.LayoutParams

        // Check if the conditional value is met
        if (clipLayoutParams.endToStart == binding.guidelineNarrow.id) {
            // Set the new value
            binding.productClipView.clipVolumeButton.visibility = View.VISIBLE
            clipLayoutParams.endToStart = binding.guidelineWide.id
            binding.productClipView.clipSizeButton.isSelected = false
            binding.productClipView.clipVolumeButton.isSelected = true

            if (productViewModel.settingsManager.getAppConfig().isPdpClipAutoVolumeEnabled)
                exoPlayerHelper?.unmutePlayer()

            productViewModel.sendResizeEvent(true)
        } else {
            // Set the new value
            binding.productClipView.clipVolumeButton.visibility = View.GONE
            clipLayoutParams.endToStart = binding.guidelineNarrow.id
            binding.productClipView.clipSizeButton.isSelected = true

            if (productViewModel.settingsManager.getAppConfig().isPdpClipAutoVolumeEnabled)
                exoPlayerHelper?.mutePlayer()

            productViewModel.sendResizeEvent(false)
        }

        // The changed params are assigned back so the constraint layout applies the new anchor.
        constraintLayout.layoutParams = clipLayoutParams
    }

    /**
     * Lets hosted fragments reach this activity's view model instance.
     */
    override fun provideProductViewModel(): ProductViewModel = productViewModel

    /**
     * Gives the tab adapter an empty list while the pager adapter is null.
     */
    override fun getTabProducts(): List<CSProduct> = productsAdapter?.products.orEmpty()
}
