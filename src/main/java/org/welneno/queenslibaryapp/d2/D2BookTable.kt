/*
 * Reads and writes rows of the BOOKS table, keyed by the pair of book identifier and patron
 * identifier. saveBook and downloadBook first look the pair up through get. They then either
 * update the found row by its id or insert a new row, each write inside its own database.use
 * block. BookParser turns a selected row into a D2Book.
 */
package org.welneno.queenslibaryapp.d2

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class D2BookTable(private var database: D2DatabaseOpenHelper) {

    companion object {
        const val BOOKS = "BOOKS"
        const val ID = "id"
        const val BOOK_IDENTIFIER = "book_identifier"
        const val PATRON_IDENTIFIER = "patron_identifier"
        const val LOCAL_FILENAME = "local_filename"
        const val CREATION_DATE = "creation_date"
        const val DOWNLOAD_DATE = "download_date"
        const val MODIFICATION_DATE = "modification_date"
    }

    class BookParser : RowParser<D2Book> {
        override fun parseRow(columns: Array<Any?>): D2Book {
            // Indexes follow the column order selected in get. A null id becomes -1 and null text
            // becomes an empty string, but local_filename and download_date stay null.
            val id = columns[0] as Long? ?: -1
            val book_identifier = columns[1] as String? ?: ""
            val patron_identifier = columns[2] as String? ?: ""
            val local_filename = columns[3] as String?
            val creation_date = columns[4] as String? ?: ""
            val download_date = columns[5] as String?
            val modification_date = columns[6] as String? ?: ""

            return D2Book(id, book_identifier, patron_identifier, local_filename, creation_date, download_date, modification_date)
        }
    }

    /**
     * Records a book for a patron without a file. An existing row only gets a fresh
     * modification_date, and a new row leaves local_filename and download_date null. The result is
     * true in every branch.
     */
    fun saveBook(identifier: String, patron: String): Boolean {
        val book = get(identifier, patron)

        // book.id is never null here, because BookParser replaces a null id with -1.
        if (book != null) {
            database.use {
                update(BOOKS,
                        MODIFICATION_DATE to UTCDateNow)
                        .whereArgs("$ID = {id}", "id" to book.id!!)
                        .exec()
            }
        } else {
            database.use {
                insert(BOOKS,
                        BOOK_IDENTIFIER to identifier,
                        PATRON_IDENTIFIER to patron,
                        CREATION_DATE to UTCDateNow,
                        MODIFICATION_DATE to UTCDateNow)
            }
        }

        return true
    }

    /**
     * On an existing row, the filename and modification_date are replaced but download_date is
     * left as it was. A new row also gets download_date set. The result is true in every branch.
     */
    fun downloadBook(identifier: String, patron: String, filename: String): Boolean {
        val book = get(identifier, patron)

        if (book != null) {
            database.use {
                update(BOOKS,
                        MODIFICATION_DATE to UTCDateNow,
                        LOCAL_FILENAME to filename)
                    .whereArgs("$ID = {id}", "id" to book.id!!)
                    .exec()
            }
        } else {
            database.use {
                insert(BOOKS,
                        BOOK_IDENTIFIER to identifier,
                        PATRON_IDENTIFIER to patron,
                        CREATION_DATE to UTCDateNow,
                        DOWNLOAD_DATE to UTCDateNow,
                        MODIFICATION_DATE to UTCDateNow,
                        LOCAL_FILENAME to filename)
            }
        }

        return true
    }

    /**
     * Named placeholders are filled by whereArgs. The result is null when no row matches, and the
     * first parsed row when several do.
     */
    fun get(identifier: String, patron: String): D2Book? {
        return database.use {
            select(BOOKS, ID, BOOK_IDENTIFIER, PATRON_IDENTIFIER, LOCAL_FILENAME, CREATION_DATE, DOWNLOAD_DATE, MODIFICATION_DATE)
                    .whereArgs("$PATRON_IDENTIFIER = {patron} AND $BOOK_IDENTIFIER = {identifier}", "patron" to patron, "identifier" to identifier)
                    .exec { parseList(BookParser()).firstOrNull() }

        }
    }
}
