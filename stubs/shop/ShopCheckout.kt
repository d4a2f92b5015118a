// Part of the shop stand-in (see ShopServer.kt): profile, bag and checkout endpoints. Payments are
// billing, which is not rebuilt: each answers declined (success=false) unless a test's own call set
// shop.approvePayments; an approved payment turns the cart into an order and empties it.
package shop

import shop.ShopState.Companion.money
import kotlin.math.abs

private fun status(successful: Boolean, message: String? = null, extra: Map<String, Any?> = emptyMap()) =
    mapOf("is_successful" to successful, "message" to message) + extra

internal fun ShopServer.checkoutRoutes() {
    route("GET", "/api/profile") { r, _ -> shop.profile(r.token).let { mapOf("first_name" to it.firstName, "last_name" to it.lastName, "email" to it.email, "phone_number" to it.phoneNumber) } }
    route("PUT", "/api/profile") { r, _ ->
        shop.profile(r.token).apply { firstName = r.string("first_name"); lastName = r.string("last_name"); email = r.string("email"); phoneNumber = r.string("phone_number") }
        status(true)
    }
    route("POST", "/api/profile/email-exists") { r, _ -> status(true, extra = mapOf("email_exist" to r.string("email").equals(shop.customerProfile.email, true))) }
    route("POST", "/api/sign-in") { r, _ -> mapOf("jwt" to shop.customer.str("jwt").takeIf { r.string("email").equals(shop.customerProfile.email, true) }) }
    route("DELETE", "/api/guest-token") { _, _ -> mapOf("jwt" to "guest-${shop.nextId()}") }
    route("GET", "/api/orders") { r, _ -> if (shop.isCustomer(r.token)) shop.orders else emptyList() }
    route("GET", "/api/balance") { r, _ -> mapOf("balance" to if (shop.isCustomer(r.token)) shop.storeCredit else 0.0) }
    route("GET", "/api/cart") { r, _ -> cart(r.token) }
    route("GET", "/api/cart/count") { _, _ -> mapOf("count" to shop.lines.sumOf { it.quantity }) }
    route("POST", "/api/favorites") { r, _ -> status(shop.isCustomer(r.token) && shop.favorites.add(r.int("product_id"))) }
    route("DELETE", "/api/favorites/(\\d+)") { r, m -> status(shop.isCustomer(r.token) && shop.favorites.remove(m.groupValues[1].toInt())) }
    route("POST", "/api/cart/items") { r, _ ->
        val variant = shop.variant(r.int("variant_id"))?.second
        @Suppress("UNCHECKED_CAST")
        val experience = (r.body["attribution_experience"] as? Map<String, Any?>)?.get("type") as String?
        when {
            variant == null -> ShopServer.Failure(404, "No such item")
            variant["quantity"].asInt <= 0 -> status(true, "Added to Waitlist", mapOf("waitlist_id" to shop.nextId().also { shop.waitlist[it] = variant["id"].asInt }))
            else -> status(true, "Added to Cart", mapOf("cart_id" to shop.add(variant["id"].asInt, 1, experience)!!.id))
        }
    }
    route("DELETE", "/api/cart/items/(\\d+)") { _, m -> status(shop.lines.removeIf { it.id == m.groupValues[1].toInt() }) }
    route("POST", "/api/cart/coupon") { r, _ ->
        shop.findCoupon(r.string("code")!!)?.let { shop.coupon = it; status(true, "Coupon applied") }
            ?: status(false, "${r.string("code")} is not a valid coupon code")
    }
    route("DELETE", "/api/cart/coupon") { _, _ -> status((shop.coupon != null).also { shop.coupon = null }) }
    route("POST", "/api/cart/balance") { r, _ -> status(shop.isCustomer(r.token) && shop.storeCredit > 0).also { shop.creditApplied = it["is_successful"] == true } }
    route("DELETE", "/api/cart/balance") { _, _ -> shop.creditApplied = false; status(true) }
    route("POST", "/api/cart/purchase-protection") { r, _ -> toggleFee(r.string("seel_id")!!, r.string("is_enabled").toBoolean()); cart(r.token) }
    route("POST", "/api/cart/return-coverage") { r, _ -> toggleFee(r.string("return_id")!!, r.string("is_enabled").toBoolean()); cart(r.token) }
    route("GET", "/api/cart/secondary-offers") { _, _ ->
        val offer = shop.secondaryOffer
        if (shop.lines.any { it.experience == "secondary_offer" }) emptyMap<String, Any>()
        else mapOf("offer_details" to mapOf("id" to offer["id"].asInt, "title" to offer.str("title")), "product_details" to shop.product(offer["product_id"].asInt))
    }
    route("GET", "/api/cards/(stripe|square)") { r, _ -> if (shop.isCustomer(r.token)) shop.customer.getAsJsonArray("cards") else emptyList<Any>() }
    route("POST", "/api/checkout/(stripe|square)") { r, _ ->
        val cardKnown = shop.isCustomer(r.token) && shop.customer.getAsJsonArray("cards").any { it.asJsonObject.str("card_id") == r.string("card_id") }
        // A secondary offer's item joins the order after the amount was read: the charge covers the cart as it stands.
        pay(r.token, cardKnown && (r.string("secondary_offer_id") != null || paysTheCart(r)))
    }
    route("POST", "/api/checkout/klarna/intent") { r, _ ->
        val id = (if (r.double("amount") < 0.01) "nonce-amount-0" else "pi_${shop.nextId()}").also { shop.references += it }
        mapOf("is_successful" to true, "client_token" to "klarna-session-$id".takeIf { shop.klarnaGivesIds }, "payment_intent_id" to id.takeIf { shop.klarnaGivesIds })
    }
    route("POST", "/api/checkout/klarna") { r, _ -> pay(r.token, r.string("id_key") in shop.references && paysTheCart(r)) }
    route("GET", "/api/checkout/paypal/token") { _, _ -> mapOf("token" to "paypal-client-${shop.nextId()}") }
    route("POST", "/api/checkout/paypal") { r, _ -> pay(r.token, r.string("nonce").orEmpty().isNotBlank() && paysTheCart(r)) }
    route("POST", "/api/checkout/sezzle/link") { _, _ ->
        val reference = "sz_${shop.nextId()}".also { shop.references += it }
        if (shop.approvePayments) mapOf("is_successful" to true, "approval_url" to "http://localhost:$port/sezzle/approve/$reference", "reference" to reference)
        else mapOf("is_successful" to false)
    }
    route("POST", "/api/checkout/sezzle") { r, _ -> pay(r.token, r.string("reference") in shop.references) }
}

