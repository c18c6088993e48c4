/*
 * Holds one stored reading position, a Locator linked to a book id.
 */
package org.welneno.queenslibaryapp.d2

import org.readium.r2.shared.publication.Locator

class D2Locator(var id: Long? = null, var book_id: Long, var locator: Locator, var type: Long, var modification_date: String = UTCDateNow)
