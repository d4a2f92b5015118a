/*
 * Retrofit declaration of the shop's HTTP API: profile and sign-in, orders and balance, products
 * and clips, waitlist, favourites, cart edits, and checkout through a card provider, Stripe,
 * Klarna, PayPal or Sezzle. Each method only builds a Call, and nothing is sent until it is
 * enqueued, which CSServiceManager.makeRequest does. Answers are converted by the Gson converter
 * set up in AppModule. Relative paths resolve against the configured apiBaseUrl, and the client
 * adds the bearer token to every call.
 */
package com.solrito.commentsoldkit.api

import com.solrito.commentsoldkit.entities.CSBalance
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSClientToken
import com.solrito.commentsoldkit.entities.CSDataLakeResponse
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSEmail
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSPostCardCheckout
import com.solrito.commentsoldkit.entities.CSPostCoupon
import com.solrito.commentsoldkit.entities.CSPostFavorites
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.entities.CSPostKlarnaComplete
import com.solrito.commentsoldkit.entities.CSPostPayPal
import com.solrito.commentsoldkit.entities.CSPostProfile
import com.solrito.commentsoldkit.entities.CSPostStripeCard
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSSezzleApprovalLink
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSStatusJWT
import com.solrito.commentsoldkit.entities.CSVariantImages
import com.solrito.commentsoldkit.entities.CustomerOrderDetail
import com.solrito.commentsoldkit.entities.popclips.PCMedia
import com.solrito.commentsoldkit.entities.purchaseprotection.PurchaseProtectionBody
import com.solrito.commentsoldkit.entities.purchaseprotection.RedoReturnCoverageBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import java.util.TreeMap

interface CSService {

    @POST
    fun sendDataLakeEvent(@Url url: String, @Body body: TreeMap<String, Any>): Call<CSDataLakeResponse>

    /**
     * Same shape as sendDataLakeEvent; Gson writes a TreeMap body in sorted key order, so keys put
     * in as b then a go out as a then b.
     */
    @POST
    fun sendRedShiftEvent(@Url url: String, @Body body: TreeMap<String, Any>): Call<CSDataLakeResponse>

    @GET("profile")
    fun getUserProfile(): Call<CSPostProfile>

    @PUT("profile")
    fun updateUserProfile(@Body profile: CSPostProfile): Call<CSStatus>

    @POST("profile/email-exists")
    fun validateEmailExists(@Body email: CSEmail): Call<CSStatus>

    @POST("sign-in")
    fun signIn(@Body email: CSEmail): Call<CSStatusJWT>

    /**
     * A null deviceToken drops the device_token query parameter entirely rather than sending an
     * empty value.
     */
    @DELETE("guest-token")
    fun deleteGuestToken(@Query("device_token") deviceToken: String?): Call<CSStatusJWT>

    /**
     * A Call can be enqueued only once, so MainActivity asks for a new getOrders() call on each
     * tap.
     */
    @GET("orders")
    fun getOrders(): Call<List<CustomerOrderDetail>>

    @GET("balance")
    fun getBalance(): Call<CSBalance>

    /**
     * Answers a list even for one id; the id is percent-encoded into the path, so "12" gives
     * products/12.
     */
    @GET("products/{id}")
    fun getProductId(@Path("id") productId: String): Call<List<CSProduct>>

    /**
     * A slug containing "/" is encoded to %2F, keeping it a single path segment.
     */
    @GET("products/slug/{slug}")
    fun getProductBySlug(@Path("slug") slug: String): Call<List<CSProduct>>

    @GET("products/{id}/variant-images")
    fun getVariantImages(@Path("id") productId: String): Call<CSVariantImages>

    @GET("popclips/{identifier}")
    fun getPopClip(@Path("identifier") identifier: String): Call<PCMedia>

    @DELETE("waitlist/{id}")
    fun removeFromWaitlist(@Path("id") waitlistId: String): Call<CSStatus>

    @POST("waitlist/{id}/preauthorize")
    fun preauthorizeWaitlist(@Path("id") waitlistId: String): Call<CSStatus>

    /**
     * Booleans become text, e.g. dropShip true and withTotals false give
     * cart?drop_ship=true&with_totals=false.
     */
    @GET("cart")
    fun getCart(@Query("drop_ship") dropShip: Boolean, @Query("with_totals") withTotals: Boolean): Call<CSDropShipCart>

    @GET("cart/count")
    fun getCartCount(): Call<CSCartCount>

    @POST("favorites")
    fun addFavoriteProduct(@Body body: CSPostFavorites): Call<CSStatus>

    @DELETE("favorites/{productId}")
    fun removeFavoriteProduct(@Path("productId") productId: String): Call<CSStatus>

    @POST("cart/items")
    fun addItemToCart(@Body item: CSPostItem): Call<CSStatus>

    @DELETE("cart/items/{cartId}")
    fun deleteItemFromCart(@Path("cartId") cartId: String): Call<CSStatus>

    @POST("cart/coupon")
    fun addCoupon(@Body coupon: CSPostCoupon): Call<CSStatus>

    @DELETE("cart/coupon")
    fun removeCoupon(): Call<CSStatus>

    @POST("cart/balance")
    fun postBalanceToCart(): Call<CSStatus>

    @DELETE("cart/balance")
    fun clearBalanceFromCart(): Call<CSStatus>

    /**
     * The purchase-protection and return-coverage posts answer the whole updated cart, not a
     * status.
     */
    @POST("cart/purchase-protection")
    fun setPurchaseProtection(@Body body: PurchaseProtectionBody): Call<CSDropShipCart>

    @POST("cart/return-coverage")
    fun setReturnCoverage(@Body body: RedoReturnCoverageBody): Call<CSDropShipCart>

    @GET("cart/secondary-offers")
    fun getSecondaryOffers(): Call<CSSecondaryOfferResponse>

    @GET("cards/{provider}")
    fun getCards(@Path("provider") provider: String): Call<List<CSCard>>

    @POST("checkout/{provider}")
    fun cardCheckout(@Path("provider") provider: String, @Body body: CSPostCardCheckout): Call<CSCheckoutCompletedSummary>

    @POST("checkout/stripe")
    fun stripeCheckout(@Body body: CSPostStripeCard): Call<CSCheckoutCompletedSummary>

    /**
     * amount goes out through Double.toString, so 25.5 is sent as amount=25.5 and 30 as
     * amount=30.0.
     */
    @POST("checkout/klarna/intent")
    fun getKlarnaPaymentIntent(@Query("amount") amount: Double): Call<CSKlarnaToken>

    @POST("checkout/klarna")
    fun completeKlarnaPayment(@Body body: CSPostKlarnaComplete): Call<CSCheckoutCompletedSummary>

    @GET("checkout/paypal/token")
    fun getPayPalToken(): Call<CSClientToken>

    @POST("checkout/paypal")
    fun payPalCheckout(@Body body: CSPostPayPal): Call<CSCheckoutCompletedSummary>

    @POST("checkout/sezzle/link")
    fun getSezzleApprovalLink(@Query("amount") amount: Double): Call<CSSezzleApprovalLink>

    /**
     * Both values travel as query parameters, not in a body.
     */
    @POST("checkout/sezzle")
    fun getSezzlePaymentComplete(@Query("reference") paymentReference: String, @Query("order_notes") orderNotes: String): Call<CSCheckoutCompletedSummary>
}
