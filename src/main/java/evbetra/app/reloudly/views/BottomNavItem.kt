/*
 * Text tab whose selected state also picks its text colour, pink when selected and the idle colour
 * otherwise, so setTabSelected keeps both in step.
 */
package evbetra.app.reloudly.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import evbetra.app.speakerlouder90.R

class BottomNavItem(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setTabSelected(selected: Boolean) {
        isSelected = selected
        setTextColor(ContextCompat.getColor(context, if (selected) R.color.app_pink else R.color.tab_idle))
    }
}
