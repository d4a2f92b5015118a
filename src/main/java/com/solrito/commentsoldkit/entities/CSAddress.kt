/*
 * A postal address read from the API's JSON; every part may be null, and it is Serializable for
 * bundles.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSAddress(
    val line1: String?,
    val line2: String?,
    val city: String?,
    val region: String?,
    @SerializedName("postal_code")
    val postalCode: String?,
    @SerializedName("country_code")
    val countryCode: String?
) : Serializable
