/*
 * Stand-in for JetBrains Anko SQLite (org.jetbrains.anko.db), which no registry serves: only the
 * members that the project calls, on Android's SQLite.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An open helper whose use {} runs a block on its database, one block at a time; the database is
 * closed when the outermost block ends.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {

    @PublishedApi
    internal var uses = 0

    /**
     * The whole block runs under the helper's lock, so a block on another thread waits until this
     * one ends; Anko's helper locks only while it counts opens and closes.
     */
    inline fun <T> use(f: SQLiteDatabase.() -> T): T = synchronized(this) {
        uses++
        try {
            writableDatabase.f()
        } finally {
            if (--uses == 0) close()
        }
    }
}

class SqlType(val text: String) {
    operator fun plus(modifier: SqlType): SqlType = SqlType("$text ${modifier.text}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val exists = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $exists`$tableName`(${columns.joinToString(", ") { "`${it.first}` ${it.second.text}" }})")
}

private fun contentValues(pairs: Array<out Pair<String, Any?>>) = ContentValues().apply {
    for ((key, value) in pairs) when (value) {
        null -> putNull(key)
        is Int -> put(key, value)
        is Long -> put(key, value)
        is Double -> put(key, value)
        is Boolean -> put(key, value)
        is ByteArray -> put(key, value)
        else -> put(key, value.toString())
    }
}

/**
 * Returns the new row's id, or -1 when the insert fails.
 */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, contentValues(values))

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (where, whereArgs) = bind(whereClause, args)
    return delete(tableName, where, whereArgs)
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

/**
 * Turns each {name} of where into a SQL parameter bound to that name's value.
 */
private fun bind(where: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val named = args.toMap()
    val bound = mutableListOf<String>()
    // Each value is bound as a string parameter, whereas Anko writes it into the SQL text and
    // quotes strings. A name with no value throws NoSuchElementException from getValue.
    val sql = Regex("\\{(\\w+)\\}").replace(where) { match ->
        bound.add(named.getValue(match.groupValues[1]).toString())
        "?"
    }
    return sql to bound.toTypedArray()
}

class UpdateQueryBuilder(val db: SQLiteDatabase, val tableName: String, val values: Array<out Pair<String, Any?>>) {
    private var where: Pair<String, Array<String>>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply { where = bind(select, args) }

    fun exec(): Int = db.update(tableName, contentValues(values), where?.first, where?.second)
}

class SelectQueryBuilder(val db: SQLiteDatabase, val tableName: String, val columns: Array<out String>) {
    private var where: Pair<String, Array<String>>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply { where = bind(select, args) }

    fun <T> exec(f: Cursor.() -> T): T = db.query(tableName, columns, where?.first, where?.second, null, null, null).use { it.f() }
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

fun <T> Cursor.parseList(parser: RowParser<T>): List<T> {
    val rows = mutableListOf<T>()
    while (moveToNext()) {
        rows.add(parser.parseRow(Array(columnCount) { column ->
            when (getType(column)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(column)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(column)
                Cursor.FIELD_TYPE_STRING -> getString(column)
                Cursor.FIELD_TYPE_BLOB -> getBlob(column)
                else -> null
            }
        }))
    }
    return rows
}
