/*
 * Applies a font chosen in the spinner: position 0 turns the font override off and any other
 * position turns it on. Both settings are then updated and pushed to the view CSS, override first.
 * Last, the spinner's first child is restyled in black at 16sp.
 */
package org.welneno.queenslibaryapp.d2

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import org.readium.r2.shared.Enumerable
import org.readium.r2.shared.Switchable

class FontItemSelectedListener(val fontFamily: Enumerable, val fontOverride: Switchable, val settings: UserSettings) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        fontFamily.index = pos
        // For example, pos 2 stores index 2 with the override on, and pos 0 stores index 0 with it
        // off.
        fontOverride.on = (pos != 0)
        settings.updateSwitchable(fontOverride)
        settings.updateEnumerable(fontFamily)
        settings.updateViewCSS(fontOverride)
        settings.updateViewCSS(fontFamily)
        (parent.getChildAt(0) as TextView?)?.setTextColor(Color.BLACK)
        (parent.getChildAt(0) as TextView?)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
    }
    
    /**
     * An empty selection leaves every setting as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
