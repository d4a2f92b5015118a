/*
 * Builds analytics event payloads: a caller makes one HashMap and passes it through whichever
 * helpers the event needs, each writing a single key. Several helpers share a key, among them
 * location, products, duration, action and product_id, so on one map only the last call's value
 * remains. Enum helpers store a lower-cased name or the enum's location text, and the data-lake
 * variants swap spaces for underscores.
 */
package com.solrito.commentsoldkit.modules.events

import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.utils.Destination

// Each helper puts one field of an analytics event under its snake_case key.

fun addSuccess(success: Boolean, map: HashMap<String, Any>) { map["success"] = success }

fun addName(name: String, map: HashMap<String, Any>) { map["name"] = name }

fun addRedshiftName(name: String, map: HashMap<String, Any>) { map["product_name"] = name }

fun addProductId(id: String, map: HashMap<String, Any>) { map["product_id"] = id }

fun addRedshiftProductId(id: String, map: HashMap<String, Any>) { map["product_id"] = id }

/**
 * The variant map is stored as the value itself, so the payload nests a map rather than a
 * flattened string.
 */
fun addVariant(variant: Map<String, String>, map: HashMap<String, Any>) { map["variant"] = variant }

fun addPrice(price: Double, map: HashMap<String, Any>) { map["price"] = price }

fun addMaxPrice(price: Double, map: HashMap<String, Any>) { map["max_price"] = price }

fun addImageUrl(url: String, map: HashMap<String, Any>) { map["image_url"] = url }

fun addQuantity(quantity: Int, map: HashMap<String, Any>) { map["quantity"] = quantity }

fun addCartId(id: String, map: HashMap<String, Any>) { map["cart_id"] = id }

fun addOrderId(id: String, map: HashMap<String, Any>) { map["order_id"] = id }

fun addStreamId(id: String, map: HashMap<String, Any>) { map["stream_id"] = id }

fun addStreamStatusLive(map: HashMap<String, Any>) { map["stream_status"] = "live" }

fun addStreamStatusReplay(map: HashMap<String, Any>) { map["stream_status"] = "replay" }

/**
 * LiveLocation.DEEP_LINK becomes "deep_link": the enum name lower-cased, with underscores kept.
 */
fun addLiveLocation(location: LiveLocation, map: HashMap<String, Any>) { map["location"] = location.name.lowercase() }

fun addCheckoutLocation(location: CheckoutLocations, map: HashMap<String, Any>, replayId: Int?) {
    map["location"] = location.location
    // replay_id is written only for a non-null id; a null leaves any replay_id already in the map
    // untouched.
    replayId?.let { map["replay_id"] = it }
}

fun addDataLakeCheckoutLocation(location: CheckoutLocations, map: HashMap<String, Any>) {
    // APP_CART gives "app cart" through location, then "app_cart" here, putting the underscores
    // back.
    map["location"] = location.location.replace(" ", "_")
}

/**
 * Stores the PaymentMethod constant itself rather than a string, unlike the other enum helpers.
 */
fun addPaymentProcessor(method: PaymentMethod, map: HashMap<String, Any>) { map["payment_processor"] = method }

fun addHasGiftWithPurchase(hasGift: Boolean, map: HashMap<String, Any>) { map["has_gift_with_purchase"] = hasGift }

fun addFreeGiftAvailable(available: Boolean, map: HashMap<String, Any>) { map["free_gift_available"] = available }

fun addTotal(total: Double, map: HashMap<String, Any>) { map["total"] = total }

fun addRevenue(revenue: Double, map: HashMap<String, Any>) { map["revenue"] = revenue }

fun addShipping(shipping: Double, map: HashMap<String, Any>) { map["shipping"] = shipping }

fun addTax(tax: Double, map: HashMap<String, Any>) { map["tax"] = tax }

fun addDiscount(discount: Double, map: HashMap<String, Any>) { map["discount"] = discount }

fun addCouponName(coupon: String, map: HashMap<String, Any>) { map["coupon_name"] = coupon }

