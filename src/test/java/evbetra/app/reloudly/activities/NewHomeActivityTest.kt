/*
 * Robolectric tests that drive the home screen through its launcher and check navigation, the
 * guide, back handling, premium, update checks, edge lighting and the floating bubble from
 * outside. The helpers fake system state through shadows: both permissions, the running-services
 * list, and the started and stopped intents, which are read one at a time from queues on the
 * shadow application. Analytics events are found in the log under the FirebaseAnalytics tag. Tests
 * write preferences and permissions before starting the screen, since the screen reads them while
 * it is created.
 */
package evbetra.app.reloudly.activities

import android.app.*
import android.content.ComponentName
import android.content.DialogInterface.*
import android.graphics.*
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.CheckedTextView
import androidx.appcompat.app.AlertDialog
import com.example.lightningedge.service.EdgeLightingService
import com.example.lightningedge.utils.*
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.mankirat.approck.lib.activity.SubsActivity
import com.mankirat.approck.lib.admob.AdMobUtil
import evbetra.app.reloudly.bottomsheet.PermissionBottomSheet
import evbetra.app.speakerlouder90.*
import evbetra.app.speakerlouder90.activities.*
import evbetra.app.speakerlouder90.fragments.EqFragment
import evbetra.app.speakerlouder90.music_player.PlayerService
import evbetra.app.speakerlouder90.util.SoundService
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class NewHomeActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as ApplicationGlobal
    private val prefs get() = app.getSharedPreferences("app_prefs", 0)

    /** Starts the launcher, then the screen it opens; [before] gets that screen before it is created. */
    private fun startHome(before: (NewHomeActivity) -> Unit = {}): ActivityController<NewHomeActivity> {
        // The launcher turns tab counting on and queues the home intent, which is then used to
        // build NewHomeActivity.
        Robolectric.buildActivity(StartActivity::class.java).setup()
        return Robolectric.buildActivity(NewHomeActivity::class.java, nextStarted()).also {
            // Swapping updateManager's manager here takes effect before any update check that runs
            // during setup.
            before(it.get())
            it.setup()
            // Runs anything posted during setup, so the assertions see a settled screen.
            ShadowLooper.idleMainLooper()
        }
    }

    // Each call removes one intent from the queue: repeated calls read successive starts, and null
    // once it is empty.
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    /** Navigation hops through Dispatchers.IO: idles until the destination's [title] shows. */
    private fun NewHomeActivity.await(title: String) {
        // Up to 200 rounds of 10 ms, about two seconds, before failing with the expected title as
        // the message.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (binding.currentScreen.text == title) return
            Thread.sleep(10)
        }
        fail(title)
    }

    private fun grant(overlay: Boolean, usage: Boolean) {
        ShadowSettings.setCanDrawOverlays(overlay)
        // Denied usage is MODE_IGNORED, which checkUsageAccess does not count as allowed.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), app.packageName, if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    // Replaces the whole running list; with no classes it empties it.
    private fun running(vararg services: Class<*>) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setServices(services.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } })

    // Matches by prefix because each logged line is the event name followed by its parameters.
    private fun logged(event: String) = ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith(event) }

    /** The README's start command: prints the home screen's texts, saves it to target/home.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startApp() {
        val root = startHome().get().window.decorView
        println(shadowOf(root).innerText())
        // Native graphics mode makes the draw produce real pixels; the write throws if the target
        // directory does not exist.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/home.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun startShowsEqualizerAndTopButtonsOpenTheirScreens() {
        val b = startHome().get().binding
        assertEquals("Equalizer", b.currentScreen.text)
        b.btnSetting.performClick()
        // Each nextStarted call takes the next queued intent, so these checks must follow the
        // clicks in order.
        assertEquals(SettingActivity::class.java.name, nextStarted().component?.className)
        b.btnRemoveAds.performClick()
        assertEquals(SubsActivity::class.java.name, nextStarted().component?.className)
        // The plans screen gets the app's product list and the selected plan from the
        // remote-config default.
        assertEquals(app.inAppSubs.getAllProductList(), SubsActivity.plans)
        assertEquals("yearly_subs", SubsActivity.selectedId)
        b.ivCrossPromo.performClick()
        assertTrue(logged("click_promo_button"))
        assertEquals(app.packageName, nextStarted().data?.getQueryParameter("id"))
    }

    @Test
    fun guideStepsThenFinishIsRemembered() {
        val home = startHome().get()
        val b = home.binding
        // Three taps reach the fourth guide step; a fourth tap closes the guide.
        repeat(3) { b.btnNext.performClick() }
        assertEquals(home.getString(R.string.please_checkout_edge_lighting_feature), b.tvText.text)
        assertEquals(View.VISIBLE, b.clBubbleGuideFour.visibility)
        b.btnNext.performClick()
        assertEquals(View.GONE, b.clUserGuide.visibility)
        // A second launch must not show the guide again, so finishing it has to be stored.
        assertEquals(View.GONE, startHome().get().binding.clUserGuide.visibility)
    }

    @Test
    fun tabsNavigateSelectAndCountOnceIgnoringQuickRepeats() {
        val home = startHome().get()
        val b = home.binding
        val tabs = listOf(b.eqHolderFragment, b.musicFragmentNew, b.cleanerFragmentNew, b.edgeLightning)
        val count = AdMobUtil.tabCount
        // Pairs of tab index and expected title, ending back on the equalizer.
        for ((tab, title) in listOf(1 to "Play music", 2 to "Cleaner", 3 to "Edge lighting", 0 to "Equalizer")) {
            tabs[tab].performClick()
            // The second tap comes at once and must be dropped, so each tab is counted once.
            tabs[tab].performClick()
            home.await(title)
            assertEquals(listOf(tab), tabs.indices.filter { tabs[it].isSelected })
        }
        // Advancing the clock one second puts the next tap outside the quick-repeat window.
        ShadowLooper.idleMainLooper(1, SECONDS)
        tabs[0].performClick()
        // The four tab changes count one each; tapping the tab already shown adds none, giving
        // count + 4.
        assertEquals(count + 4, AdMobUtil.tabCount)
    }

    @Test
    fun backReturnsToEqualizerThenAsksToExit() {
        val home = startHome().get()
        home.binding.cleanerFragmentNew.performClick()
        home.await("Cleaner")
        // Back from another tab returns to the equalizer instead of leaving.
        home.onBackPressedDispatcher.onBackPressed()
        home.await("Equalizer")
        home.onBackPressedDispatcher.onBackPressed()
        // Back on the equalizer shows an exit dialog: its neutral button opens the store page, its
        // positive button finishes the activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(home.packageName, nextStarted().data?.getQueryParameter("id"))
        home.onBackPressedDispatcher.onBackPressed()
        dialog.getButton(BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(home.isFinishing)
    }

    @Test
    fun premiumPauseAndDestroy() {
        val controller = startHome()
        val b = controller.get().binding
        // Reaches the equalizer fragment inside the navigation host, to see whether the premium
        // flag reaches fragments.
        val eq = controller.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0] as EqFragment
        // Setting the LiveData on the main thread notifies active observers at once, so these
        // asserts need no idling.
        app.inAppSubs.isPremium.value = true
        assertEquals(View.INVISIBLE, b.btnRemoveAds.visibility)
        assertTrue(eq.isPremium)
        app.inAppSubs.isPremium.value = false
        assertEquals(View.VISIBLE, b.btnRemoveAds.visibility)
        b.rlAds.visibility = View.VISIBLE
        // Teardown must hide the ad container, stop PlayerService and turn tab counting off.
        controller.pause().stop().destroy()
        assertEquals(View.GONE, b.rlAds.visibility)
        // Drains the stopped-service queue until null, looking for PlayerService among the stops.
        assertTrue(ComponentName(app, PlayerService::class.java) in generateSequence { shadowOf(app).nextStoppedService?.component })
        assertFalse(AdMobUtil.isTabCountEnabled)
    }

    @Test
    fun updateCheckRunsFirstTimeAndThenWhenDue() {
        // Round one has no stored value and must open the update flow; round two runs after
        // is_update_available was set to Long.MAX_VALUE and must not.
        for (due in listOf(true, false)) {
            val fake = FakeAppUpdateManager(app).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }
            startHome { it.updateManager.appUpdateManager = fake }
            assertEquals(due, fake.isImmediateFlowVisible)
            prefs.edit().putLong("is_update_available", Long.MAX_VALUE).commit()
        }
    }

    @Test
    fun resumeKeepsEdgeLightingInStepWithItsSetting() {
        val edge = app.getSharedPreferences("edge_prefs", 0)
        // Width is left unset, so the theme falls back to 12.
        edge.edit().putBoolean("is_enable", true).putInt("color", Color.RED).commit()
        val controller = startHome()
        val started = shadowOf(app).nextStartedService
        assertEquals(ThemeModel(Color.RED, 12), started.getSerializableExtra(EdgeLightingService.THEME))
        // Marks the service as running, so the next resume must not start it again.
        running(EdgeLightingService::class.java)
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedService)
        edge.edit().putBoolean("is_enable", false).commit()
        controller.pause().resume()
        // With the setting off, resume must stop the same component it started.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun switchWithoutPermissionsOpensOneSheetThatSendsToSettings() {
        grant(overlay = false, usage = false)
        val home = startHome().get()
        // Opening twice must still show only one sheet.
        home.openDialog()
        home.openDialog()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val sheet = ShadowDialog.getLatestDialog() as PermissionBottomSheet
        val overlay = sheet.findViewById<CheckedTextView>(R.id.ctvOverlay)!!
        overlay.performClick()
        val toOverlay = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, toOverlay.action)
        grant(overlay = true, usage = false)
        // Delivering the settings result must refresh the sheet, so the overlay row becomes
        // checked now that it is granted.
        shadowOf(home).receiveResult(toOverlay, Activity.RESULT_OK, null)
        assertTrue(overlay.isChecked)
        sheet.findViewById<CheckedTextView>(R.id.ctvUsage)!!.performClick()
        val toUsage = nextStarted()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, toUsage.action)
        // Usage is still denied here, yet the sheet must have closed after this result.
        shadowOf(home).receiveResult(toUsage, Activity.RESULT_OK, null)
        assertFalse(sheet.isShowing)
    }

    @Test
    fun switchShowsOnOnlyWhenAllFourHoldAndTapFlipsIt() {
        lateinit var home: NewHomeActivity
        // Rounds 0 to 3 each break one condition: overlay denied, usage denied, stored state
        // false, service not running; only round 4, with all four met, shows the switch checked.
        for (off in 0..4) {
            grant(overlay = off != 0, usage = off != 1)
            prefs.edit().putBoolean("floating_widget_state", off != 2).commit()
            if (off == 3) running() else running(SoundService::class.java)
            home = startHome().get()
            assertEquals(off == 4, home.binding.floatButtonContainer.btnFloatingBubble.isChecked)
            // Creating the screen must leave the stored state as it was.
            assertEquals(off != 2, prefs.getBoolean("floating_widget_state", false))
        }
        val switch = home.binding.floatButtonContainer.btnFloatingBubble
        // From the round-4 screen, one tap turns the switch off and stores false; the next turns
        // it on, starts SoundService with the current system volume and logs the permission event.
        switch.performClick()
        assertFalse(switch.isChecked)
        assertFalse(prefs.getBoolean("floating_widget_state", true))
        switch.performClick()
        assertTrue(switch.isChecked)
        assertEquals(home.systemVol, shadowOf(app).nextStartedService.getIntExtra(SoundService.VOLUME, -1))
        assertTrue(logged("allow_permission_to_float"))
    }
}
