/*
 * Keeps push events queued as rows of auto id, path and data in a named table, and reads them back
 * lowest id first. The database is obtained lazily through dbHolder, and each operation reports
 * its result through a callback instead of a return value.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.common.storage.AbstractDatabase

/**
 * SqlitePushEventStore - a simple local queue of push events, backed by a SQL table.
 */
open class SqlitePushEventStore(
    private val tbl: String,
    private val dbHolder: () -> AbstractDatabase,
) : PushEventStore {
    /**
     * Lazy, so dbHolder is not invoked until the first insert, delete or loadFirst.
     */
    private val database by lazy { dbHolder() }

    override fun insert(path: String, data: String, fn: (Any?) -> Unit) {
        // The null lets AUTOINCREMENT assign the id; tbl is interpolated into the SQL, so it has
        // to name an existing table such as sdk_log or app_log.
        database.insert(
            "insert into $tbl values(null, ?, ?)",
            arrayOf(path, data)
        ) {
            fn(it)
        }
    }

    override fun delete(id: Any, fn: (Boolean) -> Unit) {
        database.execute("delete from $tbl where id = ?", arrayOf(id)) {
            fn(it)
        }
    }

    override fun loadFirst(fn: (Map<String, Any?>?) -> Unit) {

        // The lowest id is the oldest row, and limit 0,1 yields at most one row.
        database.queryOne(
            "select * from $tbl order by id limit 0,1",
            arrayOf()
        ) {
            fn(it)
        }
    }

    companion object {
        /**
         * Both tables share one schema that matches the three values insert writes.
         */
        val createStatements = listOf(
            """create table if not exists sdk_log(id integer primary key AUTOINCREMENT,path text,data text)""",
            """create table if not exists app_log(id integer primary key AUTOINCREMENT,path text,data text)""",
        )

        fun createDatabase(dbFactory: (String, List<String>) -> AbstractDatabase): AbstractDatabase {
            // Both tables live in one database named pushEvent.
            return dbFactory("pushEvent", createStatements)
        }
    }
}
