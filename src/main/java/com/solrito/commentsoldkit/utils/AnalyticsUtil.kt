/*
 * Builds analytics property maps from device build fields, the default locale, the app version,
 * the shop string resources and values kept in DataStorage. Every builder reads these values fresh
 * on each call, and the object holds no state. Device identifiers are never sent raw: ANDROID_ID
 * is passed through SHA-256 and written as lowercase hex. The Redshift map is also passed through
 * replaceUnderscoreWithSpace, so its keys contain spaces instead of underscores.
 */
package com.solrito.commentsoldkit.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.GalmeTro.android.BuildConfig
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.services.data.DataStorage
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object AnalyticsUtil {

     /**
      * The user id is made as "c-" + shop name + "-" + stored id, with -1 when no id is stored;
      * for example, shop "abc" with id 42 gives "c-abc-42". signed_in is the negated guest flag,
      * stored as the string "true" or "false".
      */
     fun getDefaultContextMap(dataStorage : DataStorage,context: Context): MutableMap<String, Any?> {
        return mutableMapOf(
            "notifications_enabled" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
            "platform" to "Android",
            "manufacturer" to Build.MANUFACTURER,
            "device_model" to Build.MODEL,
            "os_version" to Build.VERSION.SDK_INT.toString(),
            "app_version" to BuildConfig.VERSION_NAME,
            "shop_id" to context.getString(R.string.shop_api_name),
            "region" to Locale.getDefault().country,
            "language" to Locale.getDefault().language,
            "user_id" to "c-" + context.getString(R.string.shop_api_name) + "-" + dataStorage.getInt("ANALYTICS_USER_ID", -1),
            "signed_in" to (!dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")).toString(),
            "device_id" to getSHA256Hash(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        )
    }
     /**
      * Holds the same data as the default map plus the shop display name, but keys such as
      * "device_model" come out as "device model". Here the country code is stored under "locale",
      * where the default map uses "region".
      */
     fun getRedshiftMap(dataStorage: DataStorage,context: Context): MutableMap<String, Any?> {
        return replaceUnderscoreWithSpace(
            mutableMapOf(
                "notifications_enabled" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
                "operating system" to "Android",
                "device manufacturer" to Build.MANUFACTURER,
                "device_model" to Build.MODEL,
                "os_version" to Build.VERSION.SDK_INT.toString(),
                "app_version" to BuildConfig.VERSION_NAME,
                "shop_id" to context.getString(R.string.shop_api_name),
                "shop name" to context.getString(R.string.shop_display_name),
                "locale" to Locale.getDefault().country,
                "language" to Locale.getDefault().language,
                "user_id" to "c-" + context.getString(R.string.shop_api_name) + "-" + dataStorage.getInt("ANALYTICS_USER_ID", -1),
                "signed_in" to (!dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")).toString(),
                "device_id" to getSHA256Hash(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
            )
        )
    }

    /**
     * event_timestamp is taken in epoch milliseconds when this map is built. platform_user_id
     * joins shop and id with an underscore, for example "abc_42". fingerprint_id equals the
     * device_id value in the other maps.
     */
    fun getDataLakePropertiesMap(context: Context, dataStorage: DataStorage): MutableMap<String, Any?> {
        return mutableMapOf(
            "event_platform" to "core_android",
            "event_platform_version" to BuildConfig.VERSION_NAME,
            "event_timestamp" to System.currentTimeMillis(),
            "fingerprint_id" to getHashedDeviceId(context),
            "platform_user_id" to "${context.getString(R.string.shop_api_name)}_${dataStorage.getInt("ANALYTICS_USER_ID", -1)}",
            "session_id" to getSessionId(dataStorage),
            "shop_id" to context.getString(R.string.shop_api_name),
            "signed_in" to (!dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")).toString()
        )
    }

    /**
     * Needs no DataStorage: it has only device, OS, locale and notification fields, with keys
     * already in snake case.
     */
    fun getDataLakeEventContextMap(context: Context): MutableMap<String, Any?> {
        return mutableMapOf(
            "device_manufacturer" to Build.MANUFACTURER,
            "device_model" to Build.MODEL,
            "language" to Locale.getDefault().language,
            "locale" to Locale.getDefault().country,
            "operating_system" to "Android",
            "os_version" to Build.VERSION.SDK_INT.toString(),
            "notifications_enabled" to NotificationManagerCompat.from(context).areNotificationsEnabled()
        )
    }

    fun replaceUnderscoreWithSpace(map: MutableMap<String, Any?>): MutableMap<String, Any?> {
        // If two keys become equal after the replacement, the later entry's value wins.
        val replacedMap = map.mapKeys { it.key.replace("_", " ") }
        // The caller's map is rewritten in place, and a separate mutable copy with the same
        // contents is returned.
        map.clear()
        map.putAll(replacedMap)
        return replacedMap.toMutableMap()
    }

    /**
     * The string is encoded as UTF-8 and hashed. Each byte of the 32-byte digest becomes two
     * lowercase hex digits, with negative bytes taken as unsigned, so the result is always 64
     * characters.
     */
    fun getSHA256Hash(deviceId: String): String {
        val bytes = deviceId.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(bytes)
        val sb = StringBuilder()
        for (b in hashBytes) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

     fun getSessionId(dataStorage: DataStorage): String {
        // A new random UUID is made as the fallback on every call. It is not written back here, so
        // with no stored id each call can return a different value.
        return dataStorage.getString("dataLakeSessionId", UUID.randomUUID().toString())
    }

     /**
      * Gives the same output as getSHA256Hash applied to ANDROID_ID.
      */
     fun getHashedDeviceId(context: Context): String {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(deviceId.toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

}
