package com.solrito.commentsoldkit.utils

/** Where a screen was opened from. */
enum class CSTransitionSource {
    /**
     * Listed alphabetically; keep new entries in that order.
     */
    APP_LINK, BANNER, CAROUSEL, CART, CATEGORY, CMS_PAGE, COLLECTION, FEED, HOME, INSTAGRAM_STORY,
    LIVE_REPLAY, LIVE_SALE, POP_CLIPS, PRODUCT, PUSH, SEARCH, SHOP, UNKNOWN, WAITLIST
}
