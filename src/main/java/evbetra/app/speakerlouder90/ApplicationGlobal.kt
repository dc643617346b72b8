/*
 * Application object holding the process-wide remote config and subscription helper, reachable
 * through getInstance once onCreate has set it; getInstance throws before that. Remote config gets
 * defaults for the promo link, the app id (this package) and the selected plan.
 */
package evbetra.app.speakerlouder90

import android.app.Application
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mankirat.approck.lib.InAppSubs
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class ApplicationGlobal : Hilt_ApplicationGlobal() {

    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    val inAppSubs = InAppSubs(listOf("weekly_subs", "monthly_subs", "yearly_subs"))

    override fun onCreate() {
        super.onCreate()
        instance = this
        firebaseRemoteConfig.setDefaultsAsync(
            mapOf("floating_button_link" to "", "app_id" to packageName, "selected_subs" to "yearly_subs")
        )
    }

    companion object {
        private lateinit var instance: ApplicationGlobal

        fun getInstance() = instance
    }
}
