package evbetra.app.speakerlouder90.music_player

import android.app.Service
import android.content.Intent

/** The music player's started service; nothing plays through it yet. */
class PlayerService : Service() {

    override fun onBind(intent: Intent?) = null
}
