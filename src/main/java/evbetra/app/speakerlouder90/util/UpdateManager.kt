/*
 * Asks Play Core whether an update exists and, when one is available and allowed as immediate,
 * starts the immediate update flow from the given activity. A manager assigned to appUpdateManager
 * beforehand is used; otherwise one is created on the first start and kept. activityResult only
 * logs a non-OK result for this request code.
 */
package evbetra.app.speakerlouder90.util

import android.app.Activity
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Passed to the update flow and compared in activityResult to pick out this flow's result.
 */
private const val REQUEST_CODE = 1001

class UpdateManager(private val activity: Activity) {

    var appUpdateManager: AppUpdateManager? = null

    fun start() {
        val manager = appUpdateManager ?: AppUpdateManagerFactory.create(activity).also { appUpdateManager = it }
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, REQUEST_CODE)
            }
        }
    }

    fun activityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Log.w("UpdateManager", "update flow ended with result $resultCode")
        }
    }
}
