// Stand-in for the approck library's AdMob helper (not served): no ad ever loads or shows.
package com.mankirat.approck.lib.admob

import android.app.Activity
import android.widget.FrameLayout

object AdMobUtil {

    var isTabCountEnabled = false
    var tabCount = 0

    fun tabChangeCount(activity: Activity) {
        if (isTabCountEnabled) tabCount++
    }

    fun showInterstitial(activity: Activity, onDone: () -> Unit) = onDone()

    fun showNative(container: FrameLayout) {}
}
