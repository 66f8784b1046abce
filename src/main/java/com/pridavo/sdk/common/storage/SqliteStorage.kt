/*
 * Wraps a lazily opened SQLite file in the callback API. Each operation gets a new AndroidDbHelper
 * over the one shared open helper. It runs on a background thread when called from the main thread
 * and inline otherwise, then hands its result to the callback. Any throwable is logged and
 * reported, and the callback then receives a failure value instead: false, null, or a null
 * Database for transactions.
 */
package com.pridavo.sdk.common.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.ClassLogger

class SqliteStorage(name: String, initSQLs : List<String>) : AbstractDatabase(name, initSQLs) {

    private val helperLazy = lazy { OpenHelper() }

    fun getOpenHelper(): OpenHelper {
        return helperLazy.value
    }

    private fun runSafely(fn: (Database) -> Unit, fallback: (() -> Unit)? = null) {
        // When called from the main looper, the work is posted and this returns before the
        // callback runs; from any other thread the callback runs before return.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Dispatcher.executeAsync {
                try {
                    fn(AndroidDbHelper(getOpenHelper(), databaseName))
                } catch (t: Throwable) {
                    logger.error(t) { "throwable,name=${databaseName}" }
                    ErrorReporter.reportException(t, false)
                    fallback?.invoke()
                }
            }
        } else {
            try {
                fn(AndroidDbHelper(getOpenHelper(), databaseName))
            } catch (t: Throwable) {
                logger.error(t) { "throwable,name=${databaseName}" }
                ErrorReporter.reportException(t, false)
                fallback?.invoke()
            }
        }
    }

    override fun transaction(fn: (Database?) -> Unit) {
        // If fn throws partway through, it is called a second time with null, so it has to
        // tolerate null after partial work.
        runSafely(fn, { fn(null) })
    }

    override fun execute(sql: String, params: Array<Any?>, fn: (Boolean) -> Unit) {
        // execute returns Unit, so run turns success into true; a throw inside fn itself also
        // leads to fn(false).
        runSafely({ fn(it.execute(sql, *params).run { true }) }, { fn(false) })
    }

    override fun queryOne(sql: String, params: Array<Any?>, fn: (Map<String, Any?>?) -> Unit) {
        runSafely({ fn(it.queryOne(sql, *params)) }, { fn(null) })
    }

    override fun insert(sql: String, params: Array<Any?>, fn: (Long?) -> Unit) {
        runSafely({ fn(it.insert(sql, *params)) }, { fn(null) })
    }

    override fun queryAll(sql: String, params: Array<Any?>, fn: (List<Map<String, Any?>>?) -> Unit) {
        runSafely({ fn(it.query(sql, *params)) }, { fn(null) })
    }

    /**
     * The database file is "gg_os_<name>.db" at version 1; upgrades and downgrades are only
     * reported and change no schema.
     */
    inner class OpenHelper : SQLiteOpenHelper(ActivityTracker.activity, "gg_os_$databaseName.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase?) {
            // The setup statements run in list order, and only when the file is first created.
            initSqls.forEach { db!!.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            ErrorReporter.reportException(NamedException("db_onUpgrade", "name=${databaseName},oldVersion=${oldVersion},newVersion=${newVersion}"))
        }

        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            ErrorReporter.reportException(NamedException("db_onDowngrade", "name=${databaseName},oldVersion=${oldVersion},newVersion=${newVersion}"))

        }

        override fun onOpen(db: SQLiteDatabase?) {
            super.onOpen(db)
            // Enable write-ahead logging
            setWriteAheadLoggingEnabled(true)
        }

    }
    private companion object {
        val logger = ClassLogger(AbstractDatabase::class)
    }

}
