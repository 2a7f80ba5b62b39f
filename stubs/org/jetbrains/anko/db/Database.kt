// Stand-in for Anko SQLite (org.jetbrains.anko.db): the helper, DDL, select/update/insert and class parser that
// DbHelper calls, run on Android's SQLite with {name} placeholders bound as parameters.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1) :
        SQLiteOpenHelper(ctx, name, factory, version) {
    private var users = 0

    /** Nested calls share one open database; it is closed when the outermost call returns. */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = writableDatabase
        users++
        try {
            return db.f()
        } finally {
            if (--users == 0) close()
        }
    }
}

class SqlType(val definition: String) {
    operator fun plus(m: SqlType) = SqlType("$definition ${m.definition}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")
val NOT_NULL = SqlType("NOT NULL")
fun DEFAULT(value: String) = SqlType("DEFAULT $value")

/**
 * Only ASC here; Anko's enum also has DESC.
 */
enum class SqlOrderDirection { ASC }

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) =
        execSQL(columns.joinToString(", ", "CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}`$tableName`(", ")") {
            "${it.first} ${it.second.definition}"
        })

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) =
        execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")

/** Replaces each {name} in [select] by ? (NULL for a null value) and adds its value to [out]. */
private fun bind(select: String, args: Array<out Pair<String, Any?>>, out: MutableList<String>): String {
    val values = args.toMap()
    return Regex("\\{([^}]+)\\}").replace(select) { m ->
        values.getValue(m.groupValues[1])?.let { out.add(it.toString()); "?" } ?: "NULL"
    }
}

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { cv ->
    for ((k, v) in this) when (v) {
        // Only null, Int and Long keep their type; any other value, Double, Boolean and ByteArray
        // included, is stored as its string, where Anko puts each of those with its own
        // ContentValues type.
        null -> cv.putNull(k)
        is Int -> cv.put(k, v)
        is Long -> cv.put(k, v)
        else -> cv.put(k, v.toString())
    }
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val columns: Array<out String>) {
    private var where: String? = null
    private val args = ArrayList<String>()
    private var order: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any?>) = apply { where = bind(select, args, this.args) }

    /**
     * Each call replaces the earlier ordering, so only the last orderBy counts, where Anko's
     * builder keeps every call and orders by all of them.
     */
    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply { order = "$value $direction" }

    fun <T> exec(f: Cursor.() -> T): T =
            db.query(table, if (columns.isEmpty()) null else columns, where, args.toTypedArray(), null, null, order).use { it.f() }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val values: Array<out Pair<String, Any?>>) {
    private var where: String? = null
    private val args = ArrayList<String>()

    fun whereArgs(select: String, vararg args: Pair<String, Any?>) = apply { where = bind(select, args, this.args) }

    fun exec(): Int = db.update(table, values.toContentValues(), where, args.toTypedArray())
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long = insert(tableName, null, values.toContentValues())

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

fun <T> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    moveToPosition(-1)
    while (moveToNext()) {
        list.add(parser.parseRow(Array(columnCount) {
            when (getType(it)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> getLong(it)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
                Cursor.FIELD_TYPE_BLOB -> getBlob(it)
                else -> getString(it)
            }
        }))
    }
    return list
}

inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

/** Builds T through its public constructor whose parameters match the row's columns, in column order. */
@PublishedApi
internal fun <T> classParser(clazz: Class<T>) = object : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        val ctor = clazz.constructors.single { it.parameterCount == columns.size }
        val values = Array(columns.size) { i ->
            val v = columns[i]
            when (ctor.parameterTypes[i]) {
                Int::class.java, Int::class.javaObjectType -> v?.toString()?.toInt()
                Float::class.java, Float::class.javaObjectType -> v?.toString()?.toFloat()
                String::class.java -> v?.toString()
                else -> v
            }
        }
        @Suppress("UNCHECKED_CAST")
        return ctor.newInstance(*values) as T
    }
}
