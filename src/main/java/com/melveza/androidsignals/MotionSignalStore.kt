/*
 * Buffers JSON payload strings in a local SQLite table so they can be read back oldest-first in
 * batches and removed by id afterwards. insert stores a payload stamped with the current time,
 * then calls pruneIfNeeded, which drops the oldest rows once the row count passes a cap. loadBatch
 * returns rows with their ids, and those ids are what deleteByIds accepts. The helper is built on
 * the application context, so the store does not hold on to the caller's context.
 */
package com.melveza.androidsignals

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MotionSignalStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    companion object {
        private const val DATABASE_NAME = "melveza_motion_signals.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "motion_signal_buffer"
        /**
         * Default batch size for loadBatch; it is public so callers can use the same value.
         */
        const val MAX_UPLOAD_BATCH = 50
        /**
         * Pruning starts only once the count exceeds this, that is at 2001 rows.
         */
        private const val MAX_BUFFERED_ROWS = 2000L
        /**
         * Rows dropped per prune; at 2001 rows one prune removes the 200 lowest ids, leaving 1801.
         */
        private const val PRUNE_CHUNK = 200
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              payload TEXT NOT NULL,
              created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Any version change drops the table and recreates it, so buffered rows are discarded.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun insert(payloadJson: String) {
        val values = ContentValues().apply {
            put("payload", payloadJson)
            put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insert(TABLE_NAME, null, values)
        // Runs after the insert, so the new row counts toward the cap.
        pruneIfNeeded()
    }

    /**
     * Rows come back in ascending autoincrement id, so the oldest come first; the limit is passed
     * as a string because that is the query's limit parameter type. An empty table gives an empty
     * list.
     */
    fun loadBatch(limit: Int = MAX_UPLOAD_BATCH): List<BufferedSignal> {
        val rows = mutableListOf<BufferedSignal>()
        readableDatabase
            .query(
                TABLE_NAME,
                arrayOf("id", "payload"),
                null,
                null,
                null,
                null,
                "id ASC",
                limit.toString(),
            )
            .use { cursor ->
                while (cursor.moveToNext()) {
                    rows += BufferedSignal(id = cursor.getLong(0), payloadJson = cursor.getString(1))
                }
            }
        return rows
    }

    fun deleteByIds(ids: List<Long>) {
        // Returns early so no delete is issued for an empty id list.
        if (ids.isEmpty()) return
        // For ids [3, 7] this builds "?,?" and binds "3" and "7" as arguments.
        val placeholders = ids.joinToString(",") { "?" }
        writableDatabase.delete(
            TABLE_NAME,
            "id IN ($placeholders)",
            ids.map { it.toString() }.toTypedArray(),
        )
    }

    fun count(): Long {
        // Returns 0 if the cursor yields no row.
        return readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    private fun pruneIfNeeded() {
        if (count() <= MAX_BUFFERED_ROWS) return
        writableDatabase.execSQL(
            """
            DELETE FROM $TABLE_NAME WHERE id IN (
              SELECT id FROM $TABLE_NAME ORDER BY id ASC LIMIT $PRUNE_CHUNK
            )
            """.trimIndent(),
        )
    }

    /**
     * The id lets a caller delete exactly the rows it loaded.
     */
    data class BufferedSignal(
        val id: Long,
        val payloadJson: String,
    )
}
