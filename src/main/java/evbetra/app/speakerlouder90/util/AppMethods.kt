/*
 * Glue around the ad library and the floating volume bubble. The ad helpers hand straight to
 * AdMobUtil, rateUs opens the store page for this package, and AppMethods starts SoundService with
 * a volume or checks by class name whether it runs. SoundService is an OverlayService whose one
 * text view sits at the right edge, vertically centred; each start only replaces its text.
 */
package evbetra.app.speakerlouder90.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.WindowManager.LayoutParams
import android.widget.FrameLayout
import android.widget.TextView
import com.example.lightningedge.service.OverlayService
import com.example.lightningedge.utils.isServiceRunning
import com.mankirat.approck.lib.Utils
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.speakerlouder90.R

fun Activity.showInterstitial(onDone: () -> Unit) = AdMobUtil.showInterstitial(this, onDone)

fun FrameLayout.showNativeAd() = AdMobUtil.showNative(this)

object CommonMethods {

    fun rateUs(context: Context) = Utils.openPlayStore(context, "", context.packageName)
}

object AppMethods {

    fun isSoundServiceRunning(context: Context) = isServiceRunning(context, SoundService::class.java)

    fun startSoundService(context: Context, volume: Int) {
        context.startService(Intent(context, SoundService::class.java).putExtra(SoundService.VOLUME, volume))
    }
}

/** The floating bubble, showing the volume it was started with. */
class SoundService : OverlayService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Unlike the edge overlay, the bubble stays touchable; it only declines focus.
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, LayoutParams.FLAG_NOT_FOCUSABLE, 0)
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        overlay(params) {
            TextView(this).apply { setBackgroundResource(R.color.app_pink); setPadding(24, 24, 24, 24) }
        }.text = intent?.getIntExtra(VOLUME, 0).toString()
        return START_NOT_STICKY
    }

    companion object {
        const val VOLUME = "volume"
    }
}
