/*
 * Checks what DataLakeService sends to the fake shop server: order and checkout events, deep-link
 * fields, failure details, session rotation and the string-to-location mappings. Most tests run
 * inside withDataLakeService and then wait for the recorded requests, which they read by event
 * name through redshift() or dataLake(). The session tests build their own service with
 * newService, so stored session values can be set before the service is created.
 */
package com.solrito.commentsoldkit.modules.events

import com.google.gson.Gson
import com.solrito.commentsoldkit.AppModule
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.app
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSCheckoutFailure
import com.solrito.commentsoldkit.entities.CSCheckoutOrder
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.giveDeviceId
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.shopServer
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.waitUntil
import com.solrito.commentsoldkit.withDataLakeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLakeServiceTest {

    /**
     * One bag line shared by the summaries and the failure. Its second field, 12, is what comes
     * back as the products entry.
     */
    private val line = CSOrder(7, 12, "Linen Shirt", mapOf("color" to "Red"), 39.99, null)

    /**
     * The amounts are in dollars: total 45.98, revenue 39.99, shipping 5.0, tax 3.2 and discount
     * 2.21. The events must report each of them in cents.
     */
    private fun summary(success: Boolean, orderId: Int) = CSCheckoutCompletedSummary(
        success, CSCheckoutOrder(orderId, 0.0, 45.98, 39.99, 5.0, 3.2, 2.21, "SAVE10", listOf(line))
    )

    @Before
    fun clearRecords() = shopServer.reset()

    /**
     * Events nest extra fields in an event_context map, and this cast lets the tests read those
     * fields by key.
     */
    @Suppress("UNCHECKED_CAST")
    private fun context(event: ShopEvent) = event.body["event_context"] as Map<String, Any?>

    @Test
    fun placeOrderSendsOrderPlacedAndTheSuccessEventInCents() = withDataLakeService { _, service ->
        service.placeOrder(summary(true, 501), 7, "ann@example.com")
        waitUntil("order events") {
            shopServer.redshift("order_placed").isNotEmpty() && shopServer.dataLake("checkout_attempt_success").isNotEmpty()
        }
        val placed = shopServer.redshift("order_placed").single().body
        assertEquals("ord-sampleshop-501", placed["order_id"])
        assertEquals("crt-sampleshop-7", placed["cart_id"])
        val success = shopServer.dataLake("checkout_attempt_success").single()
        assertEquals("/ingest/analytics", success.path)
        // 45.98 dollars reaches the server as 4598.0. Each context amount is the matching dollar
        // value times 100, for example tax 3.2 becomes 320.0.
        assertEquals(4598.0, success.body["event_order_total"])
        assertEquals(mapOf("total" to 4598.0, "revenue" to 3999.0, "shipping" to 500.0, "tax" to 320.0, "discount" to 221.0),
            context(success).filterKeys { it in setOf("total", "revenue", "shipping", "tax", "discount") })

        // A declined summary must still send order_placed but no success event. The sleep and the
        // extra wait give a wrongly sent success event time to arrive, so the count of one is
        // meaningful.
        service.placeOrder(summary(false, 502), 8, "ann@example.com")
        waitUntil("declined order_placed") { shopServer.redshift("order_placed").size == 2 }
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(1, shopServer.dataLake("checkout_attempt_success").size)
    }

    @Test
    fun capturedDeepLinkGoesTopLevelAndIntoEventContext() = withDataLakeService { _, service ->
        service.captureDeepLinkData(hashMapOf("entry_url" to "mobile/deeplink/search", "utm_source" to "newsletter", "ref" to "friend"))
        service.dataLakeOverViewSearchResult("boots")
        waitUntil("search result view") { shopServer.dataLake("pageview_overview_searchresult").isNotEmpty() }
        val event = shopServer.dataLake("pageview_overview_searchresult").single()
        assertEquals("mobile/deeplink/search", event.body["entry_url"])
        assertEquals("newsletter", event.body["utm_source"])
        assertEquals("boots", event.body["element_keyword"])
        assertEquals("friend", context(event)["ref"])
        // With no location given, the search result event reports home.
        assertEquals("home", context(event)["location"])
        assertTrue("utm_source" !in context(event) && "ref" !in event.body)
    }

    @Test
    fun failureEventFallsBackToTheStoredCardProcessor() = withDataLakeService { _, service ->
        val storage = DataStorage(app())
        val failure = CSCheckoutFailure(9, "SAVE10", listOf(line), 45.98, 39.99, 5.0, 3.2, 2.21, "declined")
        // With a card id stored as the default source, the payment method comes from the stored
        // processor type and is reported as STRIPE. The KLARNA source is reported as it is.
        storage.setString("DEFAULT_SOURCE", "card_42")
        storage.setString("cardProcessorType", "stripe")
        service.dataLakeCheckoutAttemptFailure(failure)
        storage.setString("DEFAULT_SOURCE", "KLARNA")
        service.dataLakeCheckoutAttemptFailure(failure)
        waitUntil("two failure events") { shopServer.dataLake("checkout_attempt_failure").size == 2 }
        // The methods are compared as a set, so the check holds whichever failure event was
        // recorded first.
        val contexts = shopServer.dataLake("checkout_attempt_failure").map { context(it) }
        assertEquals(setOf("STRIPE", "KLARNA"), contexts.map { it["payment_method"] }.toSet())
        contexts.forEach {
            assertEquals(3999.0, it["revenue"])
            assertEquals(500.0, it["shipping"])
            assertEquals("SAVE10", it["coupon_name"])
            assertEquals(listOf("12"), it["products"])
            assertEquals("declined", it["failure"])
        }
    }

    /**
     * Builds a fresh service on the given storage, so its constructor runs against whatever
     * session values the test stored.
     */
    private fun newService(storage: DataStorage): DataLakeService {
        val settings = CSSettingsManager(app())
        return DataLakeService(app(), settings, CSServiceManager(), AppModule.provideService(settings, storage, Gson()), storage)
    }

    @Test
    fun sessionLastsThirtyMinutesFromTheLastEvent() {
        giveDeviceId()
        val storage = DataStorage(app())
        val oldId = "11111111-2222-3333-4444-555555555555"
        storage.setString("dataLakeSessionId", oldId)
        // Session time is stored in seconds. 29 minutes ago is inside the 30-minute window, so the
        // stored id is reused and no start_session is sent.
        storage.setLong("dataLakeSessionTime", System.currentTimeMillis() / 1000 - 29 * 60)
        newService(storage).search("boots", 3)
        waitUntil("search event") { shopServer.redshift("search").isNotEmpty() }
        assertEquals(oldId, shopServer.redshift("search").single().body["session id"])
        assertEquals(oldId, storage.getString("dataLakeSessionId"))
        assertTrue(shopServer.redshift("start_session").isEmpty())

        // At 31 minutes the window has passed. Constructing the service alone replaces the stored
        // id and sends start_session carrying the new id.
        storage.setLong("dataLakeSessionTime", System.currentTimeMillis() / 1000 - 31 * 60)
        newService(storage)
        val newId = storage.getString("dataLakeSessionId")
        assertNotEquals(oldId, newId)
        waitUntil("start_session") { shopServer.redshift("start_session").isNotEmpty() }
        assertEquals(newId, shopServer.redshift("start_session").single().body["session id"])
    }

    @Test
    fun locationStringsMapExactlyAndUnknownFallsBack() {
        giveDeviceId()
        val service = newService(DataStorage(app()))
        // Matching is exact and case-sensitive: "Search" maps to SHOP_SCREEN while "search" falls
        // to UNKNOWN, and a null source gives UNKNOWN.
        assertEquals(LocationValues.SHOP_SCREEN, service.convertStringToLocationValue("Search"))
        assertEquals(LocationValues.POPCLIPS, service.convertStringToLocationValue("pop clips"))
        assertEquals(LocationValues.UNKNOWN, service.convertStringToLocationValue("search"))
        assertEquals(ProductLocations.CART, service.convertSourceToProductLocation("Checkout"))
        assertEquals(ProductLocations.CMS_PAGE, service.convertSourceToProductLocation("webview"))
        assertEquals(ProductLocations.UNKNOWN, service.convertSourceToProductLocation(null))
    }
}

/**
 * Short name for a request recorded by the fake shop server.
 */
private typealias ShopEvent = shop.ShopServer.Request
