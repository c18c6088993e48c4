/*
 * Puts a locator's highlight text into the select_text view inside withView; a null locator or
 * null text empties it.
 */
package org.welneno.queenslibaryapp.d2

import android.view.View
import android.widget.TextView
import org.welneno.queenslibaryapp.R
import org.readium.r2.shared.publication.Locator

class AnnotationHighlightCallback(val withView: View): (Locator?) -> Unit {
    override fun invoke(locator: Locator?) {
        withView.findViewById<TextView>(R.id.select_text).text = locator?.text?.highlight
    }
}
