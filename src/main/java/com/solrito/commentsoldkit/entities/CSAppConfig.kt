package com.solrito.commentsoldkit.entities

/** The shop's settings (res/raw/settings.json); the flags are var so a setting can change at run time. */
data class CSAppConfig(
    val apiBaseUrl: String,
    val dataLakeBaseUrl: String?,
    val redShiftBaseUrl: String?,
    val colors: Colors,
    val paymentProvider: String,
    val mediaGalleryShopId: String?,
    /** How long, in milliseconds, the product page waits before showing its ready clip. */
    val pdpClipDelay: Long,
    var isRequirePhoneNumberEnabled: Boolean,
    var isPaypalEnabled: Boolean,
    var isFavoritesEnabled: Boolean,
    var isWaitlistAuthEnabled: Boolean,
    var isPdpClipNavigationEnabled: Boolean,
    var isAutoplaySTLVideos: Boolean,
    var isAutoplayFitVideos: Boolean,
    var isPdpClipAutoVolumeEnabled: Boolean,
    var isCheckoutAllowed: Boolean,
    var isPdpClipEnabled: Boolean
) {
    data class Colors(val tint: String)
}
