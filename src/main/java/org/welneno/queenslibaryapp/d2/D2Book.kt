/*
 * Holds one stored book row, whose dates default to the UTC time when it is constructed.
 */
package org.welneno.queenslibaryapp.d2

class D2Book(var id: Long? = null, var book_identifier: String, var patron_identifier: String, var local_filename: String? = null, var creation_date: String = UTCDateNow, var download_date: String? = null, var modification_date: String = UTCDateNow)
