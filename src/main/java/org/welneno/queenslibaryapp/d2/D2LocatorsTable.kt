/*
 * Stores Readium locators for each book as JSON text in a LOCATORS table through the Anko SQLite
 * helper, and touches the owning row in BOOKS on most writes. The queries use type 0 for the
 * reading-progress locator, 1 for bookmarks and 2 for highlights. Save paths first look up an
 * existing row, so progression is rewritten in place rather than duplicated. Every select lists
 * the same five columns in the order that LocatorParser reads by position.
 */
package org.welneno.queenslibaryapp.d2

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

class D2LocatorsTable(private val database: D2DatabaseOpenHelper) {

    /*
      SAVING A LOCATOR FOR PROGRESSION
    */
    fun saveProgression(book_id: Long, locator: Locator): Boolean {
        //Save read locator (progression)
        val previous_locator = getLocator(book_id, 0)
        // When a type-0 row already exists, it is rewritten in place, so this path keeps at most
        // one progression row per book.
        if (previous_locator != null) {
            return database.use {
                update(LOCATORS, JSON to locator.toJSON().toString(), MODIFICATION_DATE to UTCDateNow).whereArgs("$ID = {id}", "id" to previous_locator.id!!).exec()
                //Update parent book date
                updateBook(book_id)

                // Returns true whatever the update or the book-date change reports.
                true
            }
        }else{
            return database.use {

                insert(LOCATORS, BOOK_ID to book_id,
                        TYPE to 0,
                        MODIFICATION_DATE to UTCDateNow,
                        JSON to locator.toJSON().toString())

                //Update parent book date
                updateBook(book_id)

                // Returns true without looking at the insert's row id.
                true
            }
        }
    }

    fun addLocator(book_id: Long, type: Int, locator: Locator): Boolean {
        // Type 0 goes through saveProgression, but the result comes from a second updateBook call,
        // so it reports whether the book row was updated rather than whether the locator was
        // saved.
        if (type == 0) {
            //progression read locator
            saveProgression(book_id, locator)
            return updateBook(book_id)
        } else {
            val id = database.use {
                insert(LOCATORS, BOOK_ID to book_id,
                        TYPE to type,
                        MODIFICATION_DATE to UTCDateNow,
                        JSON to locator.toJSON().toString())

            }

            // Anko's insert returns the new row id, or -1 on failure, so a positive id means the
            // row was written.
            return if (id > 0) {
                //Update parent book date
                updateBook(book_id)
                true
            } else
                false
        }
    }

    fun deleteLocator(id: Long): Boolean {
        // The locator is read first to learn its book_id. The book date is then touched before the
        // delete runs. A missing id returns false without changing anything.
        getLocator(id)?.let {
            updateBook(it.book_id)
            return database.use {
                delete(LOCATORS, "$ID = {id}", "id" to it.id!!) > 0
            }
        }
        return false
    }

    fun updateLocator(d2locator: D2Locator): Boolean {
        database.use {
            val rowsAffected = update(LOCATORS,
                    JSON to d2locator.locator.toJSON().toString(),
                    MODIFICATION_DATE to UTCDateNow)
                    .whereArgs("$ID = {id}", "id" to d2locator.id!!).exec()

            // True only when the row with that id was changed; the book's modification date is
            // left alone here.
            return rowsAffected > 0
        }
    }

    fun updateBook(book_id: Long): Boolean {

        // An unknown book id returns false without issuing an update.
        getBook(book_id)?.let {
            //Update the book's modification date
            database.use {
                val rowsAffected = update(BOOKS,
                        MODIFICATION_DATE to UTCDateNow)
                        .whereArgs("$ID = {id}", "id" to it.id!!).exec()

                return rowsAffected > 0
            }
        }
        return false
    }

    /**
     * Matches a type-1 row whose stored JSON string equals the new locator's serialization
     * exactly, so any difference in the text counts as a new bookmark.
     */
    fun bookmarkExists(newBookmark: D2Locator): D2Locator? {
        return database.use {
            select(LOCATORS, ID, BOOK_ID, JSON, TYPE, MODIFICATION_DATE)
                    .whereArgs("$BOOK_ID = {book_id} AND $TYPE = {type} AND $JSON = {json}",
                            "book_id" to newBookmark.book_id, "type" to 1, "json" to newBookmark.locator.toJSON().toString())
                    .exec { parseList(LocatorParser()).firstOrNull() }

        }
    }