private fun ShopServer.toggleFee(id: String, enabled: Boolean) {
    if (enabled) shop.selectedFees += id else shop.selectedFees -= id
}

/** The amount asked for is the cart's amount due (a zero-amount nonce aside). */
private fun ShopServer.paysTheCart(r: ShopServer.Request) =
    r.string("amount") == null || abs(r.double("amount") - shop.totals(r.token).finalAmount) < 0.005

private fun ShopServer.cartProduct(line: ShopState.Line): Map<String, Any?> {
    val (product, variant) = shop.variant(line.variantId)!!
    return mapOf(
        "cart_id" to line.id, "product_id" to line.productId, "product_name" to product.str("product_name"),
        "variant_map" to listOfNotNull(variant.str("color")?.let { "color" to it }, variant.str("size")?.let { "size" to it }).toMap(),
        "price" to line.price, "thumbnail" to product.str("thumbnail")
    )
}

internal fun ShopServer.cart(token: String?): Map<String, Any?> {
    val totals = shop.totals(token)
    val profile = shop.profile(token)
    val contact = profile.email?.let { listOfNotNull(profile.firstName, profile.lastName, it).joinToString(" ") } ?: ""
    val gift = shop.giftWithPurchase.takeUnless { shop.lines.any { it.experience == "free_gift" } }
    return mapOf(
        "shipments" to shop.shipments().map { (place, lines) -> mapOf("shipment_id" to place, "cart_products" to lines.map { cartProduct(it) }) },
        "email" to (profile.email ?: ""),
        "is_local_pickup_selected" to shop.localPickup,
        "customer" to mapOf("contact_information" to mapOf("display_text" to contact), "addresses" to shop.addresses),
        "address" to shop.addresses.firstOrNull(),
        "coupon" to shop.coupon?.let { mapOf("name" to it.str("code"), "discount" to totals.discount) },
        "subtotal" to mapOf("amount" to totals.subtotal), "shipping_total" to mapOf("amount" to totals.shipping),
        "tax" to mapOf("amount" to totals.tax), "total" to mapOf("amount" to totals.total),
        "deduced_balance" to totals.credit, "final_amount" to totals.finalAmount,
        "purchase_protection_fees" to shop.feeList(),
        "gift_with_purchase" to gift
    )
}

