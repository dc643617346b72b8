/*
 * Settings screen whose whole content is a single text view reading Settings.
 */
package evbetra.app.speakerlouder90.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Settings" })
    }
}
