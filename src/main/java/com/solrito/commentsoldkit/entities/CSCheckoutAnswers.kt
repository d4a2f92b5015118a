/*
 * Gson models of the balance, card, gift, secondary-offer, Klarna, Sezzle and token answers, with
 * snake_case JSON keys mapped onto Kotlin names.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

// Answers of the bag and checkout calls.

data class CSBalance(val balance: Double)

data class CSCard(
    @SerializedName("card_id") val cardID: String,
    val label: String,
    @SerializedName("is_default") val isDefault: Boolean
)

data class CSGiftWithPurchaseItem(
    @SerializedName("product_id") val productId: Int,
    @SerializedName("variant_id") val variantId: Int,
    val title: String,
    val image: String?
)

data class CSSecondaryOfferResponse(
    @SerializedName("offer_details") val offerDetails: CSSecondaryOffer?,
    @SerializedName("product_details") val productDetails: CSProduct?
)

data class CSSecondaryOffer(val id: Int, val title: String)

/**
 * All three are nullable, so callers must handle a missing key as null.
 */
data class CSKlarnaToken(
    @SerializedName("is_successful") val isSuccessful: Boolean?,
    @SerializedName("client_token") val clientToken: String?,
    @SerializedName("payment_intent_id") val paymentIntentId: String?
)

/**
 * Gson builds these without Kotlin's constructor, so a missing is_successful reads false.
 */
data class CSSezzleApprovalLink(
    @SerializedName("is_successful") val isSuccessful: Boolean,
    @SerializedName("approval_url") val approvalUrl: String?,
    val reference: String?
)

/**
 * Answer of both signIn and deleteGuestToken.
 */
data class CSStatusJWT(val jwt: String?)

data class CSClientToken(val token: String?)
