/*
 * Checks the two special permissions: drawing over other apps, and usage access, which counts only
 * when the app-op mode is exactly MODE_ALLOWED, so a default or ignored mode reads as denied.
 */
package evbetra.app.speakerlouder90.util

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import android.provider.Settings

class PermissionManager {

    fun checkOverlayPermission(context: Context) = Settings.canDrawOverlays(context)

    fun checkUsageAccess(context: Context) = (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
        AppOpsManager.MODE_ALLOWED
}
