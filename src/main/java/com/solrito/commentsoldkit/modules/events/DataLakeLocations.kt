/*
 * Defines the fixed vocabularies for analytics locations, sources and actions. Where an enum has a
 * location or property value, it is derived from the constant's name, so renaming a constant
 * changes the text every event carries.
 */
package com.solrito.commentsoldkit.modules.events

/** Where an analytics event happened; a `location` is the constant's name in lower-case words. */
enum class LocationValues {
    LEGACY, CHECKOUT, FAVORITES, WAITLIST, ACCOUNT, SHOP_SCREEN, POPCLIPS, PRODUCT_DETAIL, UNKNOWN;

    /**
     * Computed once per constant: SHOP_SCREEN gives "shop screen", while a name without
     * underscores, such as LEGACY, only loses its capitals.
     */
    val location = name.lowercase().replace('_', ' ')
}

enum class ProductLocations {
    UNKNOWN, LIVE, REPLAY, FEED, ORDER_HISTORY, WAITLIST, CART, FAVORITES, SEARCH, INSTAGRAM_STORY,
    DEEP_LINK, PUSH, COLLECTION, CATEGORY, SHOP_MENU, CMS_PAGE, FREE_GIFT, POP_CLIPS, PRODUCT_DETAIL;

    val location = name.lowercase().replace('_', ' ')
}

enum class CheckoutLocations {
    UNKNOWN, LIVE, REPLAY, PRODUCT_DETAIL, INSTAGRAM_STORIES, CMS_PAGE, APP_CART, POP_CLIPS;

    /**
     * CMS_PAGE gives "cms page"; addDataLakeCheckoutLocation turns the space back into an
     * underscore.
     */
    val location = name.lowercase().replace('_', ' ')
}

enum class CategoryLocations {
    SHOP, SUBCATEGORY, UNKNOWN;

    val location = name.lowercase().replace('_', ' ')
}

enum class CollectionLocations {
    CMS_PAGE, PUSH, DEEP_LINK, COLLECTION, SHOP, UNKNOWN;

    val location = name.lowercase().replace('_', ' ')
}

enum class FilterLocations { FEED, COLLECTION, CATEGORY, SEARCH, UNKNOWN }

enum class NotificationsLocations { AUTO, ACCOUNT }

enum class SignInType { FACEBOOK, EMAIL }

enum class CMSAction { PRODUCT, SEARCH, COLLECTION, CMS_PAGE, CATEGORY, EXTERNAL, CHECKOUT, LIVE, REPLAY, FEED, UNKNOWN }

enum class WebviewLocations { CMS_PAGE, SHOP_MENU, HOME_MENU, DEEP_LINK, UNKNOWN }

enum class VariantLocations { LIVE_REPLAY, PRODUCT_DETAIL, INSTAGRAM_STORY, SECONDARY_OFFER }

enum class SearchLocations { HOME, SHOP }

enum class LiveLocation { CMS_PAGE, CAROUSEL, PUSH, DEEP_LINK, BANNER, UNKNOWN }

enum class AppOpenLocation { PUSH, DEEPLINK, ORGANIC }

enum class PaymentMethod { KLARNA, PAYPAL, SEZZLE, NONE, SQUARE, STRIPE }

/** The deep-link query keys that travel at the top level of a data-lake event. */
enum class DeepLinkProperties {
    UTM_SOURCE, UTM_MEDIUM, UTM_CAMPAIGN, UTM_TERM, UTM_CONTENT;

    /**
     * Only lower-cased, with underscores kept: UTM_SOURCE gives "utm_source", unlike the location
     * values above, which use spaces.
     */
    val property = name.lowercase()
}
