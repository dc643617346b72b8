// Stand-in for Firebase Analytics (not served): writes each event to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

object FirebaseAnalytics {

    fun getInstance(context: Context) = this

    fun logEvent(name: String, params: Bundle?) = Log.i("FirebaseAnalytics", "$name $params")
}
