/*
 * Screens that each show only their title as a text view. Each reads the premium flag once, when
 * the fragment object is built, and afterwards changes only through updatePremium; it does not
 * observe the flag itself.
 */
package evbetra.app.speakerlouder90.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R

/** A screen showing its title; premium is kept for whatever the screen shows later. */
open class ScreenFragment(private val title: Int) : Fragment() {

    /**
     * Comparing with true turns a null value into false, so an unset flag counts as not premium.
     */
    var isPremium = ApplicationGlobal.getInstance().inAppSubs.isPremium.value == true
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(inflater.context).apply { setText(title) }

    fun updatePremium(isEnabled: Boolean) {
        isPremium = isEnabled
    }
}

/**
 * BoostFragment shows the same equalizer title as EqFragment.
 */
class BoostFragment : ScreenFragment(R.string.equalizer)
class EqFragment : ScreenFragment(R.string.equalizer)
class MusicFragment : ScreenFragment(R.string.play_music)
class CleanFragment : ScreenFragment(R.string.cleaner)
class EdgeLightingFragment : ScreenFragment(R.string.edge_lighting)
