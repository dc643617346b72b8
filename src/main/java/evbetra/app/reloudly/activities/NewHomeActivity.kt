/*
 * Hosts the app's main screen: a navigation host with four tabs, a floating-bubble toggle, ad and
 * subscription entry points, an exit dialog and a first-run guide. onCreate wires these up in
 * order: the tab buttons, the guide while the first-install flag is still set, the video dialog
 * window, a destination listener that keeps the title and bubble toggle in step, the back-press
 * handler, and an interstitial whose callback runs the update check. The bubble state lives in
 * isChecked and the "floating_widget_state" preference. updateFloatingWidget recomputes it from
 * permissions and the sound service on resume, on each navigation and when the permission sheet
 * reports back. Premium changes hide ad views here and are passed on to the fragments in the nav
 * host.
 */
package evbetra.app.reloudly.activities

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget
import com.example.lightningedge.utils.createAnyDialog
import com.example.lightningedge.utils.onSafeClick
import com.example.lightningedge.utils.checkServiceOrStartService
import com.example.lightningedge.utils.stopService
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mankirat.approck.lib.Utils
import com.mankirat.approck.lib.activity.SubsActivity
import com.mankirat.approck.lib.admob.AdMobUtil
import dagger.hilt.android.AndroidEntryPoint
import evbetra.app.reloudly.bottomsheet.PermissionBottomSheet
import evbetra.app.reloudly.util.NativeAdStyle
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.activities.StartActivity
import evbetra.app.speakerlouder90.databinding.ActivityNewHomeBinding
import evbetra.app.speakerlouder90.databinding.DialogVideoViewBinding
import evbetra.app.speakerlouder90.databinding.LayoutExitBinding
import evbetra.app.speakerlouder90.music_player.PlayerService
import evbetra.app.speakerlouder90.util.AppMethods
import evbetra.app.speakerlouder90.util.CommonMethods
import evbetra.app.speakerlouder90.util.showInterstitial
import evbetra.app.speakerlouder90.util.showNativeAd
import evbetra.app.speakerlouder90.fragments.BoostFragment
import evbetra.app.speakerlouder90.fragments.EqFragment
import evbetra.app.speakerlouder90.fragments.MusicFragment
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(BaseActivity::class)
class NewHomeActivity : Hilt_NewHomeActivity<ActivityNewHomeBinding>() {

    companion object {
        /**
         * As a JvmField in the companion it is one static flag shared by all instances and
         * readable from Java; onPause and updatePremium reset it to false together with hiding the
         * ad views.
         */
        @JvmField
        var isNativeAdShow = false
    }

    private var exitDialog: AlertDialog? = null
    /**
     * Last computed bubble state; floatingBubble flips it and updateFloatingWidget overwrites it,
     * so between calls it reflects whichever ran last.
     */
    private var isChecked: Boolean = false
    /**
     * Guide step counter: userGuide raises it to 1 before any tap, and each Next tap moves it on
     * by one up to 4.
     */
    private var guideStep: Int = 0

