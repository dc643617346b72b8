/*
 * Base for screens built from a view binding. onCreate gets the binding from the subclass, makes
 * its root the content view, then passes every change of the premium flag to updatePremium while
 * the activity's lifecycle is active.
 */
package evbetra.app.reloudly.activities

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.example.lightningedge.utils.SharePrefEdge
import com.google.firebase.analytics.FirebaseAnalytics
import com.mankirat.approck.lib.InAppSubs
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.util.PermissionManager
import evbetra.app.speakerlouder90.util.SharedPrefManager
import evbetra.app.speakerlouder90.util.UpdateManager

abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {

    /**
     * Tag used by log; it stays BaseActivity unless a subclass overrides it.
     */
    open var className: String = "BaseActivity"
    lateinit var binding: VB
    val sharedPrefManager by lazy { SharedPrefManager(this) }
    val permissionManager = PermissionManager()
    val sharePrefEdge by lazy { SharePrefEdge(this) }
    val updateManager by lazy { UpdateManager(this) }
    /**
     * Read through the application object on each access, so it only works once
     * ApplicationGlobal.onCreate has run.
     */
    val inAppSubs: InAppSubs? get() = ApplicationGlobal.getInstance().inAppSubs
    val firebaseRemoteConfig get() = ApplicationGlobal.getInstance().firebaseRemoteConfig
    val systemVol get() = (getSystemService(AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC)

    abstract fun getViewBinding(): VB

    open fun updatePremium(isEnabled: Boolean) {}

    /**
     * Reading binding before onCreate sets it throws, so code that may run earlier checks this
     * first.
     */
    fun isBindingInitialized() = ::binding.isInitialized

    fun log(msg: String) = Log.d(className, msg)

    fun firebaseEvent(name: String) = FirebaseAnalytics.getInstance(this).logEvent(name, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getViewBinding is called only here, once per creation, so subclasses cannot use binding
        // before super.onCreate.
        binding = getViewBinding()
        setContentView(binding.root)
        inAppSubs?.isPremium?.observe(this) { updatePremium(it) }
    }
}
