/*
 * Wraps the private SharedPreferences file "shop_data" behind typed getters and setters. Every
 * getter except the one-argument string and boolean ones takes a caller's default. Writes use
 * apply, so a later read sees them at once while the disk write happens in the background.
 */
package com.solrito.commentsoldkit.services.data

import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

/** The app's stored values; the one-argument getString answers "notSet" for a missing key. */
@Singleton
class DataStorage @Inject constructor(context: Context) {

    private val preferences = context.getSharedPreferences("shop_data", Context.MODE_PRIVATE)

    fun getString(key: String): String = getString(key, "notSet")

    /**
     * The value is read with null and the default is substituted afterwards. For example,
     * getString("jwt") before any sign-in answers "notSet".
     */
    fun getString(key: String, default: String): String = preferences.getString(key, null) ?: default

    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    fun setInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long): Long = preferences.getLong(key, default)

    fun setLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
