/*
 * Builds analytics events from app actions and posts them to three kinds of endpoint: Redshift
 * events with space-separated keys, data-lake events with element fields and a sorted
 * event_context, and legacy page-view maps that carry captured deep-link properties. Event methods
 * start from an AnalyticsUtil base map, add their fields, and pass the finished map on; the
 * senders here launch the request on an IO coroutine scope. A 30-minute inactivity session is kept
 * in DataStorage. checkSessionStatus runs at construction and before most sends, and when it opens
 * a new session it emits start_session and clears both deep-link maps. captureDeepLinkData fills
 * those two maps, which then feed the legacy and data-lake events.
 */
package com.solrito.commentsoldkit.modules.events

import android.content.Context
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSCheckoutFailure
import com.solrito.commentsoldkit.entities.CSDataLakeBody
import com.solrito.commentsoldkit.entities.CSDataLakeResponse
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.AnalyticsUtil
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.Destination
import java.time.Instant
import java.util.TreeMap
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Built through injection. The Context supplies the shop name resource and the base maps.
 * DataStorage holds the session time, session id, user id and payment settings. The settings
 * manager supplies the base URLs, which are read only when each request coroutine runs.
 */
class DataLakeService @Inject constructor(
    private val context: Context,
    private val settingsManager: CSSettingsManager,
    private val serviceManager: CSServiceManager,
    private val service: CSService,
    private val dataStorage: DataStorage
) {

    /**
     * Starts as "0" and becomes "c-<shop>-<id>" through updateUser. The init block restores a
     * stored id unless the stored value is -1.
     */
    private var userId = "0"

    /**
     * Every request is launched on this scope's IO dispatcher under one parent Job, so callers
     * return without waiting for the network call.
     */
    private val mCoroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * Deep-link copy for the legacy page-view events. viewCheckout, viewPopClip and viewProduct
     * add their fields to it, send it, then swap in an empty map, so captured UTM values reach
     * only the first of those events after a capture.
     */
    private var deepLinkPropertiesMap = mutableMapOf<String, Any>()
    /**
     * Deep-link copy for data-lake events. Event builders read it but never change it, so
     * entry_url, UTM keys and other query keys apply to every data-lake event until
     * captureDeepLinkData replaces the map or a new session clears it.
     */
    private var dataLakeDeepLinkMap = mutableMapOf<String, Any>()

    /**
     * Time of the most recent session check. It is kept at whole-second precision because it is
     * stored and restored as epoch seconds.
     */
    private var lastEventTime: Instant

    /**
     * Assigned in init before any event can be sent, and replaced only when checkSessionStatus
     * finds the session expired.
     */
    private var sessionId: UUID

    /**
     * Resolved before the init block because Kotlin runs property initializers and init blocks in
     * source order. updateUser in init already builds ids from this value, and moving it below
     * init would leave it uninitialized at that point.
     */
    private val shopName = context.getString(R.string.shop_api_name)

    /**
     * Restores session state in a fixed order: lastEventTime must be set before checkSessionStatus
     * compares against it at the end of the block.
     */
    init {
        // A missing key yields 0. That restores lastEventTime as the epoch, which guarantees that
        // the session check below opens a new session.
        val lastTimeInSeconds = dataStorage.getLong("dataLakeSessionTime", 0)
        lastEventTime = Instant.ofEpochSecond(lastTimeInSeconds)

        // A stored id is restored only when a stored time exists. If the id key is missing, the
        // random fallback string is parsed instead. With a time of 0 the id is left for
        // checkSessionStatus to create.
        if (lastTimeInSeconds != 0L) {
            val fallbackUUID: String = UUID.randomUUID().toString()
            sessionId = UUID.fromString(dataStorage.getString(
                "dataLakeSessionId",
                fallbackUUID
            ))
        }
        // -1 marks that no user is stored, so userId keeps its "0" default.
        val storedUserId = dataStorage.getInt("ANALYTICS_USER_ID", -1)
        if (storedUserId != -1) {
            updateUser(storedUserId)
        }

        // checkSessionStatus also refreshes the stored time. It returns either the restored id,
        // when the last check was no more than 1800 seconds ago, or a fresh id that it has already
        // saved and announced with start_session.
        sessionId = checkSessionStatus()
    }

    /**
     * Prefixes the id with the shop name. For example, 42 becomes "c-<shop>-42".
     */
    fun updateUser(id: Int) {
        this.userId = toUserIdString(id)
    }

    fun addSecondaryOffer(
        cartId: Int, productId: Int, name: String, price: Double, maxPrice: Double,
        imageUrl: String?,
    ) {
    }

    fun viewSecondaryOffer(
        cartId: Int, productId: Int, name: String, price: Double, maxPrice: Double,
        imageUrl: String?,
    ) {
    }

    fun continueAsGuest(location: LocationValues?, buttonPressed: Boolean) {}

    fun saveContactInfo(success: Boolean) {}

    fun addToWaitlist(
        location: ProductLocations?,
        success: Boolean? = null,
        productId: Int,
        name: String,
        variant: Map<String, String>?,
        price: Double,
        imageUrl: String?
    ) {
        // The base map is cast to HashMap, so getRedshiftMap must return a HashMap instance or the
        // cast throws ClassCastException. Every Redshift event in this class relies on the same
        // cast.
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        // A null location is recorded as UNKNOWN. Null success, variant and imageUrl leave their
        // keys out of the map entirely.
        addProductRedshiftLocation(location ?: ProductLocations.UNKNOWN, targetMap)
        success?.let { addSuccess(success, targetMap) }
        addRedshiftProductId(toProductIdString(productId), targetMap)
        addName(name, targetMap)
        variant?.let { addVariant(variant, targetMap) }
        addPrice(price, targetMap)
        imageUrl?.let {
            addImageUrl(imageUrl, targetMap)
        }

        // The stored event name uses spaces, so "add_to_waitlist" is stored as "add to waitlist".
        // The underscored form goes to the sender, which places it in the eventType query
        // parameter.
        targetMap["event name"] = "add_to_waitlist".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "add_to_waitlist")
    }

    fun removeFromWaitlist(
        success: Boolean? = null,
        productId: Int,
        name: String,
        variant: Map<String, String>?,
        price: Double,
        imageUrl: String?
    ) {
    }

    fun viewFavorites() {

    }

    fun viewContactInfo() {
        getProperties()
    }

    fun enterEmailLoginLegacy(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.LEGACY, existingEmail)
    }

    fun enterEmailLoginCheckout(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.CHECKOUT, existingEmail)
    }

    fun enterEmailLoginFavorites(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.FAVORITES, existingEmail)
    }

    fun enterEmailLoginWaitlist(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.WAITLIST, existingEmail)
    }

    fun enterEmailLoginAccount(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.ACCOUNT, existingEmail)
    }

    fun enterEmailLoginShopScreen(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.SHOP_SCREEN, existingEmail)
    }

    private fun enterEmailLogin(location: LocationValues, existingEmail: Boolean) {

    }

    fun seeMoreFilters(name: String, source: CSTransitionSource?) {

    }

    fun clearFiltersFeed() {
        clearFilters(FilterLocations.FEED)
    }

    fun clearFiltersCollection() {
        clearFilters(FilterLocations.COLLECTION)
    }

    fun clearFiltersCategory() {
        clearFilters(FilterLocations.CATEGORY)
    }

    fun clearFiltersSearch() {
        clearFilters(FilterLocations.SEARCH)
    }

    private fun clearFilters(location: FilterLocations) {

    }

    fun applyFiltersFeed() {
        applyFilters(FilterLocations.FEED)
    }

    fun applyFiltersCollection() {
        applyFilters(FilterLocations.COLLECTION)
    }

    fun applyFiltersCategory() {
        applyFilters(FilterLocations.CATEGORY)
    }

    fun applyFiltersSearch() {
        applyFilters(FilterLocations.SEARCH)
    }

    private fun applyFilters(location: FilterLocations) {
    }

    fun disableFiltersFeed(name: String, value: String) {
        disableFilters(FilterLocations.FEED, name, value)
    }

    fun disableFiltersCollection(name: String, value: String) {
        disableFilters(FilterLocations.COLLECTION, name, value)
    }

    fun disableFiltersCategory(name: String, value: String) {
        disableFilters(FilterLocations.CATEGORY, name, value)
    }

    fun disableFiltersSearch(name: String, value: String) {
        disableFilters(FilterLocations.SEARCH, name, value)
    }

    private fun disableFilters(filterLocation: FilterLocations, name: String, value: String) {
    }

    private fun enableFilter(location: FilterLocations, name: String, value: String) {
    }

    fun clickGiftCardCoupon() {

    }

    fun applyGiftCardCoupon(
        success: Boolean,
        cartId: Int?,
        couponName: String,
        reason: String? = null
    ) {
    }

    fun removeGiftCardCoupon(success: Boolean, cartId: Int?, couponName: String) {
    }

    fun addPaymentInfo(success: Boolean) {
    }

    fun viewPaymentInfo() {
    }

    fun viewPassword(show: Boolean) {
    }

    fun clickForgotPassword() {
    }

    fun viewFiltersFeed() {
        viewFilters(FilterLocations.FEED)
    }

    fun viewFiltersCollection() {
        viewFilters(FilterLocations.COLLECTION)
    }

    fun viewFiltersCategory() {
        viewFilters(FilterLocations.CATEGORY)
    }

    fun viewFiltersSearch() {
        viewFilters(FilterLocations.SEARCH)
    }

    fun viewMyFeed() {
        // Data-lake page view. The element fields name the action and the shop, and entry_url
        // comes from the captured deep link when present. Deep-link UTM keys join the top level,
        // and the other deep-link keys join the event context.
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "pageview_view_myfeed"
        defaults["element_category"] = "pageview"
        // With the shop name prefixed this gives "<shop>_myfeed".
        defaults["element_primary_id"] = computeElementPrimaryId("myfeed")

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/feed"
        }

        // Added after the fixed element keys. The UTM filter only takes keys starting with "UTM"
        // in any case, so none of them can replace element_action, element_category or
        // element_primary_id.
        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        // Deep-link query keys are merged last, so a query key with the same name as a context
        // field from getDataLakeEventContextMap overwrites that field.
        trackEvent.putAll(extractDeeplinkQueryParams())
        // Copied into a TreeMap so the context keys are sent in sorted order. The copy also stays
        // the same if trackEvent is changed later.
        defaults["event_context"] = TreeMap(trackEvent)
        dataLakeViewMyFeed(defaults as HashMap<String, Any>)
    }

    private fun viewFilters(location: FilterLocations) {
    }

    fun viewNotificationsPromptAuto() {
        viewNotificationsPrompt(NotificationsLocations.AUTO)
    }

    fun viewNotificationsPromptAccount() {
        viewNotificationsPrompt(NotificationsLocations.ACCOUNT)
    }

    fun viewNotificationsSystemAuto() {
        viewNotificationsSystem(NotificationsLocations.AUTO)
    }

    fun viewNotificationsSystemAccount() {
        viewNotificationsSystem(NotificationsLocations.ACCOUNT)
    }

    fun notificationPromptResponseAuto(selection: Boolean) {
        notificationPromptResponse(selection, NotificationsLocations.AUTO)
    }

    fun notificationPromptResponseAccount(selection: Boolean) {
        notificationPromptResponse(selection, NotificationsLocations.ACCOUNT)
    }

    fun notificationSystemPromptResponseAuto(selection: Boolean) {
        notificationSystemResponse(selection, NotificationsLocations.AUTO)
    }

    fun notificationSystemPromptResponseAccount(selection: Boolean) {
        notificationSystemResponse(selection, NotificationsLocations.ACCOUNT)
    }

    private fun viewNotificationsPrompt(location: NotificationsLocations) {
    }

    private fun viewNotificationsSystem(location: NotificationsLocations) {
    }

    private fun notificationSystemResponse(selection: Boolean, location: NotificationsLocations) {

    }

    private fun notificationPromptResponse(selection: Boolean, location: NotificationsLocations) {
    }

    fun viewLoginModalShopScreen() {
        viewLoginModal(LocationValues.SHOP_SCREEN)
    }

    fun viewLoginModalAccount() {
        viewLoginModal(LocationValues.ACCOUNT)
    }

    fun viewLoginModalWaitlist() {
        viewLoginModal(LocationValues.WAITLIST)
    }

    fun viewLoginModalFavorites() {
        viewLoginModal(LocationValues.FAVORITES)
    }

    fun viewLoginModalCheckout() {
        viewLoginModal(LocationValues.CHECKOUT)
    }

    fun viewLoginModalLegacy() {
        viewLoginModal(LocationValues.LEGACY)
    }

    private fun viewLoginModal(location: LocationValues) {

    }

    fun clickThirdPartySignInFacebook() {
        clickThirdPartySignIn(SignInType.FACEBOOK)
    }

    private fun clickThirdPartySignIn(signInType: SignInType) {

    }

    fun signIn(location: LocationValues?, success: Boolean, signInType: SignInType) {
    }

    fun createAccount(location: LocationValues?, success: Boolean) {
    }

    fun viewShippingInfo() {
    }

    fun saveShippingInfo(
        localPickUpAvailable: Boolean,
        localPickupSelected: Boolean,
        success: Boolean
    ) {
    }

    fun viewOrderNotes() {
    }

    fun viewOrderConfirmationPage() {
    }

    fun saveOrderNotes(notes: String) {
    }

    fun startLive(
        streamId: Int? = null,
        isLive: Boolean,
        transitionSource: CSTransitionSource?
    ) {
        // startSession and this method share the same base map and time stamp. isLive picks live
        // or replay status, and a null transition source is treated as UNKNOWN before it is mapped
        // to a live location.
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        streamId?.let { id ->
            addStreamId(toStreamIdString(id), targetMap)
        }
        if (isLive) addStreamStatusLive(targetMap) else addStreamStatusReplay(targetMap)
        val location = convertSourceToLiveLocation(transitionSource ?: CSTransitionSource.UNKNOWN)
        addLiveLocation(location, targetMap)

        targetMap["event name"] = "start_live".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "start_live")
    }

    fun commentLive(streamId: Int?) {
        // Only the stream id is added, and only when it is non-null. The session id comes from the
        // sender.
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        streamId?.let { id ->
            addStreamId(toStreamIdString(id), targetMap)
        }

        targetMap["event name"] = "comment_live".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "comment_live")
    }

    fun viewShopMenu(source: CSTransitionSource?, itemCount: Int) {
    }

    fun webviewActionEventProduct(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.PRODUCT, webviewUrl, actionUrl)
    }

    fun webviewActionEventSearch(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.SEARCH, webviewUrl, actionUrl)
    }

    fun webviewActionEventCollection(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.COLLECTION, webviewUrl, actionUrl)
    }

    fun webviewActionEventCMS(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.CMS_PAGE, webviewUrl, actionUrl)
    }

    fun webviewActionEventCategory(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.CATEGORY, webviewUrl, actionUrl)
    }

    fun webviewActionEventExternal(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.EXTERNAL, webviewUrl, actionUrl)
    }

    fun webviewActionEventCheckout(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.CHECKOUT, webviewUrl, actionUrl)
    }

    fun webviewActionEventLive(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.LIVE, webviewUrl, actionUrl)
    }

    fun webviewActionEventReplay(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.REPLAY, webviewUrl, actionUrl)
    }

    fun webviewActionEventFeed(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.FEED, webviewUrl, actionUrl)
    }

    fun webviewActionEventUnknown(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.UNKNOWN, webviewUrl, actionUrl)
    }

    private fun webviewActionEvent(action: CMSAction, webviewUrl: String, actionUrl: String) {

    }

    fun viewWebviewCMS(url: String) {
        viewWebview(url, WebviewLocations.CMS_PAGE)
    }

    fun viewWebviewShop(url: String) {
        viewWebview(url, WebviewLocations.SHOP_MENU)
    }

    fun viewWebviewHome(url: String) {
        viewWebview(url, WebviewLocations.HOME_MENU)
    }

    fun viewWebviewDeepLink(url: String) {
        viewWebview(url, WebviewLocations.DEEP_LINK)
    }

    fun viewWebviewUnknown(url: String) {
        viewWebview(url, WebviewLocations.UNKNOWN)
    }

    private fun viewWebview(url: String, location: WebviewLocations) {

    }

    fun viewStories() {

    }

    fun viewCheckoutEvent(
        cartId: Int?,
        source: CSTransitionSource? = CSTransitionSource.UNKNOWN,
        hasGWP: Boolean = false,
        shipmentCount: Int,
        replayId: Int?,
        actualProductCount: Int
    ) {
        // An explicit null source and any source not listed in convertSourceToCheckoutLocation
        // both end up as CheckoutLocations.UNKNOWN.
        viewCheckout(
            cartId,
            convertSourceToCheckoutLocation(source),
            hasGWP,
            shipmentCount,
            replayId,
            actualProductCount
        )
    }

    private fun viewCheckout(
        cartId: Int?,
        location: CheckoutLocations?,
        hasGWP: Boolean,
        shipmentCount: Int,
        replayId: Int?,
        actualProductCount: Int
    ) {
        // Adds per-event fields to whatever the last captured deep link left in the map. These
        // three keys are always overwritten, unlike the UTM keys below.
        deepLinkPropertiesMap.put("event_timestamp", System.currentTimeMillis())
        deepLinkPropertiesMap.put("session_id", AnalyticsUtil.getSessionId(dataStorage))
        deepLinkPropertiesMap.put("customer_id", context.getString(R.string.shop_api_name))

        // Each UTM key keeps a value from the captured deep link and falls back to a fixed default
        // only when that key is absent. The campaign default is the hashed device id.
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_SOURCE.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_SOURCE.property, "core_android")
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_MEDIUM.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_MEDIUM.property, "organic")
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_CAMPAIGN.property))  deepLinkPropertiesMap.put(DeepLinkProperties.UTM_CAMPAIGN.property,  AnalyticsUtil.getHashedDeviceId(context))
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_TERM.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_TERM.property, "navigation")
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_CONTENT.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_CONTENT.property, "view_checkout_core_android")

        val trackEvent = AnalyticsUtil.getDefaultContextMap(dataStorage, context)

        trackEvent["type"] = "PAGE_VIEW"
        trackEvent["event"] = "view checkout"
        trackEvent["shipment_count"] = shipmentCount
        // A null location is recorded as UNKNOWN, and replayId goes along with it to
        // addCheckoutLocation. The cast lets the HashMap-typed add helpers accept the context map.
        addCheckoutLocation(location ?: CheckoutLocations.UNKNOWN, trackEvent as HashMap<String, Any>, replayId)
        addPaymentProcessor(getDefaultPaymentMethod(), trackEvent)
        addHasGiftWithPurchase(hasGWP, trackEvent)
        // The legacy body nests this page-view context under "context", next to the deep-link and
        // per-event keys.
        deepLinkPropertiesMap["context"] = trackEvent

        viewCheckout(deepLinkPropertiesMap as HashMap<String, Any>)

        // A null cartId becomes a single space. dataLakeOverViewCart trims it for the primary id,
        // so the id falls back to the bare shop name, while cart_id keeps the untrimmed space.
        dataLakeOverViewCart(cartId?.toString() ?: " ", location, hasGWP, actualProductCount)

        // Reset after both sends, so the captured deep-link values go with one legacy page view
        // only. dataLakeDeepLinkMap is not touched.
        deepLinkPropertiesMap = mutableMapOf<String, Any>()
    }

    private fun dataLakeOverViewCart(
        cartId: String?,
        location: CheckoutLocations?,
        hasGWP: Boolean,
        actualProductCount: Int
    ) {
        // Data-lake counterpart of the checkout page view. It reports the cart with the product
        // count, payment method, checkout location and whether a free gift is available.
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "pageview_overview_cart"
        defaults["element_category"] = "pageview"
        // A cartId of "88" gives "<shop>_88". Blank input, once trimmed, gives just the shop name.
        defaults["element_primary_id"] = computeElementPrimaryId(cartId?.trim() ?: "")
        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            // Without a deep-link entry_url, the URL is "mobile/" plus the checkout location's
            // text with spaces turned into underscores. A null location uses UNKNOWN's text as it
            // is.
            defaults["entry_url"] =
                "mobile/${location?.location?.replace(" ", "_") ?: CheckoutLocations.UNKNOWN.location}"
        }
        defaults.putAll(extractDeeplinkUtmParams())
        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        // These fields come before the deep-link query keys, which are merged last and can replace
        // any of them.
        trackEvent["product_count"] = actualProductCount
        trackEvent["payment_method"] = getDefaultPaymentMethod()
        trackEvent["cart_id"] = cartId ?: ""
        addDataLakeCheckoutLocation(location ?: CheckoutLocations.UNKNOWN, trackEvent as HashMap<String, Any>)
        addFreeGiftAvailable(hasGWP, trackEvent)

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        dataLakeOverViewCart(defaults as HashMap<String, Any>)
    }

    fun dataLakeOverViewSearchResult(searchQuery: String) {
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "pageview_overview_searchresult"
        defaults["element_category"] = "pageview"
        // The current time in milliseconds builds the primary id, so it reads "<shop>_<millis>"
        // instead of naming an entity.
        defaults["element_primary_id"] =
            computeElementPrimaryId(System.currentTimeMillis().toString())
        // The raw query text goes out as the keyword. Its location below is always "home".
        defaults["element_keyword"] =searchQuery
        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] =dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] ="mobile/home"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        trackEvent["location"] ="home"

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        dataLakeOverViewSearchResult(defaults as HashMap<String, Any>)
    }

    fun placeOrder(
        checkoutSummary: CSCheckoutCompletedSummary,
        cartId: Int,
        userEmail: String
    ) {
        // Money values go to the add helpers as they are on the order. The data-lake success event
        // converts the same values to cents.
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        addSuccess(checkoutSummary.success, targetMap)
        // Both keys use spaces, like every Redshift key set directly here.
        targetMap["account credit"] = checkoutSummary.order.applyBalance
        targetMap["user email address"] = userEmail
        // The ids are prefixed. For example, order 501 becomes "ord-<shop>-501" and cart 12
        // becomes "crt-<shop>-12".
        addOrderId(toOrderIdString(checkoutSummary.order.orderId), targetMap)
        addCartId(toCartIdString(cartId), targetMap)
        addPaymentProcessor(getDefaultPaymentMethod(), targetMap)
        addTotal(checkoutSummary.order.total, targetMap)
        addRevenue(checkoutSummary.order.subtotal, targetMap)
        addShipping(checkoutSummary.order.shipCharged, targetMap)
        addTax(checkoutSummary.order.taxTotal, targetMap)
        addDiscount(checkoutSummary.order.couponDiscount, targetMap)
        checkoutSummary.order.coupon?.let { coupon ->
            addCouponName(coupon, targetMap)
        }
        addProducts(checkoutSummary.order.products, targetMap)

        targetMap["event name"] = "order_placed".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "order_placed")
        // The Redshift event is queued first, then the data-lake success event, which only a
        // successful checkout sends. Both come from the same summary.
        if (checkoutSummary.success) dataLakeCheckoutAttemptSuccess(checkoutSummary, cartId)
    }

    private fun dataLakeCheckoutAttemptSuccess(
        checkoutSummary: CSCheckoutCompletedSummary,
        cartId: Int
    ) {
        // Builds the data-lake record of a successful checkout. The order totals go in cents, and
        // the products are added through addCartSuccessProducts.
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "checkout_attempt_success"
        defaults["element_category"] = "checkout"
        // Built from the unprefixed order id, for example "<shop>_501".
        defaults["element_primary_id"] = computeElementPrimaryId(checkoutSummary.order.orderId.toString())

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/cart"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        defaults["event_order_id"] = checkoutSummary.order.orderId.toString()
        // Amounts are in cents: a total of 19.99 is sent as 1999, and a null total is sent as 0.
        defaults["event_order_total"] = convertMonetaryValueToPennies(checkoutSummary.order.total)
        defaults["event_order_currency"] ="USD"

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        // The raw Int cart id is used here, without the "crt-" prefix that the Redshift order
        // event uses.
        trackEvent["cart_id"] =cartId
        trackEvent["order_id"] = checkoutSummary.order.orderId.toString()
        trackEvent["payment_method"] =getDefaultPaymentMethod()
        trackEvent["total"] = convertMonetaryValueToPennies(checkoutSummary.order.total)
        trackEvent["revenue"] = convertMonetaryValueToPennies(checkoutSummary.order.subtotal)
        trackEvent["shipping"] = convertMonetaryValueToPennies(checkoutSummary.order.shipCharged)
        trackEvent["tax"] = convertMonetaryValueToPennies(checkoutSummary.order.taxTotal)
        trackEvent["discount"] = convertMonetaryValueToPennies(checkoutSummary.order.couponDiscount)

        // coupon_name is present only when the order has a coupon.
        checkoutSummary.order.coupon?.let { coupon ->
            trackEvent["coupon_name"] =coupon
        }

        addCartSuccessProducts(checkoutSummary.order.products, trackEvent as HashMap<String, Any>)

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        checkoutAttemptSuccess(defaults as HashMap<String, Any>)
    }

    fun dataLakeCheckoutAttemptFailure(checkoutFailure: CSCheckoutFailure) {
        // Built entirely from the failure object. Like the success event it reports money in cents
        // with a fixed USD currency, and it uses the cart id both in the primary id and in the
        // context.
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "checkout_attempt_failure"
        defaults["element_category"] = "checkout"
        defaults["element_primary_id"] = computeElementPrimaryId(checkoutFailure.cartId.toString())
        defaults["event_order_total"] = convertMonetaryValueToPennies(checkoutFailure.total)
        defaults["event_order_currency"] ="USD"
        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/cart"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        trackEvent["payment_method"] = getDefaultPaymentMethod()
        trackEvent["cart_id"] = checkoutFailure.cartId.toString()
        trackEvent["payment_method"] = getDefaultPaymentMethod()
        trackEvent["total"] = convertMonetaryValueToPennies(checkoutFailure.total)
        trackEvent["revenue"] = convertMonetaryValueToPennies(checkoutFailure.subtotal)
        trackEvent["shipping"] = convertMonetaryValueToPennies(checkoutFailure.delivery)
        trackEvent["tax"] = convertMonetaryValueToPennies(checkoutFailure.tax)
        trackEvent["discount"] = convertMonetaryValueToPennies(checkoutFailure.discount)
        trackEvent["coupon_name"] = checkoutFailure.coupon

        addCartFailureProducts(checkoutFailure.products, trackEvent as HashMap<String, Any>)
        // The failure reason is added after the products and before the deep-link query keys,
        // which are merged last.
        trackEvent.put("failure", checkoutFailure.failureReason)

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        checkoutAttemptFailure(defaults as HashMap<String, Any>)
    }

    fun updatePaymentProcessor(paymentSource: String) {
    }

    fun removeProduct(success: Boolean, order: CSOrder) {
        // The optional order fields (name, variant map, price and thumbnail) are added only when
        // non-null. The price is converted to Double for addPrice.
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        addSuccess(success, targetMap)
        addCartId(toCartIdString(order.cartID), targetMap)
        addRedshiftProductId(toProductIdString(order.productID), targetMap)
        order.productName?.let { productName ->
            addName(productName, targetMap)
        }
        order.variantMap?.let { variantMap ->
            addVariant(variantMap, targetMap)
        }
        order.price?.let { price ->
            addPrice(price.toDouble(), targetMap)
        }
        order.thumbnail?.let {thumbnail ->
            addImageUrl(thumbnail, targetMap)
        }

        targetMap["event name"] = "remove_product".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "remove_product")
    }

    fun viewProductFeed(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.FEED, product, position)
    }

    fun viewProductLive(isLive: Boolean, product: CSProduct, position: Int? = null) {
        // Only isLive decides the location, so the same product view is reported as LIVE or
        // REPLAY.
        if (isLive) {
            viewProduct(ProductLocations.LIVE, product, position)
        } else {
            viewProduct(ProductLocations.REPLAY, product, position)
        }
    }

    fun viewProductOrderHistory(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.ORDER_HISTORY, product, position)
    }

    fun viewProductWaitlist(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.WAITLIST, product, position)
    }

    fun viewProductCart(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.CART, product, position)
    }

    fun viewProductUnknown(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.UNKNOWN, product, position)
    }

    fun viewProductFavorites(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.FAVORITES, product, position)
    }

    fun viewProductSearch(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.SEARCH, product, position)
    }

    fun viewProductStory(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.INSTAGRAM_STORY, product, position)
    }

    fun viewProductDeepLink(product: CSProduct) {
        viewProduct(ProductLocations.DEEP_LINK, product)
    }

    fun viewProductPush(product: CSProduct) {
        viewProduct(ProductLocations.PUSH, product)
    }

    fun viewProductCollection(product: CSProduct) {
        viewProduct(ProductLocations.COLLECTION, product)
    }

    fun viewProductCategory(product: CSProduct) {
        viewProduct(ProductLocations.CATEGORY, product)
    }

    fun viewProductShopMenu(product: CSProduct) {
        viewProduct(ProductLocations.SHOP_MENU, product)
    }

    fun viewProductCMS(product: CSProduct) {
        viewProduct(ProductLocations.CMS_PAGE, product)
    }

    fun viewProductFreeGift(product: CSProduct) {
        viewProduct(ProductLocations.FREE_GIFT, product)
    }

    fun addFavoriteFeed() {
        addFavorite(ProductLocations.FEED)
    }

    fun addFavoriteCollection() {
        addFavorite(ProductLocations.COLLECTION)
    }

    fun addFavoriteCategory() {
        addFavorite(ProductLocations.CATEGORY)
    }

    fun addFavoriteSearch() {
        addFavorite(ProductLocations.SEARCH)
    }

    fun addFavoriteLive() {
        addFavorite(ProductLocations.LIVE)
    }

    fun addFavoriteReplay() {
        addFavorite(ProductLocations.REPLAY)
    }

    fun addFavoritePopClips() {
        addFavorite(ProductLocations.POP_CLIPS)
    }

    fun addFavoriteDetail() {
        addFavorite(ProductLocations.PRODUCT_DETAIL)
    }

    private fun addFavorite(location: ProductLocations) {

    }

    fun addProduct(
        location: ProductLocations?,
        success: Boolean? = null,
        csProduct: CSProduct,
        variant: CSVariant?,
        streamId: Int? = null
    ) {
        // Redshift-only add-to-cart event. The cart, product and variant details come from the
        // product and the optional variant.
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        success?.let { success ->
            addSuccess(success, targetMap)
        }
        addProductRedshiftLocation(location ?: ProductLocations.UNKNOWN, targetMap)
        // A stream id is added only when the location is LIVE or REPLAY. For any other location,
        // including null, a given stream id is dropped.
        streamId?.let { id ->
            if ((location == ProductLocations.LIVE) || (location == ProductLocations.REPLAY)) addStreamId(toStreamIdString(id), targetMap)
        }
        // The cart id comes from the product itself, prefixed as "crt-<shop>-<id>".
        addCartId(toCartIdString(csProduct.cartID), targetMap)
        addRedshiftProductId(toProductIdString(csProduct.productID), targetMap)
        csProduct.productName?.let { productName ->
            addRedshiftName(productName, targetMap)
        }
        // The variant map comes from eventVariantMap. Quantity and price are added together
        // whenever a variant is given.
        variant?.eventVariantMap?.let { variantMap ->
            addVariant(variantMap, targetMap)
        }
        variant?.let {
            addQuantity(variant.quantity, targetMap)
            addPrice(variant.price, targetMap)
        }
        csProduct.thumbnail?.let {thumbnail ->
            addImageUrl(thumbnail, targetMap)
        }

        targetMap["event name"] = "add_product".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "add_product")
    }

    /**
     * VARIANT
     */

    fun selectVariantLiveReplay(variant: CSVariant) {
        selectVariant(VariantLocations.LIVE_REPLAY, variant)
    }

    fun selectVariantProductDetail(variant: CSVariant) {
        selectVariant(VariantLocations.PRODUCT_DETAIL, variant)
    }

    fun selectVariantStories(variant: CSVariant) {
        selectVariant(VariantLocations.INSTAGRAM_STORY, variant)
    }

    fun selectVariantSecondaryOffer(variant: CSVariant) {
        selectVariant(VariantLocations.SECONDARY_OFFER, variant)
    }

    private fun selectVariant(location: VariantLocations, variant: CSVariant) {

    }

    fun viewInstagramStoriesFeed(
        storyId: String,
        duration: Int,
        productId: Int?
    ) {
        // Unlike most data-lake events, this starts from an empty HashMap instead of
        // AnalyticsUtil's base properties. Only the element, entry_url, UTM and context keys are
        // present.
        val defaults = HashMap<String, Any>()
        defaults["element_action"] = "instagramstory_view_feed"
        defaults["element_category"] = "instagramstory"
        defaults["element_primary_id"] = computeElementPrimaryId(storyId)

        defaults.putAll(extractDeeplinkUtmParams())
        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/instagram_story"
        }

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        trackEvent["story_id"] = storyId
        trackEvent["duration"] = duration
        // A single product id becomes a one-element list of its string form. For example, 17 gives
        // ["17"].
        productId?.let {
            trackEvent["products"] = listOf(productId.toString())
        }

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        viewInstagramStoriesFeed(defaults)
    }

    fun viewInstagramStoriesClickPdpCTA(
        storyId: String,
        cartId: String,
        products: List<String>,
        action: String
    ) {
        // Also starts from an empty map, so none of the base data-lake properties are included.
        val defaults = HashMap<String, Any>()
        defaults["element_action"] = "instagramstory_click_pdpcta"
        defaults["element_category"] = "instagramstory"
        defaults["element_primary_id"] = computeElementPrimaryId(storyId)

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/instagram_story"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        trackEvent["story_id"] = storyId
        trackEvent["cart_id"] = cartId
        trackEvent["products"] = products
        trackEvent["cta_type"] = action

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        // Goes through the same map overload as the feed view. Only element_action and the context
        // fields tell the two apart.
        viewInstagramStoriesFeed(defaults)
    }

    fun viewCategoryShop(name: String, id: Int) {
        viewCategory(CategoryLocations.SHOP, name, id.toString())
    }

    fun viewCategorySubCategory(name: String, id: Int) {
        viewCategory(CategoryLocations.SUBCATEGORY, name, id.toString())
    }

    private fun viewCategory(location: CategoryLocations?, name: String?, categoryId: String) {
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "pageview_view_category"
        defaults["element_category"] = "pageview"
        // Built from the category id string, for example "<shop>_12" for id 12.
        defaults["element_primary_id"] = computeElementPrimaryId(categoryId)

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            // Without a deep-link entry_url, the category location's text with underscores for
            // spaces builds the URL. A null location uses UNKNOWN's text.
            defaults["entry_url"] = "mobile/${location?.location?.replace(" ", "_") ?: CategoryLocations.UNKNOWN.location}"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        trackEvent["category_id"] = categoryId
        trackEvent["location"] = location?.location ?: CategoryLocations.UNKNOWN
        name?.let {
            trackEvent["name"] = it
        }
        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        dataLakeViewCategory(defaults as HashMap<String, Any>)
    }

    fun viewSearchHome() {
        viewSearch(SearchLocations.HOME)
    }

    fun viewSearchShop() {
        viewSearch(SearchLocations.SHOP)
    }

    private fun viewSearch(location: SearchLocations) {

    }

    fun search(query: String, resultCount: Int) {
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        addQuery(query, targetMap)
        addResultCount(resultCount, targetMap)
        targetMap["time"] = System.currentTimeMillis()

        // "search" has no underscore, so the event name and the eventType path are both "search".
        targetMap["event name"] = "search".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "search")
    }

    fun viewCollection(name: String, source: CSTransitionSource?, position: Int? = null, collectionId: String) {
        // Data-lake collection page view. Its entry_url fallback and its context location are both
        // taken from the transition source.
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "pageview_view_collection"
        defaults["element_category"] = "pageview"
        defaults["element_primary_id"] = computeElementPrimaryId(collectionId)

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            // The source is mapped to a collection location, whose text has its spaces turned into
            // underscores. Null and unmapped sources use UNKNOWN.
            defaults["entry_url"] = "mobile/${convertSourceToCollectionLocation(source ?: CSTransitionSource.UNKNOWN).location.replace(" ", "_")}"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        trackEvent["collection_id"] = collectionId
        addName(name, trackEvent as HashMap<String, Any>)
        trackEvent["location"] = convertSourceToCollectionLocation(source ?: CSTransitionSource.UNKNOWN).location.replace(" ", "_")
        // -1 is treated as "no position", the same as null, so no position key is added.
        position?.let {
            if (position != -1) addPosition(position, trackEvent)
        }

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        dataLakeViewCollection(defaults as HashMap<String, Any>)
    }

    fun viewedLiveReplay(
        streamId: Int?,
        isLive: Boolean,
        watchedDuration: Int,
        elapsedTimeStart: Int? = null,
        elapsedTimeEnd: Int? = null
    ) {
        // The watch duration is always added. The elapsed start and end times are added only when
        // given, and the name goes out as "viewed live".
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()

        if (isLive) addStreamStatusLive(targetMap) else addStreamStatusReplay(targetMap)
        streamId?.let { id ->
            addStreamId(toStreamIdString(id), targetMap)
        }
        addRedshiftWatchDuration(watchedDuration, targetMap)
        elapsedTimeStart?.let { time ->
            addElapsedTimeStart(time, targetMap)
        }
        elapsedTimeEnd?.let { time ->
            addElapsedTimeEnd(time, targetMap)
        }

        targetMap["event name"] = "viewed_live".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "viewed_live")
    }

    fun captureDeepLinkData(map: HashMap<String, Any>) {
        // Both maps are copied from the caller's map, so later changes by the caller do not leak
        // in. Clearing one map leaves the other intact. A session that has run out ends first, so
        // its reset does not drop the new link.
        checkSessionStatus()
        deepLinkPropertiesMap = HashMap<String, Any>(map)
        dataLakeDeepLinkMap = HashMap<String, Any>(map)
    }

    fun appOpenEvent(
        source: CSTransitionSource?,
        url: String?,
        destination: Destination?,
        deeplinkParams: Map<String, String> ?
    ) {
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        // PUSH and APP_LINK have their own open locations. Null and every other source count as
        // ORGANIC.
        addAppOpenLocation(convertSourceToAppOpenLocation(source), targetMap)
        url?.let { url ->
            addDeeplinkUrl(url, targetMap)
        }
        destination?.let { dest ->
            addDeeplinkDestination(dest, targetMap)
        }
        // Each deep-link parameter is added on its own, by key and value.
        deeplinkParams?.let {
            it.forEach {
                addDeepLinkParam(it.key, it.value, targetMap)
            }
        }
        targetMap["event name"] = "app_open".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "app_open")
    }

    fun mutePopClip(isMuted: Boolean) {
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        // The mute state decides between the mute and unmute action. This event has no data-lake
        // counterpart here.
        if (isMuted) addActionMute(targetMap) else addActionUnmute(targetMap)

        targetMap["event name"] = "mute_pop_clip".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "mute_pop_clip")
    }

    fun resizePopClip(clipId: String, isExpanded: Boolean, title: String) {
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        if (isExpanded) addActionExpand(targetMap) else addActionCollapse(targetMap)

        targetMap["event name"] = "resize_pop_clip_preview".replace("_", " ")

        // The Redshift event is sent first, then the data-lake resize event with the same expand
        // flag.
        sendRedShiftAnalyticsData(targetMap, "resize_pop_clip_preview")
        dataLakeResizePopClip(clipId, isExpanded, title)
    }

    private fun dataLakeResizePopClip(clipId: String, isExpanded: Boolean, title: String) {
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "popclip_resize_preview"
        defaults["element_category"] = "popclip"
        // Pop-clip data-lake events use the clip id as given, without the shop prefix that
        // computeElementPrimaryId adds.
        defaults["element_primary_id"] = clipId
        defaults["element_keyword"] = title

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] =  "mobile/product_detail"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        if (isExpanded) addActionExpand(trackEvent as HashMap<String, Any>) else addActionCollapse(trackEvent as HashMap<String, Any>)

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        resizePopClip(defaults as HashMap<String, Any>)
    }

    fun closePopClipPreview(popClipMetaId: String, title: String) {
        // Data-lake only. Its context holds just the base context and the deep-link query keys.
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "popclip_close_preview"
        defaults["element_category"] = "popclip"
        defaults["element_primary_id"] = popClipMetaId
        defaults["element_keyword"] = title

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] =  "mobile/product_detail"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        closePopClipPreview(defaults as HashMap<String, Any>)
    }

    fun viewPopClip(
        locationValues: LocationValues,
        duration: Float,
        popClipId: String,
        productIds: List<Int>? = null,
        route: String,
        popClipUrl: String,
        hostName: String,
        id: String?,
        videoTitle: String?
    ) {
        // Same legacy pattern as viewProduct and viewCheckout: the per-event keys are always set,
        // and the UTM keys are filled only when the captured deep link did not provide them.
        deepLinkPropertiesMap.put("event_timestamp", System.currentTimeMillis())
        deepLinkPropertiesMap.put("session_id", AnalyticsUtil.getSessionId(dataStorage))
        deepLinkPropertiesMap.put("customer_id", context.getString(R.string.shop_api_name))

        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_SOURCE.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_SOURCE.property, "core_android")
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_MEDIUM.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_MEDIUM.property, "organic")
        // With a non-blank pop clip id, the campaign is built from id (when given) and popClipId
        // joined by "_". Otherwise the hashed device id is used.
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_CAMPAIGN.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_CAMPAIGN.property,
            if (popClipId.isNotBlank()) listOfNotNull(id, popClipId).joinToString("_") else AnalyticsUtil.getHashedDeviceId(context))
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_TERM.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_TERM.property, "navigation")
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_CONTENT.property)) {
            // The POPCLIPS location gets the feed content label. Every other location gets the PDP
            // label.
            val utmContent: String =
                if (locationValues == LocationValues.POPCLIPS) "popclips_feed_core_android" else "popclips_pdp_core_android"
            deepLinkPropertiesMap.put(DeepLinkProperties.UTM_CONTENT.property, utmContent)
        }

        val trackEvent = AnalyticsUtil.getDefaultContextMap(dataStorage, context)

        trackEvent["type"] = "PAGE_VIEW"
        trackEvent["event"] = "view pop clip"
        trackEvent["hostName"] = hostName
        trackEvent["url"] = popClipUrl
        addLocation(locationValues, trackEvent as HashMap<String, Any>)
        addDuration(duration, trackEvent)
        // The legacy context uses the prefixed id, for example "pop-<shop>-abc". The data-lake
        // event below sends popClipId unprefixed as element_primary_id.
        addPopClipId(toPopClipIdString(popClipId), trackEvent)
        productIds?.let { ids ->
            addPopClipProductIds(ids.map { id -> toProductIdString(id) }, trackEvent)
        }
        deepLinkPropertiesMap["context"] = trackEvent

        viewPopClip(deepLinkPropertiesMap as HashMap<String, Any>)

        // Sent after the legacy send and before the reset. It reads dataLakeDeepLinkMap and not
        // deepLinkPropertiesMap.
        viewDataLakePopClip(locationValues, duration, productIds, popClipId, videoTitle)

        // Resetting here means the next legacy page view starts with only default UTM values.
        deepLinkPropertiesMap = mutableMapOf<String, Any>()


        // The Redshift copy repeats the location, duration, id and products, without the deep-link
        // fields or the host name and URL.
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        addLocation(locationValues, targetMap)
        addDuration(duration, targetMap)
        addPopClipId(toPopClipIdString(popClipId), targetMap)
        productIds?.let {ids ->
            addPopClipProductIds(ids.map { id -> toProductIdString(id)}, targetMap)
        }

        targetMap["event name"] = "view_pop_clip".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "view_pop_clip")
    }

    /**
     * Data-lake view of a pop clip in the feed. Its entry_url fallback uses the location text as
     * it is, with no underscore replacement.
     */
    private fun viewDataLakePopClip(
        locationValues: LocationValues,
        duration: Float,
        productIds: List<Int>? = null,
        metaIdentifier: String?,
        videoTitle: String?
    ) {
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "popclip_view_feed"
        defaults["element_category"] = "popclip"
        // A missing title is sent as an empty keyword instead of leaving the key out.
        defaults["element_keyword"] = videoTitle ?: ""

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/${locationValues.location}"
        }

        // element_primary_id is set only for a non-null identifier. If none is given, the key is
        // absent unless the base properties supply it.
        metaIdentifier?.let {
            defaults["element_primary_id"] = it
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        // The duration is truncated toward zero, so 12.9 becomes 12.
        addDuration(duration.toInt(), trackEvent as HashMap<String, Any>)
        productIds?.let { ids ->
            addDataLakePopClipProductIds(ids.map { id -> id.toString() }, trackEvent)
        }
        addDataLakeLocation(locationValues, trackEvent)

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        viewDataLakePopClip(defaults as HashMap<String, Any>)
    }

    fun viewPopClipProducts(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.POP_CLIPS, product, position)
    }

    /**
     * Same fields as viewDataLakePopClip but with element_action popclip_view_pdp. It is sent
     * through popClipViewPdp and can be called directly.
     */
    fun dataLakePopClipViewPdp(
        locationValues: LocationValues,
        metaIdentifier: String?,
        duration: Float,
        productIds: List<Int>? = null,
        videoTitle: String?
    ) {
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "popclip_view_pdp"
        defaults["element_category"] = "popclip"
        defaults["element_keyword"] = videoTitle ?: ""

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/${locationValues.location}"
        }

        metaIdentifier?.let {
            defaults["element_primary_id"] = it
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        addDuration(duration.toInt(), trackEvent as HashMap<String, Any>)
        productIds?.let { ids ->
            addDataLakePopClipProductIds(ids.map { id -> id.toString() }, trackEvent)
        }
        addDataLakeLocation(locationValues, trackEvent)

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        popClipViewPdp(defaults as HashMap<String, Any>)
    }

    fun dataLakePopClipClickPdpCTA(
        popClipId: String,
        cartId: String,
        ctaType: String,
        popClipTitle: String,
        listOfProducts: List<CSProduct>
    ) {
        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "popclip_click_pdpcta"
        defaults["element_category"] = "popclip"
        defaults["element_primary_id"] = popClipId
        defaults["element_keyword"] = popClipTitle

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/popclip_pdp"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        trackEvent["cart_id"] = cartId
        // The products become a list of their raw product ids as strings, in list order.
        trackEvent["products"] = listOfProducts.map { product -> product.productID.toString() }
        trackEvent["cta_type"] = ctaType

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        dataLakeClickPdpCTA(defaults as HashMap<String, Any>)
    }

    private fun viewProduct(location: ProductLocations?, product: CSProduct, position: Int? = null) {

        deepLinkPropertiesMap.put("event_timestamp", System.currentTimeMillis())
        deepLinkPropertiesMap.put("session_id", AnalyticsUtil.getSessionId(dataStorage))
        deepLinkPropertiesMap.put("customer_id", context.getString(R.string.shop_api_name))

        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_SOURCE.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_SOURCE.property, "core_android")
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_MEDIUM.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_MEDIUM.property, "organic")
        // The campaign default here is always the hashed device id. viewPopClip instead builds it
        // from the clip ids.
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_CAMPAIGN.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_CAMPAIGN.property, AnalyticsUtil.getHashedDeviceId(context))
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_TERM.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_TERM.property, "navigation")
        if (!deepLinkPropertiesMap.containsKey(DeepLinkProperties.UTM_CONTENT.property)) deepLinkPropertiesMap.put(DeepLinkProperties.UTM_CONTENT.property, "view_product_core_android")

        val trackEvent = AnalyticsUtil.getDefaultContextMap(dataStorage, context)

        trackEvent["type"] = "PAGE_VIEW"
        trackEvent["event"] = "view product"
        addProductLocation(location ?: ProductLocations.UNKNOWN, trackEvent as HashMap<String, Any>)
        addGeneralProductInfo(product, trackEvent)
        position?.let {
            addPosition(position, trackEvent)
        }
        // The counts come from list sizes: photos for images, videoCount for videos, and inventory
        // entries for variants.
        addImageCount(product.photos.size, trackEvent)
        addVideoCount(product.videoCount, trackEvent)
        addVariantCount(product.inventory.size, trackEvent)
        deepLinkPropertiesMap["context"] = trackEvent

        viewProduct(deepLinkPropertiesMap as HashMap<String, Any>)

        // Sent before the reset. It reads dataLakeDeepLinkMap, which keeps its deep-link values
        // for later events.
        dataLakeViewPDP(location, product, position)

        // Resetting here means the next legacy page view starts with only default UTM values.
        deepLinkPropertiesMap = mutableMapOf<String, Any>()

        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        addProductRedshiftLocation(location ?: ProductLocations.UNKNOWN, targetMap)
        addRedshiftGeneralProductInfo(product, targetMap)
        position?.let {
            addPosition(position, targetMap)
        }
        addImageCount(product.photos.size, targetMap)
        addVideoCount(product.videoCount, targetMap)
        addVariantCount(product.inventory.size, targetMap)

        targetMap["event name"] = "view_product".replace("_", " ")
        // The only Redshift event here that passes through
        // AnalyticsUtil.replaceUnderscoreWithSpace before sending. The cast assumes the result is
        // a HashMap.
        val prettyprintTargetMap = AnalyticsUtil.replaceUnderscoreWithSpace(targetMap as MutableMap<String, Any?>) as HashMap<String, Any>

        sendRedShiftAnalyticsData(prettyprintTargetMap, "view_product")
    }

    private fun dataLakeViewPDP(location: ProductLocations?, product: CSProduct, position: Int? = null) {

        val defaults = AnalyticsUtil.getDataLakePropertiesMap(context, dataStorage)
        defaults["element_action"] = "pageview_view_pdp"
        defaults["element_category"] = "pageview"
        // The raw product id gives "<shop>_<id>", unlike the "pr-" form in the legacy and Redshift
        // events.
        defaults["element_primary_id"] = computeElementPrimaryId("${product.productID}")

        if (dataLakeDeepLinkMap.containsKey("entry_url")) {
            defaults["entry_url"] = dataLakeDeepLinkMap["entry_url"]!!
        } else {
            defaults["entry_url"] = "mobile/${location?.location ?: ProductLocations.UNKNOWN.location}"
        }

        defaults.putAll(extractDeeplinkUtmParams())

        val trackEvent = AnalyticsUtil.getDataLakeEventContextMap(context)
        // The context location has its spaces turned into underscores.
        trackEvent["location"] = location?.location?.replace(" ", "_") ?: ProductLocations.UNKNOWN
        trackEvent["product_id"] = product.productID
        trackEvent["product_name"] = product.productName
        // price is the product's minimum price, and max_price is its maximum price.
        trackEvent["price"] = product.minPrice
        trackEvent["max_price"] = product.maxPrice
        position?.let {
            trackEvent["position"] = it
        }
        trackEvent["image_count"] = product.photos.size
        trackEvent["video_count"] = product.videoCount
        trackEvent["variant_count"] = product.inventory.size

        trackEvent.putAll(extractDeeplinkQueryParams())
        defaults["event_context"] = TreeMap(trackEvent)

        dataLakeViewPDP(defaults as HashMap<String, Any>)
    }

    /**
     * Pairs the session id from storage with the default context map.
     */
    private fun getProperties(): CSDataLakeBody {
        val defaultContextMap = AnalyticsUtil.getDefaultContextMap(dataStorage, context)
        return CSDataLakeBody(
            sessionId = AnalyticsUtil.getSessionId(dataStorage),
            context = defaultContextMap
        )
    }

    private fun startSession(sessionId: String) {
        val targetMap = AnalyticsUtil.getRedshiftMap(dataStorage, context) as HashMap<String, Any>
        targetMap["time"] = System.currentTimeMillis()
        // The session key is set before sending, so sendRedShiftAnalyticsData skips
        // checkSessionStatus. Without it, this call made from inside checkSessionStatus, before
        // lastEventTime is updated, would find the session still expired and start another session
        // again.
        targetMap["session_id".replace("_", " ")] = sessionId

        targetMap["event name"] = "start_session".replace("_", " ")

        sendRedShiftAnalyticsData(targetMap, "start_session")
    }

    // A new session starts after 30 minutes without events.
    private fun checkSessionStatus(): UUID {
        // Evaluated from init, before each event is sent and before a deep link is captured. A
        // stored time of 0 maps to the epoch, so the first run always takes this branch and opens a
        // new session.
        if (Instant.now().isAfter(lastEventTime.plusSeconds(1800L))) {
            // Example: with the last event at 1000 s, a check at 2800 s is not after the deadline
            // and keeps the session, while one at 2801 s starts a new one. The new id is saved
            // before start_session goes out, and both deep-link maps are then cleared.
            sessionId = UUID.randomUUID()
            saveCurrentSessionInfo()
            startSession(sessionId.toString())
            deepLinkPropertiesMap = mutableMapOf<String, Any>()
            dataLakeDeepLinkMap = mutableMapOf<String, Any>()
        }
        // Runs whether or not a new session was opened. The next event or construction within 1800
        // seconds therefore keeps the current id.
        logEventTime()
        return sessionId
    }

    private fun logEventTime() {
        // Memory and storage are updated together. Storing epochSecond drops the sub-second part,
        // which init restores with ofEpochSecond.
        lastEventTime = Instant.now()
        dataStorage.setLong("dataLakeSessionTime", lastEventTime.epochSecond)
    }

    private fun saveCurrentSessionInfo() {
        // Writes the id that init reads back under the same key on the next construction.
        dataStorage.setString("dataLakeSessionId", sessionId.toString())
    }

    private fun convertSourceToCheckoutLocation(transitionSource: CSTransitionSource?): CheckoutLocations {
        // Null and any source not listed fall to UNKNOWN. CAROUSEL shares REPLAY with LIVE_REPLAY,
        // and HOME counts as the app cart.
        return when (transitionSource) {
            CSTransitionSource.LIVE_SALE -> CheckoutLocations.LIVE
            CSTransitionSource.LIVE_REPLAY -> CheckoutLocations.REPLAY
            CSTransitionSource.PRODUCT -> CheckoutLocations.PRODUCT_DETAIL
            CSTransitionSource.INSTAGRAM_STORY -> CheckoutLocations.INSTAGRAM_STORIES
            CSTransitionSource.CMS_PAGE -> CheckoutLocations.CMS_PAGE
            CSTransitionSource.HOME -> CheckoutLocations.APP_CART
            CSTransitionSource.POP_CLIPS -> CheckoutLocations.POP_CLIPS
            CSTransitionSource.CAROUSEL -> CheckoutLocations.REPLAY
            else -> CheckoutLocations.UNKNOWN
        }
    }

    private fun convertSourceToLiveLocation(transitionSource: CSTransitionSource?): LiveLocation {
        // Only these five sources have their own live location. Everything else, including null,
        // is UNKNOWN.
        return when (transitionSource) {
            CSTransitionSource.CMS_PAGE -> LiveLocation.CMS_PAGE
            CSTransitionSource.CAROUSEL -> LiveLocation.CAROUSEL
            CSTransitionSource.PUSH -> LiveLocation.PUSH
            CSTransitionSource.APP_LINK -> LiveLocation.DEEP_LINK
            CSTransitionSource.BANNER -> LiveLocation.BANNER
            else -> LiveLocation.UNKNOWN
        }
    }

    private fun convertSourceToCollectionLocation(transitionSource: CSTransitionSource?): CollectionLocations {
        // Only these five sources have their own collection location. Everything else, including
        // null, is UNKNOWN.
        return when (transitionSource) {
            CSTransitionSource.CMS_PAGE -> CollectionLocations.CMS_PAGE
            CSTransitionSource.PUSH -> CollectionLocations.PUSH
            CSTransitionSource.APP_LINK -> CollectionLocations.DEEP_LINK
            CSTransitionSource.COLLECTION -> CollectionLocations.COLLECTION
            CSTransitionSource.SHOP -> CollectionLocations.SHOP
            else -> CollectionLocations.UNKNOWN
        }
    }

    private fun convertSourceToAppOpenLocation(transitionSource: CSTransitionSource?): AppOpenLocation {
        return when (transitionSource) {
            CSTransitionSource.PUSH -> AppOpenLocation.PUSH
            CSTransitionSource.APP_LINK -> AppOpenLocation.DEEPLINK
            else -> AppOpenLocation.ORGANIC
        }
    }

    /**
     * Matches exact, case-sensitive labels, so "search" or null give UNKNOWN, while "Search" maps
     * to SHOP_SCREEN.
     */
    fun convertStringToLocationValue(location: String?): LocationValues {
        return when (location) {
            "Legacy" -> LocationValues.LEGACY
            "Search" -> LocationValues.SHOP_SCREEN
            "Favorites" -> LocationValues.FAVORITES
            "Waitlist" -> LocationValues.WAITLIST
            "Account" -> LocationValues.ACCOUNT
            "pop clips" -> LocationValues.POPCLIPS
            "Product" -> LocationValues.PRODUCT_DETAIL
            "Checkout" -> LocationValues.CHECKOUT
            else -> LocationValues.UNKNOWN
        }
    }

    /**
     * Exact-string match: "webview" maps to CMS_PAGE, "Checkout" to CART, and anything unlisted or
     * null to UNKNOWN.
     */
    fun convertSourceToProductLocation(location: String?): ProductLocations {
        return when (location) {
            "Replay" -> ProductLocations.REPLAY
            "free_gift" -> ProductLocations.FREE_GIFT
            "Stories" -> ProductLocations.INSTAGRAM_STORY
            "Deep Link" -> ProductLocations.DEEP_LINK
            "Feed" -> ProductLocations.FEED
            "Live" -> ProductLocations.LIVE
            "Push" -> ProductLocations.PUSH
            "Category" -> ProductLocations.CATEGORY
            "Favorites" -> ProductLocations.FAVORITES
            "Collection" -> ProductLocations.COLLECTION
            "Waitlist" -> ProductLocations.WAITLIST
            "Order History" -> ProductLocations.ORDER_HISTORY
            "webview" -> ProductLocations.CMS_PAGE
            "pop clips" -> ProductLocations.POP_CLIPS
            "Product" -> ProductLocations.PRODUCT_DETAIL
            "Checkout" -> ProductLocations.CART
            else -> ProductLocations.UNKNOWN
        }
    }

    private fun convertSourceToFilterLocation(transitionSource: CSTransitionSource?): FilterLocations {
        return when (transitionSource) {
            CSTransitionSource.COLLECTION -> FilterLocations.COLLECTION
            CSTransitionSource.FEED -> FilterLocations.FEED
            CSTransitionSource.CATEGORY -> FilterLocations.CATEGORY
            CSTransitionSource.SEARCH -> FilterLocations.SEARCH
            else -> FilterLocations.UNKNOWN
        }
    }

    private fun getPaymentMethodFromSource(paymentSource: String?): PaymentMethod {
        // Named wallet sources map directly, and "notSet" means none. Any other value, including
        // null, defers to the stored card processor.
        return when (paymentSource) {
            "KLARNA" -> PaymentMethod.KLARNA
            "PAYPAL" -> PaymentMethod.PAYPAL
            "SEZZLE" -> PaymentMethod.SEZZLE
            "notSet" -> PaymentMethod.NONE
            else -> getCardProcessorType()
        }
    }

    /**
     * Example: a DEFAULT_SOURCE of "PAYPAL" gives PAYPAL, while an unlisted source with
     * cardProcessorType "stripe" gives STRIPE. The value is read from storage on each call.
     */
    private fun getDefaultPaymentMethod(): PaymentMethod {
        val paymentSource = dataStorage.getString("DEFAULT_SOURCE")
        return getPaymentMethodFromSource(paymentSource)
    }

    private fun getCardProcessorType(): PaymentMethod {
        // A missing key reads as "notSet" and gives NONE. Matching is case-sensitive, so "Stripe"
        // also gives NONE.
        val cardProcessor = dataStorage.getString("cardProcessorType", "notSet")
        return when (cardProcessor) {
            "square" -> PaymentMethod.SQUARE
            "stripe" -> PaymentMethod.STRIPE
            else -> PaymentMethod.NONE
        }
    }

    /**
     * The legacy-context variant. It differs from the Redshift variant only in using addName
     * instead of addRedshiftName, and it adds the thumbnail only when present.
     */
    private fun addGeneralProductInfo(product: CSProduct, hashMap: HashMap<String, Any>) {
        addProductId(toProductIdString(product.productID), hashMap)
        addName(product.productName, hashMap)
        addPrice(product.minPrice, hashMap)
        addMaxPrice(product.maxPrice, hashMap)
        product.thumbnail?.let {thumbnail ->
            addImageUrl(thumbnail, hashMap)
        }
    }

    private fun addRedshiftGeneralProductInfo(product: CSProduct, hashMap: HashMap<String, Any>) {
        addProductId(toProductIdString(product.productID), hashMap)
        addRedshiftName(product.productName, hashMap)
        addPrice(product.minPrice, hashMap)
        addMaxPrice(product.maxPrice, hashMap)
        product.thumbnail?.let {thumbnail ->
            addImageUrl(thumbnail, hashMap)
        }
    }

    /**
     * These helpers share one format: prefix, shop name and id joined by hyphens. For example,
     * product 7 becomes "pr-<shop>-7".
     */
    private fun toUserIdString(id: Int) = "c-$shopName-$id"

    private fun toProductIdString(id: Int) = "pr-$shopName-$id"

    private fun toCartIdString(id: Int) = "crt-$shopName-$id"

    private fun toStreamIdString(id: Int) = "str-$shopName-$id"

    private fun toOrderIdString(id: Int) = "ord-$shopName-$id"

    private fun toPopClipIdString(id: String) = "pop-$shopName-$id"

    fun sendLegacyDataLakeAnalyticsData(hashMap: HashMap<String, Any>) {
        // The session check comes first, so a session that has just expired is replaced before
        // session_id is read. The underscore key always overwrites any value the caller set.
        checkSessionStatus()
        hashMap.put("session_id", AnalyticsUtil.getSessionId(dataStorage))
        // The base URL is read inside the coroutine, and a null dataLakeBaseUrl sends nothing. The
        // TreeMap copy is made when the coroutine runs, so callers must not change the map after
        // this call.
        mCoroutineScope.launch {
            settingsManager.getAppConfig().dataLakeBaseUrl?.let {
                serviceManager.makeRequest(
                    true,
                    service.sendDataLakeEvent("$it/ingest/attribution", TreeMap(hashMap)),
                    SendLegacyDataLakeAnalyticsDataCallback()
                )
            }
        }
    }

    fun sendDataLakeAnalyticsData(hashMap: HashMap<String, Any>) {
        // Unlike the legacy sender, it adds no session id and posts to /ingest/analytics. The
        // session check still refreshes the idle timer before sending.
        checkSessionStatus()
        mCoroutineScope.launch {
            settingsManager.getAppConfig().dataLakeBaseUrl?.let {
                serviceManager.makeRequest(
                    true,
                    service.sendDataLakeEvent("$it/ingest/analytics", TreeMap(hashMap)),
                    SendDataLakeAnalyticsDataCallback()
                )
            }
        }
    }

    private fun sendRedShiftAnalyticsData(hashMap: HashMap<String, Any>, path: String) {
        // A session id already in the map, such as the one start_session sets, is left alone. Only
        // missing ones are filled from storage, once the session has been checked.
        if (!hashMap.containsKey("session_id".replace("_", " "))) {
            checkSessionStatus()
            hashMap["session_id".replace("_", " ")] = AnalyticsUtil.getSessionId(dataStorage)
        }

        // Posts to "<redShiftBaseUrl>/mobile-analytics?eventType=<path>". A null base URL sends
        // nothing, and the callback leaves both success and error unhandled.
        mCoroutineScope.launch {
            settingsManager.getAppConfig().redShiftBaseUrl?.let {
                serviceManager.makeRequest(
                    true,
                    service.sendRedShiftEvent("$it/mobile-analytics?eventType=$path", TreeMap(hashMap)),
                    object : CSCallback<CSDataLakeResponse> {
                        override fun onSuccess(response: CSDataLakeResponse?) {}
                        override fun onError(error: Throwable?) {}
                    }
                )
            }
        }
    }

    private fun convertMonetaryValueToPennies(inputValue: Double?): Int {
        return inputValue?.let {
            // Rounds to the nearest cent instead of truncating. 19.99 * 100 is 1998.9999999999998
            // as a double, which rounds to 1999 and not 1998. A null input gives 0.
            Math.round(inputValue * 100).toInt()
        } ?: 0
    }

    /**
     * For "501" this returns "<shop>_501". An empty string returns the shop name alone, but a
     * string of spaces passes the check unchanged.
     */
    private fun computeElementPrimaryId(id: String): String = if (id.isNotEmpty()) "${context.getString(R.string.shop_api_name)}_$id" else context.getString(R.string.shop_api_name)

    private fun extractDeeplinkUtmParams(): HashMap<String, Any> {
        // Keys such as "utm_source" or "UTM_Medium" are taken. mutableMapOf returns a
        // LinkedHashMap, a HashMap subclass, so the cast on return succeeds.
        val utmDeeplinkParams = mutableMapOf<String, Any>()
        dataLakeDeepLinkMap.forEach {
            if (it.key.startsWith("UTM", ignoreCase = true))
                utmDeeplinkParams += it.key to it.value
        }
        return utmDeeplinkParams as HashMap<String, Any>
    }

    private fun extractDeeplinkQueryParams(): HashMap<String, Any> {
        // Returns every key the UTM filter skips except entry_url. For deep-link keys entry_url,
        // utm_source and ref, only ref is returned.
        val deeplinkQueryParams = mutableMapOf<String, Any>()
        dataLakeDeepLinkMap.forEach {
            if (!it.key.startsWith("UTM", ignoreCase = true) && it.key != "entry_url")
                deeplinkQueryParams += it.key to it.value
        }
        return deeplinkQueryParams as HashMap<String, Any>
    }
}
