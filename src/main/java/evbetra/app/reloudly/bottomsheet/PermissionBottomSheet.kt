/*
 * Sheet that sends the user to system settings for overlay and usage access. A row launches its
 * settings screen only while unchecked, using launchers held by the NewHomeActivity that shows the
 * sheet. The checkmarks are re-read from PermissionManager on each start and on every call to
 * updatePermissionSign.
 */
package evbetra.app.reloudly.bottomsheet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.google.android.material.bottomsheet.BottomSheetDialog
import evbetra.app.reloudly.activities.NewHomeActivity
import evbetra.app.speakerlouder90.databinding.SheetPermissionBinding

/** The overlay and usage-access permissions, each marked when granted; runs [callback] when dismissed. */
class PermissionBottomSheet(callback: () -> Unit, context: Context) : BottomSheetDialog(context) {

    /**
     * The cast throws for any other context, so the sheet can only be built from NewHomeActivity.
     */
    private val activity = context as NewHomeActivity
    private val binding = SheetPermissionBinding.inflate(layoutInflater)

    init {
        setContentView(binding.root)
        setOnDismissListener { callback() }
        binding.ctvOverlay.setOnClickListener {
            if (!binding.ctvOverlay.isChecked) activity.overlayPermissionLauncher.launch(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            )
        }
        binding.ctvUsage.setOnClickListener {
            if (!binding.ctvUsage.isChecked) activity.accessibilityPermissionLauncher.launch(
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            )
        }
    }

    override fun onStart() {
        super.onStart()
        updatePermissionSign()
    }

    /**
     * Public so the owner can refresh both marks while the sheet stays open.
     */
    fun updatePermissionSign() {
        binding.ctvOverlay.isChecked = activity.permissionManager.checkOverlayPermission(context)
        binding.ctvUsage.isChecked = activity.permissionManager.checkUsageAccess(context)
    }
}