    private val bottomSheet: PermissionBottomSheet by lazy {
        // The sheet calls updateFloatingWidget back, so the toggle is refreshed as soon as the
        // user grants permissions from it.
        PermissionBottomSheet({ updateFloatingWidget() }, context = this)
    }
    private val defaultNativeAdStyle = NativeAdStyle()
    override var className: String = "NewHomeActivity"
    private val navHostFragment: NavHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    }
    private val navController: NavController by lazy {
        navHostFragment.navController
    }

    /**
     * Inflated once and shared: setUpExitDialog puts its root into the exit dialog and shows a
     * native ad in flAdMob, while updatePremium toggles that same flAdMob.
     */
    private val exitBinding: LayoutExitBinding by lazy {
        LayoutExitBinding.inflate(layoutInflater, null, false)
    }

    /**
     * Registered while the activity is being constructed, as these launchers must be registered
     * before it starts; on return it refreshes the sheet's permission sign rather than closing it.
     */
    val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            bottomSheet.updatePermissionSign()
        }

    /**
     * Unlike the overlay launcher, returning from this one closes the permission sheet.
     */
    val accessibilityPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            bottomSheet.dismiss()
        }

    private val bindingDialog: DialogVideoViewBinding by lazy {
        DialogVideoViewBinding.inflate(layoutInflater)
    }
    private val videoDialog: AlertDialog by lazy {
        // Created on first access, which is the window setup in onCreate.
        createAnyDialog(this, bindingDialog.root)
    }


    override fun getViewBinding(): ActivityNewHomeBinding {
        return ActivityNewHomeBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter()
        // The action is the package name with "SoundLevel" appended directly, with no separator.
        filter.addAction("${packageName}SoundLevel")
        setUpBottomNavigation()
        // "is_first_install" defaults to true, so a missing key counts as a first run; the guide's
        // last step writes it false.
        if (sharedPrefManager.getBoolean("is_first_install", true)) {
            binding.clUserGuide.visibility = View.VISIBLE
            userGuide()
        } else binding.clUserGuide.visibility = View.GONE

        videoDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        videoDialog.window?.attributes?.apply {
            // Sets the dialog height to the full screen height in pixels, centred, over the
            // transparent background set just above.
            height = (resources.displayMetrics.heightPixels)
            gravity = Gravity.CENTER
        }
        defaultNativeAdStyle.colorTheme = ContextCompat.getColor(this, R.color.app_pink)


        // Runs on every destination change; ids outside these four leave the title text as it was.
        navController.addOnDestinationChangedListener { _: NavController,
                                                        navDestination: NavDestination,
                                                        _: Bundle? ->
            Log.d("onCreate:", "CHANGED")
            // The IO launch only hops back to Main, so the refresh runs after a dispatch instead
            // of inline inside the listener.
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main) {
                    updateFloatingWidget()
                }
            }
            when (navDestination.id) {
                R.id.eqHolderFragment-> binding.currentScreen.text = getString(R.string.equalizer)
                R.id.videoFragmentNew-> binding.currentScreen.text = getString(R.string.play_music)
                R.id.cleanFragmentNew-> binding.currentScreen.text = getString(R.string.cleaner)
                R.id.edgeLightningFragment-> binding.currentScreen.text = getString(R.string.edge_lighting)
            }
        }

        binding.floatButtonContainer.btnFloatingBubble.setOnClickListener {
            // The button is forced off first; floatingBubble and updateFloatingWidget then set its
            // real state, and if permissions are missing it stays off while the sheet opens.
            binding.floatButtonContainer.btnFloatingBubble.isChecked = false
            if (Settings.canDrawOverlays(this) && permissionManager.checkUsageAccess(this)) {
                floatingBubble()
                updateFloatingWidget()
            } else
                openBottomSheet()
        }
        binding.btnSetting.setOnClickListener {
            startActivity(
                Intent(this, SettingActivity::class.java))
           }
            setUpExitDialog()
            // Bound to this activity's lifecycle and enabled from the start, so it replaces the
            // default back behaviour entirely.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back on the equalizer tab asks to exit; from any other tab it selects the
                    // equalizer tab and pops back to that destination, keeping it on the stack
                    // (inclusive is false).
                    if (navController.currentDestination?.id == R.id.eqHolderFragment) {
                        exitDialog?.show()
                    } else {
                        toggleBottomNavFrag(true, false, false, false)
                        CoroutineScope(Dispatchers.IO).launch {
                            withContext(Dispatchers.Main) {
                                navController.popBackStack(R.id.eqHolderFragment, false)
                            }
                        }
                    }
                }
            })


            binding.btnRemoveAds.onSafeClick {
                // Both static setters must run before startActivity so SubsActivity can read them;
                // the product list is null when inAppSubs is null.
                SubsActivity.setPurchaseModel(
                    inAppSubs?.getAllProductList()
                )
                SubsActivity.setSelectedSubs(
                    firebaseRemoteConfig.getString("selected_subs")
                )
                startActivity(Intent(this@NewHomeActivity, SubsActivity::class.java))
            }

            binding.ivCrossPromo.setOnClickListener {
                firebaseEvent("click_promo_button")
                val playStoreUrl =
                    ApplicationGlobal.getInstance().firebaseRemoteConfig.getString("floating_button_link")
                val appId =
                    ApplicationGlobal.getInstance().firebaseRemoteConfig.getString("app_id")
                Utils.openPlayStore(this, playStoreUrl, appId)
            }

            // The update check waits for the interstitial's callback.
            showInterstitial {
                openAutoUpdateDialog()
            }




    }


    private fun updateFloatingWidget(){
        log("updateFloatingWidget")
        // True only when overlay permission, usage access, the stored preference (true when
        // absent) and the running sound service all hold. Example: all permissions granted but the
        // service stopped gives false.
        isChecked = permissionManager.checkOverlayPermission(this) && permissionManager.checkUsageAccess(this) && sharedPrefManager.getBoolean(
            "floating_widget_state", true
        ) && AppMethods.isSoundServiceRunning(this)
        // The guard covers calls made before the binding exists, such as an early sheet callback.
        if (isBindingInitialized()) binding.floatButtonContainer.btnFloatingBubble.isChecked=isChecked

        // Only a true state is written back; a false result never clears the stored preference
        // here.
        if (isChecked) {
            sharedPrefManager.putBoolean("floating_widget_state", isChecked)
        }
    }
    override fun onDestroy() {
        // Runs before super.onDestroy, and PlayerService is stopped with the activity.
        StartActivity.setTabCountEnable(false)
        stopService(Intent(this, PlayerService::class.java))
        super.onDestroy()
    }

    override fun onPause() {
        // Full-screen native and ad container are hidden each time the screen leaves the
        // foreground.
        binding.flFullScreenNative.visibility = View.GONE
        binding.rlAds.visibility = View.GONE
        isNativeAdShow = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateFloatingWidget()
        // The edge-lighting service follows its enable flag on every resume: stopped when
        // disabled, otherwise checked or started with the saved theme model.
        if (!sharePrefEdge.isEnable()) {
            stopService(this)
        } else checkServiceOrStartService(
            this,
            sharePrefEdge.getThemeModel()
        )

    }

    fun openDialog() {
        // Goes through the bubble button's click listener, so it takes the same permission check
        // and may open the permission sheet.
        binding.floatButtonContainer.btnFloatingBubble.performClick()
    }

    override fun updatePremium(isEnabled: Boolean) {
        log("updatePremium : isEnabled = $isEnabled")
        if (isEnabled) {
            // INVISIBLE keeps the button's layout space while hiding it.
            binding.btnRemoveAds.visibility = View.INVISIBLE
            exitBinding.flAdMob.visibility = View.GONE
            binding.flFullScreenNative.visibility = View.GONE
            binding.rlAds.visibility = View.GONE
            isNativeAdShow = false
        } else {
            // The non-premium branch restores the remove-ads button and exit-dialog ad, but leaves
            // flFullScreenNative and rlAds as they are.
            binding.btnRemoveAds.visibility = View.VISIBLE
            exitBinding.flAdMob.visibility = View.VISIBLE
        }
        // The nav host holds the fragments on show.
        navHostFragment.childFragmentManager.fragments.forEach {
            (it as? BoostFragment)?.updatePremium(isEnabled)
            (it as? EqFragment)?.updatePremium(isEnabled)
            (it as? MusicFragment)?.updatePremium(isEnabled)
        }
    }


    private fun floatingBubble() {
        // Flips the previous state only when both permissions hold. Example: isChecked false
        // becomes true, "floating_widget_state" is stored true and the sound service starts; from
        // true it becomes false and is stored false, which updateFloatingWidget then reads as off.
        isChecked = if (permissionManager.checkOverlayPermission(this) && permissionManager.checkUsageAccess(this)) {
            //overlay and usage access granted
            !isChecked
        }else{
            // Without permissions it returns before storing the preference or logging the event.
            binding.floatButtonContainer.btnFloatingBubble.isChecked=false
            return
        }

        //store checked state
        sharedPrefManager.putBoolean("floating_widget_state", isChecked)
        if (isChecked) {
            // Only starting is handled here; the false branch stores the preference but starts
            // nothing.
            AppMethods.startSoundService(this, systemVol)
        }
        firebaseEvent("allow_permission_to_float")
    }


    /**
     * Builds a progressive source for the uri from a default data-source factory and wraps it as
     * the only child of a concatenating source.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory: DataSource.Factory =
            DefaultDataSourceFactory(this, "exoplayer-codelab")
        val videoSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(uri))
        return ConcatenatingMediaSource(videoSource)
    }

    private fun openAutoUpdateDialog() {
        // Current time in epoch milliseconds.
        val currentTime = Calendar.getInstance().time.time
        // On the first run the key is created with the current time and the update check starts at
        // once.
        if (!sharedPrefManager.contain("is_update_available")) {
            sharedPrefManager.putLong("is_update_available", currentTime)
            updateManager.start()
        } else if (currentTime >= sharedPrefManager.getLong("is_update_available", -1L)) {
            updateManager.start()
        }
    }

    private fun openBottomSheet() {
        // Returns early so a second tap does not call show on a sheet already on screen.
        if (bottomSheet.isShowing) return
        bottomSheet.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bottomSheet.show()
    }

    private fun setUpBottomNavigation() {
        binding.apply {
            eqHolderFragment.onSafeClick {
                // Each tab first returns when its destination is already current, so a repeat tap
                // neither counts toward tabChangeCount nor pushes a duplicate destination.
                navController.currentDestination?.let { destination ->
                    if (destination.id == R.id.eqHolderFragment) return@onSafeClick
                }
                // Counts a real tab change before navigating.
                AdMobUtil.tabChangeCount(this@NewHomeActivity)
                toggleBottomNavFrag(true, false, false, false)
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        // As with the other tabs, navigate runs on Main after a dispatch, once the
                        // tab highlight has already changed.
                        navController.navigate(R.id.eqHolderFragment)
                    }
                }

            }
            musicFragmentNew.onSafeClick {
                navController.currentDestination?.let { destination ->
                    if (destination.id == R.id.videoFragmentNew) return@onSafeClick
                }
                AdMobUtil.tabChangeCount(this@NewHomeActivity)
                toggleBottomNavFrag(false, true, false, false)
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        navController.navigate(R.id.videoFragmentNew)
                    }
                }

            }
            cleanerFragmentNew.onSafeClick {
                navController.currentDestination?.let { destination ->
                    if (destination.id == R.id.cleanFragmentNew) return@onSafeClick
                }
                AdMobUtil.tabChangeCount(this@NewHomeActivity)
                toggleBottomNavFrag(false, false, true, false)
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        navController.navigate(R.id.cleanFragmentNew)
                    }
                }

            }
            edgeLightning.onSafeClick {
                navController.currentDestination?.let { destination ->
                    if (destination.id == R.id.edgeLightningFragment) return@onSafeClick
                }
                AdMobUtil.tabChangeCount(this@NewHomeActivity)
                toggleBottomNavFrag(false, false, false, true)
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        navController.navigate(R.id.edgeLightningFragment)
                    }
                }

            }

        }
    }

    private fun setUpExitDialog() {

        log("setUpExitDialog")
            // The native ad is requested into flAdMob when the dialog is built, not when it is
            // shown.
            exitBinding.flAdMob.showNativeAd()

        // Not cancelable, so only the buttons close it: Yes finishes the whole task, No just
        // dismisses through its null listener, and Rate us opens the rating flow.
        exitDialog = MaterialAlertDialogBuilder(this, R.style.RoundShapeTheme).setCancelable(false)
            .setTitle(getString(R.string.exit_msg)).setPositiveButton(getString(R.string.yes)) { _, _ ->
                finishAffinity()
            }.setNegativeButton(
                getString(R.string.no), null
            ).setNeutralButton(getString(R.string.rate_us)) { _, _ ->
                CommonMethods.rateUs(this)
            }.setView(exitBinding.root).create()


    }

    private fun toggleBottomNavFrag(
        equalizer: Boolean,
        music: Boolean,
        cleaner: Boolean,
        edgeLighting: Boolean
    ) {
        // Written on every tab switch, including back-press returns to the equalizer tab.
        sharedPrefManager.putBoolean("is_fragment_navigated", true)
        binding.apply {
            // Callers pass exactly one true value, so one tab is highlighted and the other three
            // are cleared.
            eqHolderFragment.setTabSelected(equalizer)
            musicFragmentNew.setTabSelected(music)
            cleanerFragmentNew.setTabSelected(cleaner)
            edgeLightning.setTabSelected(edgeLighting)
        }

    }

    /**
     * guideStep goes from 0 to 1 here, so the first Next tap runs step 1. Each step raises it
     * by one. At 4 the guide closes and the first-install flags are saved, so it is not shown
     * again.
     */
    private fun userGuide() {
        // Loading with this activity ties the request to its lifecycle, so it ends at destroy.
        Glide.with(this).asGif().load(R.raw.loudly_gif)
            .into(object : ImageViewTarget<GifDrawable>(binding.ivGifPlay) {
                // Puts the decoded GIF into the view and starts it; a null resource clears the
                // image and nothing is started.
                override fun setResource(resource: GifDrawable?) {
                    view.setImageDrawable(resource)
                    resource?.start()
                }
            })
        guideStep++
        binding.apply {
            btnNext.setOnClickListener {
                // Step 1 swaps to the second bubble, changes the text and plays the second GIF.
                if (guideStep == 1) {
                    clBubbleGuide.visibility = View.INVISIBLE
                    clBubbleGuideTwo.visibility = View.VISIBLE
                    btnNext.text = getString(R.string.next)
                    guideStep++
                    tvText.text = getString(R.string.please_checkout_equalizer_feature)
                    Glide.with(this@NewHomeActivity).asGif()
                        .load(R.raw.home_feature_guide_2)
                        .into(object : ImageViewTarget<GifDrawable>(binding.ivGifPlay) {
                            override fun setResource(resource: GifDrawable?) {
                                view.setImageDrawable(resource)
                                resource?.start()
                            }
                        })
                } else if (guideStep == 2) {
                    // Step 2 shows the third bubble and the speaker-cleaner GIF.
                    clBubbleGuideTwo.visibility = View.INVISIBLE
                    clBubbleGuideThree.visibility = View.VISIBLE
                    btnNext.text = getString(R.string.next)
                    tvText.text = getString(R.string.please_checkout_speaker_cleaner_feature)
                    guideStep++
                    Glide.with(this@NewHomeActivity).asGif()
                        .load(R.raw.cleaner_video_user_guide)
                        .into(object : ImageViewTarget<GifDrawable>(binding.ivGifPlay) {
                            override fun setResource(resource: GifDrawable?) {
                                view.setImageDrawable(resource)
                                resource?.start()
                            }
                        })
                } else if (guideStep == 3) {
                    // Step 3 enlarges the animation holder's height and the card's width using sdp
                    // dimensions before showing the last bubble.
                    val animLayoutParams = clAnimHolder.layoutParams
                    val cvLayoutParams = cv.layoutParams

                    animLayoutParams.height =
                        resources.getDimension(com.intuit.sdp.R.dimen._420sdp).toInt()
                    cvLayoutParams.width =
                        resources.getDimension(com.intuit.sdp.R.dimen._200sdp).toInt()
                    clAnimHolder.layoutParams = animLayoutParams
                    cv.layoutParams = cvLayoutParams
                    // The changed layout params are only applied on the next layout pass, which
                    // this requests.
                    root.requestLayout()

                    clBubbleGuideThree.visibility = View.INVISIBLE
                    clBubbleGuideFour.visibility = View.VISIBLE
                    // The button reads Finish, so the next tap reaches the closing branch.
                    btnNext.text = getString(R.string.finish)
                    tvText.text = getString(R.string.please_checkout_edge_lighting_feature)
                    guideStep++
                    Glide.with(this@NewHomeActivity).asGif()
                        .load(R.raw.edge_lighting)
                        .into(object : ImageViewTarget<GifDrawable>(binding.ivGifPlay) {
                            override fun setResource(resource: GifDrawable?) {
                                view.setImageDrawable(resource)
                                resource?.start()
                            }
                        })

                } else {
                    // Any step past 3 hides the guide and stores all three first-run flags, so the
                    // guide is skipped on later launches.
                    clUserGuide.visibility = View.GONE
                    sharedPrefManager.putBoolean("is_first_install", false)
                    sharedPrefManager.putBoolean("is_first_time_open", false)
                    sharedPrefManager.putBoolean("is_tutorial_finished", true)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on to updateManager after the base handling.
        updateManager.activityResult(requestCode, resultCode)
    }
}
