/*
 * Pairs a label with a raw Double amount and its preformatted string.
 */
package com.solrito.commentsoldkit.entities

import java.io.Serializable

data class DetailLineItem(
    val label: String,
    val value: Double,
    val formatted: String,
    val type: String? = null,
    var hideProviderBadge: Boolean? = null
) : Serializable