/** The checkout's answer: approved, an order made from the cart, which is emptied; else declined. */
private fun ShopServer.pay(token: String?, valid: Boolean): Map<String, Any?> {
    val totals = shop.totals(token)
    val approved = valid && shop.approvePayments && shop.lines.isNotEmpty()
    val order = mapOf(
        "order_id" to if (approved) shop.nextId() else 0, "apply_balance" to totals.credit, "total" to totals.total,
        "subtotal" to totals.subtotal, "ship_charged" to totals.shipping, "tax_total" to totals.tax,
        "coupon_discount" to totals.discount, "coupon" to shop.coupon?.str("code"), "products" to shop.lines.map { cartProduct(it) }
    )
    if (approved) {
        shop.orders += orderDetail(order["order_id"] as Int, totals)
        shop.storeCredit = money(shop.storeCredit - totals.credit)
        shop.lines.clear(); shop.coupon = null; shop.creditApplied = false; shop.selectedFees.clear()
    }
    return mapOf("success" to approved, "order" to order)
}

private fun label(amount: Double) = "$%.2f".format(java.util.Locale.US, amount)

/** The order that an approved checkout makes, as the order-details screen reads it. */
private fun ShopServer.orderDetail(id: Int, totals: ShopState.Totals): Map<String, Any?> {
    val fees = shop.feeList().filter { it["is_selected"].asBoolean }.map { fee ->
        mapOf("type" to fee.str("type"), "label" to fee.str("label"), "price_label" to fee.str("price_label"),
            "description" to fee.str("description"), "resolution_url_label" to fee.str("resolution_url_label"),
            "resolution_url" to "${fee.str("resolution_url")}/$id", "hide_provider_badge" to fee["hide_provider_badge"].asBoolean)
    }
    fun line(label: String, value: Double, type: String? = null, hideBadge: Boolean? = null) =
        mapOf("label" to label, "value" to value, "formatted" to label(value), "type" to type, "hideProviderBadge" to hideBadge)
    val lineItems = listOf(line("Subtotal", totals.subtotal)) +
        listOfNotNull(line("Discount", -totals.discount).takeIf { totals.discount > 0 }, line("Store credit", -totals.credit).takeIf { totals.credit > 0 }) +
        listOf(line("Shipping", totals.shipping), line("Tax", totals.tax)) +
        shop.feeList().filter { it["is_selected"].asBoolean }.map { line(it.str("label")!!, it["price"].asDouble, it.str("type"), it["hide_provider_badge"].asBoolean) } +
        line("Total", totals.total)
    val shipments = shop.shipments()
    val products = { lines: List<ShopState.Line> ->
        lines.map { line ->
            val (product, variant) = shop.variant(line.variantId)!!
            mapOf("price" to line.price, "price_label" to label(line.price), "product_id" to line.productId, "product_name" to product.str("product_name"),
                "size" to variant.str("size"), "color" to variant.str("color"), "thumbnail" to product.str("thumbnail"))
        }
    }
    return mapOf(
        "id" to id, "status" to "Processing", "date" to java.time.Instant.now().toString(),
        "returns_portal_info" to mapOf("label" to "Start a return", "url" to "http://localhost:$port/returns/$id"),
        "order_detail_purchase_protection_fees" to fees, "line_items" to lineItems,
        "pickup" to if (!shop.localPickup) emptyList() else shipments.keys.map { place ->
            mapOf("location_name" to "$place store", "address" to "Pick up at the $place counter", "status" to "Preparing", "ready_date" to "tomorrow")
        },
        "delivery" to if (shop.localPickup) null else mapOf(
            "address" to shop.addresses.firstOrNull(), "purchase_protection_fees" to fees,
            "shipments" to shipments.values.map { lines ->
                val shipmentId = shop.nextId()
                mapOf("id" to shipmentId, "status" to "Processing", "tracking_url" to "http://localhost:$port/track/$shipmentId", "note" to null, "products" to products(lines))
            })
    )
}
