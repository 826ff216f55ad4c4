/*
 * Keeps insights as JSON text in one SQLite table, each with an optional path to a screenshot not
 * yet uploaded. LiteralDatabase owns the schema and hands out a single InsightDao. rows splits the
 * table by whether file is set. update writes the new JSON and clears file, which moves a row from
 * the upload set to the send set. delete removes rows by id.
 */
package ai.literal.core.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LiteralDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "literal.db", null, 1) {
    private val insights = InsightDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE insights (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL, file TEXT)")
    }

    /**
     * The version is 1 and there are no upgrade steps, so a changed CREATE TABLE reaches only new
     * installs, because onCreate runs only when the database file does not yet exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun insights(): InsightDao = insights

    companion object {
        @JvmStatic
        fun create(context: Context): LiteralDatabase = LiteralDatabase(context)
    }
}

/** A stored insight; [file] is a screenshot still waiting for its upload. */
class InsightRow(val id: Long, val json: String, val file: String?)

class InsightDao(private val helper: SQLiteOpenHelper) {
    fun insert(json: String, file: String? = null): Long =
        helper.writableDatabase.insert("insights", null, ContentValues().apply {
            put("json", json)
            put("file", file)
        })

    /** Rows ready to send, or with [withFile] the ones whose file is still to upload. */
    fun rows(withFile: Boolean = false): List<InsightRow> =
        helper.readableDatabase.query(
            "insights", null, if (withFile) "file IS NOT NULL" else "file IS NULL",
            null, null, null, "id"
        ).use { c ->
            generateSequence { if (c.moveToNext()) InsightRow(c.getLong(0), c.getString(1), c.getString(2)) else null }.toList()
        }

    fun update(id: Long, json: String) {
        helper.writableDatabase.update("insights", ContentValues().apply {
            put("json", json)
            putNull("file")
        }, "id = ?", arrayOf(id.toString()))
    }

    fun delete(rows: List<InsightRow>) {
        rows.forEach { helper.writableDatabase.delete("insights", "id = ?", arrayOf(it.id.toString())) }
    }
}
