/*
 * Gives each analytics event its own named entry point on DataLakeService. Every function is an
 * expression-bodied extension that hands the caller's map, unchanged, to one of two senders:
 * sendLegacyDataLakeAnalyticsData or sendDataLakeAnalyticsData. Nothing here adds keys, checks
 * contents or copies the map, so whatever identifies the event must already be in it. The only
 * difference between functions is which sender they call. Because these are extensions they
 * resolve statically, and a member of DataLakeService with the same name and parameter type would
 * be called instead of them.
 */
package com.solrito.commentsoldkit.modules.events

import java.util.HashMap

// Events routed to the legacy data lake logger
fun DataLakeService.clearFilter(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

/**
 * Bodies in this group are identical, so the function name only documents intent at the call site;
 * calling applyFilters with a clearFilter payload sends exactly the same data.
 */
fun DataLakeService.applyFilters(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.disableFilter(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.removeFromWaitList(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.saveContactInfo(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewContactInfo(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.updatePaymentProcessor(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

/**
 * The line wrapping here and below changes nothing; the body is the same single delegation as its
 * neighbours.
 */
fun DataLakeService.viewOrderConfirmationPage(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.removeGiftCardCoupon(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.clickForgotPassword(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.enterEmailLogin(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.saveOrderNotes(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewOrderNotes(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.applyGiftCardCoupon(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.clickGiftCardCoupon(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewPaymentInfo(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewShippingInfo(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(
    hashMap
)

/**
 * Each function's return type is inferred from its expression body, so it is whatever the legacy
 * sender returns and changes along with it.
 */
fun DataLakeService.startSession(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewFilters(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.seeMoreFilters(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewStories(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewMyFeed(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewNotificationsPrompt(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewNotificationsSystem(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.notificationPromptSelection(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.notificationSystemSelection(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

/**
 * Parameters are typed HashMap<String, Any>, so Kotlin callers cannot put null values in and must
 * pass a HashMap rather than any Map; a map built with mapOf has to be converted first.
 */
fun DataLakeService.viewPassword(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.continueAsGuest(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.clickThirdPartySignIn(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewLoginModal(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.startLive(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.enableFilter(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewCheckout(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewWebView(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.webViewAction(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewCategory(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewShopMenu(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewFavorites(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.commentLive(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewSecondaryOffer(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.addSecondaryOffer(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.createAccount(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.signIn(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewCMS(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewExternalLink(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

/**
 * No ordering is enforced between events such as appOpen and startSession; each call sends on its
 * own, regardless of earlier calls.
 */
fun DataLakeService.appOpen(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewCollection(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.search(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewSearch(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

/**
 * Checkout events in this group, such as placeOrder, use the legacy sender, while
 * checkoutAttemptSuccess and checkoutAttemptFailure further down use the newer one.
 */
fun DataLakeService.placeOrder(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.saveShippingInfo(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.addPaymentInfo(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.removeProduct(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.addToWaitList(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewProduct(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.addProduct(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.addFavorite(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.selectVariant(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewLive(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

/**
 * viewPopClip goes through the legacy logger, whereas viewDataLakePopClip below goes to the newer
 * sender; choosing between them chooses the destination.
 */
fun DataLakeService.viewPopClip(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

// Mostly routed to sendDataLakeAnalyticsData; a few below still use the legacy logger
fun DataLakeService.viewDataLakePopClip(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

/**
 * From here the usual sender is sendDataLakeAnalyticsData. Moving a function between the two
 * groups means editing its body, and its inferred return type then follows the new sender.
 */
fun DataLakeService.resizePopClip(hashMap: HashMap<String, Any>) = sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.checkoutAttemptSuccess(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.checkoutAttemptFailure(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.dataLakeOverViewCart(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.dataLakeOverViewSearchResult(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

/**
 * dataLakeViewMyFeed pairs with viewMyFeed above, as dataLakeViewCategory and
 * dataLakeViewCollection pair with viewCategory and viewCollection; each pair differs only in the
 * sender it calls.
 */
fun DataLakeService.dataLakeViewMyFeed(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

/**
 * mutePopClip is one of three legacy exceptions in this group, alongside closePopClip and
 * viewPopClipProducts.
 */
fun DataLakeService.mutePopClip(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.popClipViewPdp(hashMap: HashMap<String, Any>) = sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.closePopClipPreview(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.dataLakeViewCategory(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.dataLakeViewCollection(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.dataLakeViewPDP(hashMap: HashMap<String, Any>) = sendDataLakeAnalyticsData(hashMap)

fun DataLakeService.dataLakeClickPdpCTA(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

/**
 * Unlike closePopClipPreview above, closePopClip still uses the legacy sender.
 */
fun DataLakeService.closePopClip(hashMap: HashMap<String, Any>) = sendLegacyDataLakeAnalyticsData(hashMap)

fun DataLakeService.viewPopClipProducts(hashMap: HashMap<String, Any>) =
    sendLegacyDataLakeAnalyticsData(hashMap)

/**
 * Both Instagram stories functions use the newer sender, while viewStories above uses the legacy
 * one.
 */
fun DataLakeService.viewInstagramStoriesFeed(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)

/**
 * The map is passed through with no added click or CTA marker, so the caller's payload alone has
 * to tell this event apart from viewInstagramStoriesFeed.
 */
fun DataLakeService.viewInstagramStoriesClickPdpCTA(hashMap: HashMap<String, Any>) =
    sendDataLakeAnalyticsData(hashMap)
