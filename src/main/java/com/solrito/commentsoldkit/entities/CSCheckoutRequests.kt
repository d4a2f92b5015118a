/*
 * Gson bodies for the email, coupon, profile, cart-item and checkout posts; SerializedName maps
 * each Kotlin name onto the snake_case key the API reads.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import com.solrito.commentsoldkit.modules.attribution.AttributionExperience
import com.solrito.commentsoldkit.modules.attribution.AttributionSource

// Request bodies of the bag and checkout calls.

data class CSEmail(val email: String)

/**
 * Posted to cart/coupon; its one field goes out as code.
 */
data class CSPostCoupon(val code: String)

/** A customer's contact info, as sent and as the profile call answers it. */
data class CSPostProfile(
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    val email: String?,
    @SerializedName("phone_number") val phoneNumber: String?
)

/**
 * The field named event is sent as attribution_source.
 */
data class CSPostItem(
    @SerializedName("product_id") val productId: String,
    @SerializedName("variant_id") val variantId: String,
    @SerializedName("attribution_source") val event: AttributionSource,
    @SerializedName("attribution_experience") val attributionExperience: AttributionExperience
)

/**
 * secondaryOfferId is a non-null Int, so secondary_offer_id is sent in every Stripe checkout body.
 */
data class CSPostStripeCard(
    @SerializedName("card_id") val cardId: String,
    @SerializedName("order_notes") val orderNotes: String,
    val amount: Double,
    @SerializedName("secondary_offer_id") val secondaryOfferId: Int
)

/** A charge on a saved card through the settings' card provider. */
data class CSPostCardCheckout(
    @SerializedName("card_id") val cardId: String,
    @SerializedName("order_notes") val orderNotes: String,
    val amount: Double,
    @SerializedName("riskified_token") val riskifiedToken: String
)

/**
 * AppModule's plain Gson skips null fields, so a null idKey leaves id_key out of the body.
 */
data class CSPostKlarnaComplete(
    val amount: Double,
    @SerializedName("id_key") val idKey: String?,
    @SerializedName("order_notes") val orderNotes: String,
    @SerializedName("riskified_token") val riskifiedToken: String
)

/**
 * nonce, amount and order_notes are all non-null, so each PayPal body carries all three keys.
 */
data class CSPostPayPal(
    val nonce: String,
    val amount: Double,
    @SerializedName("order_notes") val orderNotes: String
)
