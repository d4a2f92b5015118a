// Part of the shop stand-in (see ShopServer.kt): the shop's state, started from catalog.json and
// kept in memory; totals are computed from the cart's lines.
package shop

import com.google.gson.JsonObject
import kotlin.math.min
import kotlin.math.roundToLong

class ShopState(catalog: JsonObject) {

    data class Line(val id: Int, val productId: Int, val variantId: Int, val quantity: Int, val price: Double, val experience: String?)

    data class Profile(var firstName: String?, var lastName: String?, var email: String?, var phoneNumber: String?)

    data class Totals(val subtotal: Double, val discount: Double, val shipping: Double, val fees: Double, val tax: Double,
                      val total: Double, val credit: Double, val finalAmount: Double)

    /** The catalog's products, each with its sharing data made from its own name and slug. */
    val products: List<JsonObject> = catalog.getAsJsonArray("products").deepCopy().map { it.asJsonObject }.onEach { product ->
        val name = product.str("product_name")
        product.add("sharing", JsonObject().apply {
            addProperty("share_message", "Look at this $name!")
            addProperty("share_url", catalog.str("share_base_url") + product.str("slug"))
            addProperty("display", "Share $name")
        })
    }
    val popClips: List<JsonObject> = catalog.getAsJsonArray("pop_clips").map { it.asJsonObject }
    val favorites = mutableSetOf<Int>()
    val customer: JsonObject = catalog.getAsJsonObject("customer")
    private val coupons = catalog.getAsJsonArray("coupons").map { it.asJsonObject }
    private val fees = catalog.getAsJsonArray("protection_fees").map { it.asJsonObject }
    val secondaryOffer: JsonObject = catalog.getAsJsonObject("secondary_offer")
    val giftWithPurchase: JsonObject = catalog.getAsJsonObject("gift_with_purchase")
    private val shippingPerShipment = catalog["shipping_per_shipment"].asDouble
    private val taxRate = catalog["tax_rate"].asDouble

    /** A test's own call sets this: until then every payment is declined. */
    var approvePayments = false
    /** A test's own call clears this: Klarna then answers a payment intent without its ids. */
    var klarnaGivesIds = true
    var localPickup = false
    /** A test's own call sets this: until then the shop answers a waitlist pre-authorization as not authorized. */
    var approvePreAuthorization = false
    val addresses = customer.getAsJsonArray("addresses").map { it.asJsonObject }.toMutableList()
    val customerProfile = Profile(customer.str("first_name"), customer.str("last_name"), customer.str("email"), customer.str("phone_number"))
    val guestProfile = Profile(null, null, null, null)
    var storeCredit = customer["store_credit"].asDouble
    var creditApplied = false
    var coupon: JsonObject? = null
    val selectedFees = mutableSetOf<String>()
    val lines = mutableListOf<Line>()
    /** Payment references this shop handed out (Klarna intents, Sezzle links). */
    val references = mutableSetOf<String>()
    /** Waitlist entries: id to variant id. */
    val waitlist = mutableMapOf<Int, Int>()
    /** The customer's orders as the order-details screen reads them: the catalog's, then those checkouts made. */
    val orders = customer.getAsJsonArray("orders").map { gson.fromJson<Map<String, Any?>>(it, Map::class.java) }.toMutableList()
    private var lastId = 1000

    init {
        catalog.getAsJsonArray("cart").map { it.asJsonObject }.forEach { add(it["variant_id"].asInt, it["quantity"].asInt, null) }
    }

    fun nextId() = ++lastId

    fun isCustomer(token: String?) = token == customer.str("jwt")

    fun profile(token: String?) = if (isCustomer(token)) customerProfile else guestProfile

    fun product(id: Int) = products.firstOrNull { it["product_id"].asInt == id }

    /** The product and variant of a variant id. */
    fun variant(id: Int): Pair<JsonObject, JsonObject>? = products.firstNotNullOfOrNull { product ->
        product.getAsJsonArray("inventory").map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }?.let { product to it }
    }

    /** Adds a line at the variant's price; a free gift costs nothing and a secondary offer has its discount. */
    fun add(variantId: Int, quantity: Int, experience: String?): Line? {
        val (product, variant) = variant(variantId) ?: return null
        val price = when (experience) {
            "free_gift" -> 0.0
            "secondary_offer" -> money(variant["price"].asDouble * (100 - secondaryOffer["percent_off"].asDouble) / 100)
            else -> variant["price"].asDouble
        }
        return Line(nextId(), product["product_id"].asInt, variantId, quantity, price, experience).also { lines += it }
    }

    /** Lines grouped into shipments by where their product ships from. */
    fun shipments(): Map<String, List<Line>> = lines.groupBy { product(it.productId)!!.str("ships_from")!! }

    fun feeList() = fees.map { fee -> fee.deepCopy().apply { addProperty("is_selected", fee.str("id") in selectedFees) } }

    fun totals(token: String?): Totals {
        val subtotal = money(lines.sumOf { it.price * it.quantity })
        val discount = coupon?.let { c ->
            money(c["percent"]?.let { subtotal * it.asDouble / 100 } ?: min(c["amount"].asDouble, subtotal))
        } ?: 0.0
        val shipping = if (localPickup) 0.0 else shippingPerShipment * shipments().size
        val feeTotal = money(fees.filter { it.str("id") in selectedFees }.sumOf { it["price"].asDouble })
        val tax = money((subtotal - discount) * taxRate)
        val total = money(subtotal - discount + shipping + feeTotal + tax)
        val credit = if (creditApplied && isCustomer(token)) money(min(storeCredit, total)) else 0.0
        return Totals(subtotal, discount, shipping, feeTotal, tax, total, credit, money(total - credit))
    }

    fun findCoupon(code: String) = coupons.firstOrNull { it.str("code").equals(code, ignoreCase = true) }

    companion object {
        private val gson = com.google.gson.Gson()

        fun money(value: Double) = (value * 100).roundToLong() / 100.0
    }
}

fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
