/*
 * Opens one helper and hands it to both the locator and book tables.
 */
package org.welneno.queenslibaryapp.d2

import android.content.Context

class D2Database(context: Context) {
    private val shared = D2DatabaseOpenHelper(context)

    var locators = D2LocatorsTable(shared)
    var books = D2BookTable(shared)
}
