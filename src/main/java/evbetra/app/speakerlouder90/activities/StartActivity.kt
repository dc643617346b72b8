/*
 * Launch screen that turns on tab counting, opens NewHomeActivity and finishes at once, so it does
 * not stay in the back stack.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.reloudly.activities.NewHomeActivity

class StartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTabCountEnable(true)
        startActivity(Intent(this, NewHomeActivity::class.java))
        finish()
    }

    companion object {
        /**
         * Writes a flag shared by every user of AdMobUtil; tab changes are counted only while it
         * is true.
         */
        fun setTabCountEnable(isEnabled: Boolean) {
            AdMobUtil.isTabCountEnabled = isEnabled
        }
    }
}
