/*
 * Holds the product page's state as LiveData for the activity, its fragments and its views.
 * refreshProduct loads a product or a shop-the-look set through CSServiceManager, then selects the
 * first item; updateSelectedProduct and the colour and size setters republish the selection Triple
 * that the pages observe. Cart, favourite and clip actions call CSService through the same request
 * helper and report their outcome as toasts, alerts or counts. Views and adds are also sent to
 * DataLakeService, and each view's location is recorded in EventStore so that a later add to cart
 * carries it as attribution.
 */
package com.solrito.commentsoldkit.modules.product

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSMedia
import com.solrito.commentsoldkit.entities.CSPostFavorites
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.entities.CSVariantImages
import com.solrito.commentsoldkit.entities.popclips.PCMedia
import com.solrito.commentsoldkit.modules.attribution.AttributionExperience
import com.solrito.commentsoldkit.modules.attribution.AttributionSource
import com.solrito.commentsoldkit.modules.attribution.EventStore
import com.solrito.commentsoldkit.modules.events.DataLakeService
import com.solrito.commentsoldkit.modules.events.LocationValues
import com.solrito.commentsoldkit.modules.events.ProductLocations
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.lifecycle.HiltViewModel
import retrofit2.Call
import javax.inject.Inject

/** The product page: the product (or shop-the-look set), the shopper's choice, its video and clip. */
@HiltViewModel
class ProductViewModel @Inject constructor(
    application: Application,
    private val service: CSService,
    private val serviceManager: CSServiceManager,
    val settingsManager: CSSettingsManager,
    val dataStorage: DataStorage,
    private val dataLakeService: DataLakeService
) : AndroidViewModel(application) {

    /**
     * startVideo sets PREPARING and stopVideo sets STOPPED; VideoFragment sets PLAYING once the
     * player is ready.
     */
    enum class FitVideoState { PREPARING, STOPPED, PLAYING }

    /**
     * A shared singleton; WaitlistAuthCloseListener writes the pre-authorization result into it.
     */
    val transitionSingleton: CSTransitionHolderSingleton = CSTransitionHolderSingleton.getInstance()
    val transitionSource: CSTransitionSource?
        get() = transitionSingleton.source
    /**
     * Only updateSelectedProduct assigns this, and the cart, favourite and photo-position methods
     * all read it.
     */
    var selectedCSProduct: CSProduct? = null
        private set
    /**
     * Read from storage on every access and 0 when nothing is stored; addProductEvent writes it
     * after a waitlist answer.
     */
    val preferencesWaitlistID: Int
        get() = dataStorage.getInt("WAITLIST_ID", 0)
    /**
     * Read once, when the view model is built.
     */
    val pdpClipDelay: Long = settingsManager.appConfig.pdpClipDelay

    val products = MutableLiveData<List<CSProduct>?>()
    val variantImages = MutableLiveData<CSVariantImages?>()
    val pdpPopClip = MutableLiveData<PCMedia?>()
    val showGuestSignIn = MutableLiveData<Boolean>()
    /**
     * Holds the product's first video, or null, and whether the product has a shop-the-look title.
     * This is androidx.core.util.Pair, unlike the kotlin.Pair used below.
     */
    val videoAndIsSTLLiveData = MutableLiveData<Pair<CSMedia?, Boolean>?>()
    val videoState = MutableLiveData<FitVideoState?>()
    val selectedProduct = MutableLiveData<CSProduct?>()
    /**
     * Colour, size and the product they belong to are published as one value, so an observer never
     * pairs a choice with the wrong product.
     */
    val selectedColorSelectedSizeAndCurrentProduct = MutableLiveData<Triple<String?, String?, CSProduct?>>()
    val updatingInventory = MutableLiveData<Boolean>()
    val controlsEnabled = MutableLiveData<Boolean?>()
    val toastMessage = MutableLiveData<String?>()
    val alertMessage = MutableLiveData<String?>()
    val goBackEvent = MutableLiveData<Unit>()
    val isVideoMuted = MutableLiveData<Boolean?>()
    val appBarMenuButtonsLiveData = MutableLiveData<kotlin.Pair<FitVideoState?, Boolean>>()
    val firstPhotoAspectRatio = MutableLiveData<Double?>()
    val cartItems = MutableLiveData<Int?>()
    val pusherFailedMessage = MutableLiveData<String?>()
    val isProductFavorite = MutableLiveData<Boolean>()

    /**
     * updateSelectedProduct resets only the variant, so a colour or size chosen earlier carries
     * into the Triple published for the next product.
     */
    private var selectedColor = ""
    private var selectedSize = ""
    private var selectedVariant: CSVariant? = null
    private var photoPosition = 0
    /**
     * Maps a product id to the banner position last saved for it.
     */
    private val lastKnownPhotoPositions = mutableMapOf<Int, Int>()

    /** Reports a failed call's message; [onSuccess] gets the answer. */
    private fun <T> request(call: Call<T>, onFailure: (String) -> Unit, onSuccess: (T?) -> Unit) =
        serviceManager.makeRequest(false, call, object : CSCallback<T> {
            override fun onSuccess(obj: T?) = onSuccess(obj)

            // With a null exception this reports the text "null".
            override fun onError(ex: Throwable?) = onFailure(ex?.localizedMessage ?: ex.toString())
        })

    fun refreshProduct(productId: Int) = load(service.getProductId(productId.toString()))

    fun refreshProduct(slug: String) = load(service.getProductBySlug(slug))

    /** Loads a product and the rest of its shop-the-look set, the first one selected. */
    private fun load(call: Call<List<CSProduct>>) {
        // Controls stay disabled and the loading flag stays set until the request ends either way.
        controlsEnabled.value = false
        updatingInventory.value = true
        val done = { controlsEnabled.value = true; updatingInventory.value = false }
        // On failure the message goes to pusherFailedMessage; on success, a null or empty answer
        // changes nothing.
        request(call, { done(); pusherFailedMessage.value = it }) { loaded ->
            done()
            if (loaded.isNullOrEmpty()) return@request
            products.value = loaded
            // Selecting index 0 publishes the video pair and the selection Triple for the first
            // product.
            updateSelectedProduct(0)
        }
    }

    /**
     * Failures are ignored, and a null answer is published as null.
     */
    fun getVariantImages(productId: Int) = request(service.getVariantImages(productId.toString()), {}) { variantImages.value = it }

    fun updateSelectedProduct(position: Int) {
        // An index outside the list, or no list at all, leaves the selection unchanged.
        val product = products.value?.getOrNull(position) ?: return
        selectedCSProduct = product
        selectedVariant = null
        selectedProduct.value = product
        videoAndIsSTLLiveData.value = Pair(product.videos.firstOrNull(), product.stlTitle != null)
        publishSelection()
    }

    fun updateSelectedVariant(csVariant: CSVariant?) {
        // addProductEvent needs this to have been set; it is cleared each time the product
        // changes.
        selectedVariant = csVariant
    }

    fun updateSelectedColor(color: String) {
        selectedColor = color
        publishSelection()
    }

    fun updateSelectedSize(size: String) {
        selectedSize = size
        publishSelection()
    }

    private fun publishSelection() {
        selectedColorSelectedSizeAndCurrentProduct.value = Triple(selectedColor, selectedSize, selectedCSProduct)
    }

    /** Keeps the banner's photo position for the selected product, for when it is shown again. */
    fun updateLastKnownPhotoPosition() {
        // Saves the position last set by calculateFirstPhotoAspectRatio, so that method must run
        // first.
        selectedCSProduct?.let { lastKnownPhotoPositions[it.productID] = photoPosition }
    }

    /**
     * 0 when no product is selected or nothing has been saved for it.
     */
    fun getLastKnownPhotoPosition(): Int = selectedCSProduct?.let { lastKnownPhotoPositions[it.productID] } ?: 0

    /** The shown photo's height over its width, from the product data; it also marks the banner's position. */
    fun calculateFirstPhotoAspectRatio(mediaUrl: String) {
        val photos = selectedCSProduct?.photos.orEmpty()
        // An unknown URL gives -1, which is raised to 0, the first photo. With photos a, b and c,
        // URL b gives position 1.
        photoPosition = photos.indexOfFirst { it.mediaURL == mediaUrl }.coerceAtLeast(0)
        // Height over width, e.g. 1200 over 800 gives 1.5. A photo with zero width publishes
        // nothing, so the previous ratio stays.
        photos.getOrNull(photoPosition)?.takeIf { it.width > 0 }?.let { firstPhotoAspectRatio.value = it.height.toDouble() / it.width }
    }

    fun setIsVideoMutedLiveData(isMuted: Boolean) {
        isVideoMuted.value = isMuted
    }

    fun startVideo() {
        videoState.value = FitVideoState.PREPARING
    }

    fun stopVideo() {
        videoState.value = FitVideoState.STOPPED
    }

    fun appBarScrollingUp(isScrollingUp: Boolean) {
        // Pairs the current video state with the scroll direction so the menu can choose its
        // buttons from both.
        appBarMenuButtonsLiveData.value = videoState.value to isScrollingUp
    }

    /** Adds the chosen variant with the attribution recorded when the product was viewed. */
    fun addProductEvent(product: CSProduct, comingFrom: String?) {
        // Nothing is sent until a variant has been chosen through updateSelectedVariant.
        val variant = selectedVariant ?: return
        // The attribution is whatever sendViewProductEvent last recorded for this product id.
        val item = CSPostItem(product.productID.toString(), variant.id.toString(), EventStore.getInstance().event(product.productID),
            AttributionExperience.ProductDetail)
        request(service.addItemToCart(item), { alertMessage.value = it }) { status ->
            when {
                // A null or unsuccessful status goes to the alert, whose message may itself be
                // null.
                status?.isSuccessful != true -> alertMessage.value = status?.message
                // Only this exact message counts as an add: it is reported to the data lake and
                // the bag count is refreshed.
                status.message == "Added to Cart" -> {
                    toastMessage.value = status.message
                    dataLakeService.addProduct(dataLakeService.convertSourceToProductLocation(comingFrom), true, product, variant)
                    countCartItems()
                }
                else -> {
                    // Any other successful answer is handled as a waitlist entry, and its id is
                    // saved for preferencesWaitlistID.
                    dataStorage.setInt("WAITLIST_ID", status.waitlistID)
                    toastMessage.value = status.message
                }
            }
        }
    }

    /** A guest is asked to sign in; otherwise the product's favourite flips here and at the shop. */
    fun handleFavoriteButtonClick() {
        val product = selectedCSProduct ?: return
        if (dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")) {
            showGuestSignIn.value = true
            return
        }
        val store = FavoritesStore.getInstance()
        // The local store changes before the request is sent and stays changed whatever the server
        // answers; request failures are ignored.
        if (store.isProductFavorited(product.productID)) {
            store.remove(product.productID)
            request(service.removeFavoriteProduct(product.productID.toString()), {}) {}
        } else {
            store.add(product.productID)
            request(service.addFavoriteProduct(CSPostFavorites(product.productID, selectedVariant?.id)), {}) {}
            dataLakeService.addFavoriteDetail()
        }
        // Publishes the store's new state for the favourite button.
        setFavoriteButtonDrawable(product.productID)
    }

    fun setFavoriteButtonDrawable(productId: Int) {
        isProductFavorite.value = FavoritesStore.getInstance().isProductFavorited(productId)
    }

    /**
     * A null answer leaves the previous count in place.
     */
    fun countCartItems() = request<CSCartCount>(service.getCartCount(), {}) { count -> count?.let { cartItems.value = it.count } }

    /** Sends the view to the DataLakeService method that the location names, and records the location as the product's attribution. */
    fun sendViewProductEvent(product: CSProduct, location: String, position: Int?) {
        // Recorded before the event is sent, so any add to cart after this view carries this
        // location.
        EventStore.getInstance().record(product.productID, AttributionSource(location))
        with(dataLakeService) {
            when (convertSourceToProductLocation(location)) {
                ProductLocations.FEED -> viewProductFeed(product, position)
                ProductLocations.LIVE -> viewProductLive(true, product, position)
                ProductLocations.REPLAY -> viewProductLive(false, product, position)
                ProductLocations.ORDER_HISTORY -> viewProductOrderHistory(product, position)
                ProductLocations.WAITLIST -> viewProductWaitlist(product, position)
                ProductLocations.CART -> viewProductCart(product, position)
                ProductLocations.FAVORITES -> viewProductFavorites(product, position)
                ProductLocations.SEARCH -> viewProductSearch(product, position)
                ProductLocations.INSTAGRAM_STORY -> viewProductStory(product, position)
                // Deep link, push, collection, category, shop-menu, CMS and free-gift views are
                // sent without the position.
                ProductLocations.DEEP_LINK -> viewProductDeepLink(product)
                ProductLocations.PUSH -> viewProductPush(product)
                ProductLocations.COLLECTION -> viewProductCollection(product)
                ProductLocations.CATEGORY -> viewProductCategory(product)
                ProductLocations.SHOP_MENU -> viewProductShopMenu(product)
                ProductLocations.CMS_PAGE -> viewProductCMS(product)
                ProductLocations.FREE_GIFT -> viewProductFreeGift(product)
                ProductLocations.POP_CLIPS -> viewPopClipProducts(product, position)
                else -> viewProductUnknown(product, position)
            }
        }
    }

    /**
     * A failure leaves the clip as it was, while a null answer clears it.
     */
    fun getPdpClipUrl(popClipMetadataIdentifier: String) = request(service.getPopClip(popClipMetadataIdentifier), {}) { pdpPopClip.value = it }

    /** The PDP clip's view: how long it showed, from [startTime] (0 when it never showed) to [endTime]. */
    fun sendViewPopClipEvent(endTime: Long, startTime: Long) {
        // Nothing is sent when no clip has loaded.
        val clip = pdpPopClip.value ?: return
        // Milliseconds become seconds: a start of 10000 and an end of 14500 give 4.5. A start of 0
        // gives 0.
        val duration = if (startTime > 0) (endTime - startTime) / 1000f else 0f
        // Null when the clip has no metadata; it is passed on as null to both events.
        val productIds = clip.metaData?.products?.map { it.productId }
        dataLakeService.viewPopClip(LocationValues.PRODUCT_DETAIL, duration, clip.metaIdentifier, productIds, "product",
            clip.videoUrl.orEmpty(), settingsManager.appConfig.apiBaseUrl, selectedCSProduct?.productID?.toString(), clip.title)
        dataLakeService.dataLakePopClipViewPdp(LocationValues.PRODUCT_DETAIL, clip.metaIdentifier, duration, productIds, clip.title)
    }

    fun sendClosePopClipEvent() {
        // Sends nothing when no clip has loaded; the same holds for sendResizeEvent.
        pdpPopClip.value?.let { dataLakeService.closePopClipPreview(it.metaIdentifier, it.title.orEmpty()) }
    }

    fun sendMutePopClipEvent(isMuted: Boolean) = dataLakeService.mutePopClip(isMuted)

    fun sendResizeEvent(isExpanded: Boolean) {
        pdpPopClip.value?.let { dataLakeService.resizePopClip(it.metaIdentifier, isExpanded, it.title.orEmpty()) }
    }
}
