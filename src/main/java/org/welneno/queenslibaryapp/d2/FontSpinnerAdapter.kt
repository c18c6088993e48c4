/*
 * Fills the font spinner's drop-down from the fonts array. The row at the stored fontFamily index
 * is drawn white on black and every other row black on white.
 */
package org.welneno.queenslibaryapp.d2

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import org.welneno.queenslibaryapp.R
import org.readium.r2.shared.Enumerable

class FontSpinnerAdapter(fonts: Array<String>, private val fontFamily: Enumerable, context: Context) : ArrayAdapter<String>(context, R.layout.item_spinner_font, fonts) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Passes null instead of convertView, so each row is inflated fresh and a reused row never
        // keeps another row's colours.
        val view: View = super.getDropDownView(position, null, parent)
        // Reads fontFamily.index on each call, so the highlight follows the latest choice stored
        // by the item listener.
        if (position == fontFamily.index) {
            view.setBackgroundColor(Color.BLACK)
            view.findViewById<TextView>(android.R.id.text1).setTextColor(Color.WHITE)
        } else {
            view.setBackgroundColor(Color.WHITE)
            view.findViewById<TextView>(android.R.id.text1).setTextColor(Color.BLACK)
        }
        return view
    }
}
