/*
 * Shares one lazily created SQLite database across all pending-event tables; each table store gets
 * a getter, so the database is created on first access.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.common.storage.AbstractDatabase
import com.pridavo.sdk.common.storage.SqliteStorage

private val lazyStorage = lazy {
    SqlitePushEventStore.createDatabase(::createStorage)
}

fun getLazyStorage(): AbstractDatabase {
    return lazyStorage.value
}

fun createPendingTable(tbl: String): PushEventStore {
    return SqlitePushEventStore(tbl, ::getLazyStorage)
}

fun createStorage(name: String, initSQLs: List<String>): AbstractDatabase {
    return SqliteStorage(name, initSQLs)
}

fun getCachedStorage(): AbstractDatabase {
    return lazyStorage.value
}
