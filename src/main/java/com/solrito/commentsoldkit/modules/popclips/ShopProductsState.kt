package com.solrito.commentsoldkit.modules.popclips

import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.modules.livesale.models.ProductEvent
import com.solrito.commentsoldkit.utils.Event

/** What the pop-clip shop shows; the outcomes of a tap are one-time events for the screen. */
data class ShopProductsState(
    val products: List<ProductEvent> = emptyList(),
    val cartCount: Int? = null,
    val addedProduct: Event<CSProduct>? = null,
    val waitlistStatus: Event<CSStatus>? = null,
    val error: Event<Throwable>? = null,
    val showGuestSignIn: Event<Unit>? = null
) {
    /** Adds the product, or replaces the one shown with the same id. */
    fun productEventUpdate(event: ProductEvent) =
        copy(products = products.filterNot { it.product.productID == event.product.productID } + event)

    /**
     * Only the count is replaced; pending events stay as they are.
     */
    fun cartCountUpdate(count: CSCartCount) = copy(cartCount = count.count)

    /**
     * A fresh Event each time, so adding the same product twice still shows twice.
     */
    fun addedToCartUpdate(product: CSProduct) = copy(addedProduct = Event(product))

    fun waitlistAddedUpdate(status: CSStatus) = copy(waitlistStatus = Event(status))

    /**
     * A waitlist failure reaches the screen as its general error event.
     */
    fun waitlistErrorUpdate(t: Throwable) = copy(error = Event(t))

    /**
     * Each read makes a new Event, so every sign-in request is shown once.
     */
    val showGuestSignInUpdate: ShopProductsState
        get() = copy(showGuestSignIn = Event(Unit))

    /** A favourite request is under way: the same state again. */
    val favoriteStatusPendingUpdate: ShopProductsState
        get() = copy()
}
