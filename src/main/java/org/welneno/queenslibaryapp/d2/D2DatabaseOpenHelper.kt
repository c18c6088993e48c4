/*
 * Defines the SQLite schema for the database file d2_database at version 1, creating a locator
 * table and a book table, each with an auto-incremented integer id. getInstance hands out one
 * lazily built helper tied to the application context. The book columns are created in the same
 * order that D2BookTable selects and parses them.
 */
package org.welneno.queenslibaryapp.d2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class D2DatabaseOpenHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "d2_database", null, D2DatabaseOpenHelper.DATABASE_VERSION) {
    companion object {
        private const val DATABASE_VERSION = 1
        private var instance: D2DatabaseOpenHelper? = null

        /**
         * Synchronized so concurrent first calls build only one helper, and the application
         * context is stored instead of the caller's context.
         */
        @Synchronized fun getInstance(ctx: Context): D2DatabaseOpenHelper {
            if (instance == null) {
                instance = D2DatabaseOpenHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Runs when the database file is first created. The true flag adds IF NOT EXISTS, so a table
     * that is already there is left alone.
     */
    override fun onCreate(db: SQLiteDatabase) {

        // Here you create tables
        db.createTable(D2LocatorsTable.LOCATORS, true,
                D2LocatorsTable.ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                D2LocatorsTable.BOOK_ID to INTEGER,
                D2LocatorsTable.JSON to TEXT,
                D2LocatorsTable.TYPE to INTEGER,
                D2LocatorsTable.MODIFICATION_DATE to TEXT)

        db.createTable(D2BookTable.BOOKS, true,
                D2BookTable.ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                D2BookTable.BOOK_IDENTIFIER to TEXT,
                D2BookTable.PATRON_IDENTIFIER to TEXT,
                D2BookTable.LOCAL_FILENAME to TEXT,
                D2BookTable.CREATION_DATE to TEXT,
                D2BookTable.DOWNLOAD_DATE to TEXT,
                D2BookTable.MODIFICATION_DATE to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