/**
 * All three product helpers write the same key with the same list of productID strings, so at most
 * one of them survives on a map.
 */
fun addProducts(products: List<CSOrder>, map: HashMap<String, Any>) { map["products"] = productIds(products) }

fun addCartSuccessProducts(products: List<CSOrder>, map: HashMap<String, Any>) { map["products"] = productIds(products) }

fun addCartFailureProducts(products: List<CSOrder>, map: HashMap<String, Any>) { map["products"] = productIds(products) }

/**
 * Each productID is turned to text with toString, so 42 becomes "42"; order and duplicates follow
 * the input, and an empty list gives an empty list.
 */
private fun productIds(products: List<CSOrder>) = products.map { it.productID.toString() }

fun addQuery(query: String, map: HashMap<String, Any>) { map["query"] = query }

fun addResultCount(count: Int, map: HashMap<String, Any>) { map["result_count"] = count }

fun addPosition(position: Int, map: HashMap<String, Any>) { map["position"] = position }

fun addRedshiftWatchDuration(duration: Int, map: HashMap<String, Any>) { map["watch_duration"] = duration }

fun addElapsedTimeStart(time: Int, map: HashMap<String, Any>) { map["elapsed_time_start"] = time }

fun addElapsedTimeEnd(time: Int, map: HashMap<String, Any>) { map["elapsed_time_end"] = time }

fun addAppOpenLocation(location: AppOpenLocation, map: HashMap<String, Any>) { map["location"] = location.name.lowercase() }

fun addDeeplinkUrl(url: String, map: HashMap<String, Any>) { map["deeplink_url"] = url }

fun addDeeplinkDestination(destination: Destination, map: HashMap<String, Any>) {
    map["deeplink_destination"] = destination.name.lowercase()
}

/**
 * The key is used verbatim, so a parameter named like a fixed key such as location overwrites it,
 * or is overwritten, depending on call order.
 */
fun addDeepLinkParam(key: String, value: String, map: HashMap<String, Any>) { map[key] = value }

/**
 * The four action helpers share the action key; only the last one called remains.
 */
fun addActionMute(map: HashMap<String, Any>) { map["action"] = "mute" }

fun addActionUnmute(map: HashMap<String, Any>) { map["action"] = "unmute" }

fun addActionExpand(map: HashMap<String, Any>) { map["action"] = "expand" }

fun addActionCollapse(map: HashMap<String, Any>) { map["action"] = "collapse" }

fun addLocation(location: LocationValues, map: HashMap<String, Any>) { map["location"] = location.location }

fun addDuration(duration: Float, map: HashMap<String, Any>) { map["duration"] = duration }

/**
 * The overloads differ only in the number type stored, so duration stays a Float or an Int as
 * passed.
 */
fun addDuration(duration: Int, map: HashMap<String, Any>) { map["duration"] = duration }

fun addPopClipId(id: String, map: HashMap<String, Any>) { map["pop_clip_id"] = id }

fun addPopClipProductIds(ids: List<String>, map: HashMap<String, Any>) { map["product_ids"] = ids }

fun addDataLakePopClipProductIds(ids: List<String>, map: HashMap<String, Any>) { map["products"] = ids }

fun addDataLakeLocation(location: LocationValues, map: HashMap<String, Any>) {
    map["location"] = location.location.replace(" ", "_")
}

/**
 * addProductLocation and addProductRedshiftLocation write identical values; ORDER_HISTORY gives
 * "order history", with its space.
 */
fun addProductLocation(location: ProductLocations, map: HashMap<String, Any>) { map["location"] = location.location }

fun addProductRedshiftLocation(location: ProductLocations, map: HashMap<String, Any>) { map["location"] = location.location }

fun addImageCount(count: Int, map: HashMap<String, Any>) { map["image_count"] = count }

fun addVideoCount(count: Int, map: HashMap<String, Any>) { map["video_count"] = count }

fun addVariantCount(count: Int, map: HashMap<String, Any>) { map["variant_count"] = count }
