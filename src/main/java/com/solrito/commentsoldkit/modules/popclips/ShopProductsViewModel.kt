/*
 * View model for a pop clip product screen. It loads one product as a ProductEvent, reads the cart
 * count, adds a chosen variant to the cart or waitlist, and toggles favorites. Each network call
 * goes through serviceManager.makeRequest with a CSCallback. Results become new state through the
 * state.v update methods passed to setState. Favorites are first changed in the shared
 * FavoritesStore singleton and then sent to the server, and buyProduct must find a matching
 * variant before any cart request is made.
 */
package com.solrito.commentsoldkit.modules.popclips

import android.app.Application
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSPostFavorites
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.modules.attribution.AttributionExperience
import com.solrito.commentsoldkit.modules.attribution.AttributionSource
import com.solrito.commentsoldkit.modules.attribution.EventStore
import com.solrito.commentsoldkit.modules.base.BaseViewModel
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.DataLakeService
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.modules.livesale.models.ProductEvent
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Keeps a ShopProductsState through BaseViewModel, starting from a default instance; Hilt injects
 * every constructor dependency.
 */
@HiltViewModel
class ShopProductsViewModel @Inject constructor(
    application: Application,
    private val service: CSService,
    private val serviceManager: CSServiceManager,
    val dataStorage: DataStorage,
    val settingsManager: CSSettingsManager,
    val dataLakeService: DataLakeService,
    val csLogger: CSLogger
) :
    BaseViewModel<ShopProductsState>(ShopProductsState(), application) {

    /**
     * Fetches the product list for the ID, but only the first element is used. If the list is
     * empty or makeFromProduct returns null, neither the state nor the content view log changes.
     */
    fun getProductWithProductID(productID: String) {

        serviceManager.makeRequest(
            false,
            service.getProductId(productID),
            object : CSCallback<List<CSProduct>> {
                override fun onSuccess(obj: List<CSProduct>) {
                    obj.firstOrNull()?.let { csProduct ->
                        ProductEvent.makeFromProduct(csProduct)?.let { event ->
                            setState(state.v.productEventUpdate(event))
                            // The content view is logged only after the state update, and it takes
                            // its price from the built event rather than from the product.
                            csLogger.logContentViewEvent(
                                getApplication<Application>(),
                                contentName = csProduct.getProductName(),
                                transitionSource = CSTransitionSource.POP_CLIPS.toString(),
                                product = csProduct.getProductID().toString(),
                                price = event.getPrice()
                            )
                        }
                    }
                }

                // A failed fetch is only logged; the state keeps whatever product event it already
                // had.
                override fun onError(t: Throwable) {
                    csLogger.logError(t.localizedMessage)
                }
            }
        )
    }

    /**
     * A null count and any error are both ignored, so the previous cart count stays in state.
     */
    fun requestCartCount() {
        serviceManager.makeRequest(true, service.getCartCount(), object : CSCallback<CSCartCount?> {
            override fun onSuccess(obj: CSCartCount?) {
                obj?.let {
                    setState(state.v.cartCountUpdate(it))
                }
            }

            override fun onError(ex: Throwable) {}
        })
    }

    /**
     * A null product does nothing. Otherwise the inventory is scanned in order, and the first
     * matching variant triggers the cart request.
     */
    fun buyProduct(
        product: CSProduct?,
        selectedColor: String,
        selectedSize: String,
        metaIdentifier: String?,
        popClipTitle: String?
    ) {
        product?.let { csProduct ->
            // Take the first variant matching the selection; products without sizes or colors match on the other attribute alone
            for (csVariant in csProduct.getInventory().toList()) {
                // Matching ignores case: a selection of "Red"/"M" matches a variant whose color is
                // "red" and size is "m".
                val colorAndSizeMatch = csVariant.getColor().equals(selectedColor, ignoreCase = true)
                        && csVariant.getSize().equals(selectedSize, ignoreCase = true)
                // For a product flagged with no sizes, a variant matches on color alone: selecting
                // "blue" matches a "Blue" variant whatever size string is passed.
                val colorMatchWithoutSizes =
                    csVariant.getColor().equals(selectedColor, ignoreCase = true)
                            && csProduct.getHasNoSizes()
                // This is the mirror case: for a product with no colors, only the size has to
                // match.
                val sizeMatchWithoutColors = csVariant.getSize().equals(selectedSize, ignoreCase = true)
                        && csProduct.getHasNoColors()

                // If no variant matches, the loop ends with no request and no state change.
                if (colorAndSizeMatch || colorMatchWithoutSizes || sizeMatchWithoutColors) {
                    sendBuyProductRequest(
                        csProduct.getProductID(),
                        csVariant.getId().toString(),
                        selectedColor,
                        selectedSize,
                        csProduct,
                        metaIdentifier,
                        popClipTitle
                    )
                    // Stopping here sends at most one add-to-cart request per call, even if
                    // several variants match.
                    break
                }
            }
        }
    }

    /**
     * Builds a cart item and sends it. It then branches on the returned status to record either a
     * cart add or a waitlist add.
     */
    private fun sendBuyProductRequest(
        productID: Int,
        inventoryID: String,
        selectedColor: String,
        selectedSize: String,
        product: CSProduct?,
        metaIdentifier: String?,
        popClipTitle: String?
    ) {
        // The attribution source is looked up by product ID in the shared EventStore, so the item
        // carries whatever event is stored for that product.
        val source: AttributionSource = EventStore.getInstance().event(productID)
        val experience = AttributionExperience.PopClip(metaIdentifier)
        // Both IDs go to the item as strings, and the pop clip experience wraps the possibly null
        // meta identifier.
        val item = CSPostItem(
            productId = productID.toString(),
            variantId = inventoryID,
            event = source,
            attributionExperience = experience
        )

        serviceManager.makeRequest(true, service.addItemToCart(item), object :
            CSCallback<CSStatus?> {
            override fun onSuccess(obj: CSStatus?) {
                // A null status or an unsuccessful status leaves the state untouched and logs
                // nothing.
                obj?.let { status ->
                    if (status.isSuccessful()) {
                        // Only the exact message "Added to Cart" counts as a cart add. Any other
                        // successful status is handled as a waitlist add.
                        if (status.getMessage() == "Added to Cart") {
                            product?.let { product ->
                                csLogger.logAddToCartEvent(
                                    application = getApplication<Application>(),
                                    product = product,
                                    selectedColor = selectedColor,
                                    selectedSize = selectedSize
                                )

                                // The product location is converted from the fixed source name
                                // "pop clips", and the variant is looked up again from the
                                // selected color and size.
                                dataLakeService.addProduct(
                                    location = dataLakeService.convertSourceToProductLocation(
                                        "pop clips"
                                    ),
                                    success = true,
                                    csProduct = product,
                                    variant = product.getVariant(selectedColor, selectedSize)
                                )

                                // The cart ID from the status is sent as the CTA's cart id;
                                // missing pop clip ID or title become empty strings.
                                dataLakeService.dataLakePopClipClickPdpCTA(
                                    popClipId = metaIdentifier ?: "",
                                    cartId = status.getCartID().toString(),
                                    ctaType = "add_to_cart",
                                    popClipTitle = popClipTitle ?: "",
                                    listOfProducts = listOf(product)
                                )

                                // addedToCartUpdate is published only after all analytics calls
                                // for the cart add.
                                setState(
                                    state.v.addedToCartUpdate(
                                        product
                                    )
                                )
                            }
                        } else {
                            // The waitlist branch needs a non-null product. Without one, neither
                            // the waitlist ID nor the state is updated.
                            product?.let { csProduct ->
                                csLogger.logAddToWaitlistEvent(
                                    application = getApplication<Application>(),
                                    product = csProduct,
                                    selectedColor = selectedColor,
                                    selectedSize = selectedSize
                                )
                                // If no variant matches the selection, only the data lake waitlist
                                // event is skipped. Logging, the stored ID and the state update
                                // still happen.
                                csProduct.getVariant(selectedColor, selectedSize)?.let { variant ->
                                    dataLakeService.addToWaitlist(
                                        location = dataLakeService.convertSourceToProductLocation(
                                            "pop clips"
                                        ),
                                        success = true,
                                        productId = productID,
                                        name = csProduct.getProductName(),
                                        variant = variant.getEventVariantMap(),
                                        price = variant.getPrice(),
                                        imageUrl = csProduct.getThumbnail()
                                    )
                                }
                                // The waitlist ID from the status is saved under the "WAITLIST_ID"
                                // key in dataStorage.
                                dataStorage.setInt("WAITLIST_ID", status.getWaitlistID())

                                setState(state.v.waitlistAddedUpdate(status))
                            }
                        }
                    }
                }
            }

            // Every request failure, including one for a plain cart add, is published as
            // waitlistErrorUpdate.
            override fun onError(t: Throwable) {
                setState(state.v.waitlistErrorUpdate(t))
            }
        })
    }

    private fun showGuestSignIn() {
        setState(state.v.showGuestSignInUpdate)
    }

    /**
     * Reads the current favorite flag straight from the shared FavoritesStore.
     */
    private fun isFavorited(productID: Int): Boolean {
        return FavoritesStore.getInstance().isProductFavorited(productID)
    }

    /**
     * Guest users only get a sign-in prompt. Other users first get a pending state, then the
     * favorite is toggled locally and on the server.
     */
    fun updateFavoriteStatus(productID: Int, inventoryID: Int?) {
        val isGuestMode = dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")
        if (isGuestMode) {
            showGuestSignIn()
        } else {
            setState(state.v.favoriteStatusPendingUpdate)
            // Toggles the local store. The data lake favorite event is sent only when a favorite
            // is added, not when one is removed.
            if (FavoritesStore.getInstance().isProductFavorited(productID)) {
                FavoritesStore.getInstance().remove(productID)
            } else {
                FavoritesStore.getInstance().add(productID)
                dataLakeService.addFavoritePopClips()
            }
            // The flag is read again after the toggle, so the overload gets the new value. For
            // example, a product that was not favorited is added, isFavorited returns true, and an
            // add request goes to the server.
            updateFavoriteStatus(productID, inventoryID, isFavorited(productID))
        }
    }

    /**
     * Writes the store again to match isFavorite, then sends the add or remove request. Responses
     * and errors are both ignored, so the local store keeps the new value whatever the server
     * replies.
     */
    private fun updateFavoriteStatus(productID: Int, inventoryID: Int?, isFavorite: Boolean) {
        if (isFavorite) {
            FavoritesStore.getInstance().add(productID)
            val postFavorites = CSPostFavorites(productID = productID, inventoryID = inventoryID)
            serviceManager.makeRequest(
                false,
                service.addFavoriteProduct(postFavorites),
                object : CSCallback<CSStatus?> {
                    override fun onSuccess(obj: CSStatus?) {}

                    override fun onError(t: Throwable) {}
                }
            )
        } else {
            FavoritesStore.getInstance().remove(productID)
            serviceManager.makeRequest(
                false,
                service.removeFavoriteProduct(productID.toString()),
                object : CSCallback<CSStatus?> {
                    override fun onSuccess(obj: CSStatus?) {}

                    override fun onError(t: Throwable) {}
                }
            )
        }
    }

    /**
     * The result comes straight from settingsManager.allowCheckout().
     */
    fun isGuestCheckoutEnabled(): Boolean {
        return settingsManager.allowCheckout()
    }
}