    /**
     * Same exact-JSON match as bookmarkExists but across every type, returning the first row
     * found.
     */
    fun exists(newBookmark: D2Locator): D2Locator? {
        return database.use {
            select(LOCATORS, ID, BOOK_ID, JSON, TYPE, MODIFICATION_DATE)
                    .whereArgs("$BOOK_ID = {book_id} AND $JSON = {json}",
                            BOOK_ID to newBookmark.book_id, JSON to newBookmark.locator.toJSON().toString())
                    .exec { parseList(LocatorParser()).firstOrNull() }

        }
    }

    fun bookmarkList(book_id: Long): List<D2Locator> {
        return database.use {
            select(LOCATORS, ID, BOOK_ID, JSON, TYPE, MODIFICATION_DATE)
                    .whereArgs("$BOOK_ID = {book_id} AND $TYPE = {type}", BOOK_ID to book_id, TYPE to 1)
                    .exec { parseList(LocatorParser()) }
        }
    }

    fun highlightList(book_id: Long): List<D2Locator> {
        return database.use {
            select(LOCATORS, ID, BOOK_ID, JSON, TYPE, MODIFICATION_DATE)
                    .whereArgs("$BOOK_ID = {book_id} AND $TYPE = {type}", BOOK_ID to book_id, TYPE to 2)
                    .exec { parseList(LocatorParser()) }
        }
    }

    /**
     * saveProgression calls this with type 0. When several rows match, only the first returned is
     * used.
     */
    fun getLocator(book_id: Long, type: Long): D2Locator? {
        return database.use {
            select(LOCATORS, ID, BOOK_ID, JSON, TYPE, MODIFICATION_DATE)
                    .whereArgs("$BOOK_ID = {book_id} AND $TYPE = {type}",
                            BOOK_ID to book_id,
                            TYPE to type)
                    .exec { parseList(LocatorParser()).firstOrNull() }

        }
    }

    fun getLocator(id: Long): D2Locator? {
        return database.use {
            select(LOCATORS, ID, BOOK_ID, JSON, TYPE, MODIFICATION_DATE)
                    .whereArgs("$ID = {id}",
                            ID to id)
                    .exec { parseList(LocatorParser()).firstOrNull() }

        }
    }

    fun getBook(id: Long): D2Book? {
        return database.use {
            // The column order here must match what D2BookTable.BookParser expects.
            select(BOOKS, ID, D2BookTable.BOOK_IDENTIFIER, D2BookTable.PATRON_IDENTIFIER, D2BookTable.LOCAL_FILENAME, D2BookTable.CREATION_DATE, D2BookTable.DOWNLOAD_DATE, MODIFICATION_DATE)
                    .whereArgs("$ID = {id}", ID to id)
                    .exec { parseList(D2BookTable.BookParser()).firstOrNull() }

        }
    }

    /**
     * Columns are read by index, so every select feeding this parser must list id, book_id, json,
     * type, modification_date in that order.
     */
    class LocatorParser : RowParser<D2Locator> {
        override fun parseRow(columns: Array<Any?>): D2Locator {

            // Null columns fall back to defaults: id -1, book_id 0, type 0, date as an empty
            // string.
            val id = columns[0] as Long? ?: -1
            val book_id = columns[1] as Long? ?: 0
            val json = columns[2] as String?
            val type = columns[3] as Long? ?: 0
            val modification_date = columns[4] as String? ?: ""

            // A null json column, invalid JSON or a null result from Locator.fromJSON throws here,
            // which fails the whole parseList call.
            val locator = Locator.fromJSON(JSONObject(json!!))!!

            return D2Locator(id, book_id, locator, type, modification_date)

        }
    }

    companion object {
        /**
         * Table and column names shared by every query above; BOOKS is used only for lookups and
         * modification-date updates.
         */
        const val LOCATORS = "LOCATORS"
        const val BOOKS = "BOOKS"

        const val ID = "id"
        const val BOOK_ID = "book_id"
        const val TYPE = "type"
        const val JSON = "json"
        const val MODIFICATION_DATE = "modification_date"
    }
}
