/*
 * Runs SQL through one SQLiteOpenHelper. Reads use its readable database and turn each Cursor row
 * into a column-name map; writes and transactions use its writable database. Every failure is
 * rethrown as an Exception whose message names the database, the failing step and, for statements,
 * the SQL. A transaction is opened with begin and ended by commit or close on the same helper's
 * writable database.
 */
package com.pridavo.sdk.common.storage

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

class AndroidDbHelper(val openHelper: SQLiteOpenHelper, val dbName: String) : Database {

    private fun findByStatement(sql: String, vararg arr: Any?): Map<String, Any?> {
        var stmt: Cursor? = null
        try {
            stmt = openHelper.readableDatabase.rawQuery(sql, toStringArray(*arr))
            // Only the first row is read; with no rows the result is an empty map, not null.
            return if (stmt.moveToNext()) readRow(stmt) else mapOf()
        } catch (t: Throwable) {
            throw wrapError(t, "find_fail", "sql=$sql")
        } finally {
            stmt?.close()
        }
    }

    private fun queryByStatement(sql: String, vararg arr: Any?): List<Map<String, Any?>> {
        val list = mutableListOf<Map<String, Any?>>()
        var stmt: Cursor? = null
        try {
            stmt = openHelper.readableDatabase.rawQuery(sql, toStringArray(*arr))
            while (stmt.moveToNext()) {
                list.add(readRow(stmt))
            }
        } catch (t: Throwable) {
            throw wrapError(t, "query_fail", "sql=$sql")
        } finally {
            stmt?.close()
        }
        return list
    }

    private fun execByStatement(sql: String, vararg arr: Any?) {
        try {
            // Unlike the queries, bind arguments reach execSQL unconverted, so numbers and blobs
            // keep their types.
            openHelper.writableDatabase.execSQL(sql, arr)
        } catch (t: Throwable) {
            throw wrapError(t, "exec_fail", "sql=$sql")
        }
    }

    private fun wrapError(t: Throwable, scene: String, msg: String?): Exception {
        return Exception("[DBHelperInternalAndroid]db=$dbName,$scene,$msg", t)
    }

    private fun toStringArray(vararg arr: Any?): Array<String?> {
        // rawQuery accepts only strings, so each argument is stringified and null becomes an empty
        // string; 42 binds as "42".
        return arr.map { it?.toString() ?: "" }.toTypedArray()
    }

    private fun readRow(stmt: Cursor): Map<String, Any?> {
        // A column stored as INTEGER comes back as Long, REAL as Double, BLOB as ByteArray, NULL
        // as null and anything else as String; when two columns share a name, the later one wins
        // in the map.
        return stmt.columnNames.mapIndexed { index, columnName ->
            val value = when (stmt.getType(index)) {
                Cursor.FIELD_TYPE_INTEGER -> stmt.getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> stmt.getDouble(index)
                Cursor.FIELD_TYPE_BLOB -> stmt.getBlob(index)
                Cursor.FIELD_TYPE_NULL -> null
                else -> stmt.getString(index)
            }
            columnName to value
        }.toMap()
    }

    override fun queryOne(sql: String, vararg arr: Any?): Map<String, Any?> {
        return findByStatement(sql, *arr)
    }

    override fun query(sql: String, vararg arr: Any?): List<Map<String, Any?>> {
        return queryByStatement(sql, *arr)
    }

    override fun begin() {
        try {
            openHelper.writableDatabase.beginTransaction()
        } catch (t: Throwable) {
            throw wrapError(t, "begin_fail", null)
        }
    }

    override fun commit() {
        val database = openHelper.writableDatabase
        try {
            synchronized(database) {
                database.setTransactionSuccessful()
                database.endTransaction()
            }
        } catch (t: Throwable) {
            throw wrapError(t, "commit_fail", null)
        }
    }

    /**
     * Ends the transaction without marking it successful, so SQLite discards its changes.
     */
    override fun close() {
        try {
            openHelper.writableDatabase.endTransaction()
        } catch (t: Throwable) {
            throw wrapError(t, "rollback_fail", null)
        }
    }

    override fun insert(sql: String, vararg arr: Any?): Long {
        return openHelper.writableDatabase.run {
            // Locking the database object keeps other code that locks it from running between the
            // INSERT and the rowid lookup; a null rowid yields 0, and an insert that assigns rowid
            // 7 returns 7L.
            synchronized(this) {
                execSQL(sql, arr)
                (queryOne("select last_insert_rowid() as a")["a"] as Long?) ?: 0L
            }
        }
    }

    override fun execute(sql: String, vararg arr: Any?) {
        execByStatement(sql, *arr)
    }
}
