/*
 * Saves a locator as a type 2 annotation for the activity's bookId, through addAnnotation. The
 * note is the EditText's text at the moment of the call.
 */
package org.welneno.queenslibaryapp.d2

import android.widget.EditText
import org.readium.r2.shared.publication.Locator

class AnnotationSaveCallback(val activity: EpubActivity, val note: EditText): (Locator) -> Unit {
    override fun invoke(locator: Locator) {
        activity.apply {
            addAnnotation(
                D2Locator(
                    book_id = bookId, locator = locator, type = 2L
                ), note.text.toString()
            )
        }
    }
}
