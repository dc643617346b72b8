/*
 * Wrapper over the private app_prefs store for boolean and long values. Writes use apply, so reads
 * see the new value at once while the disk write happens later without reporting failure.
 */
package evbetra.app.speakerlouder90.util

import android.content.Context

class SharedPrefManager(context: Context) {

    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getLong(key: String, default: Long) = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun contain(key: String) = prefs.contains(key)
}
