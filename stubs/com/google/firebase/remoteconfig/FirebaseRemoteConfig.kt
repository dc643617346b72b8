// Stand-in for Firebase Remote Config (not served): answers with the defaults the app sets; nothing is fetched.
package com.google.firebase.remoteconfig

object FirebaseRemoteConfig {

    private val defaults = HashMap<String, Any>()

    fun getInstance() = this

    fun setDefaultsAsync(values: Map<String, Any>) = defaults.putAll(values)

    fun getString(key: String) = defaults[key]?.toString() ?: ""
}
