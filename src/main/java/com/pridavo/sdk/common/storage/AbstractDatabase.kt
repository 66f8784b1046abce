/*
 * Declares a named database with setup SQL whose operations deliver results through callbacks
 * instead of return values, so an implementation may run them on another thread.
 */
package com.pridavo.sdk.common.storage

abstract class AbstractDatabase(val databaseName:String, val initSqls: List<String>) {
    // Database operation methods
    abstract fun transaction(fn: (Database?) -> Unit)
    abstract fun execute(sql: String, params: Array<Any?>, fn: (Boolean) -> Unit)
    abstract fun queryOne(sql: String, params: Array<Any?>, fn: (Map<String, Any?>?) -> Unit)
    abstract fun insert(sql: String, params: Array<Any?>, fn: (Long?) -> Unit)
    abstract fun queryAll(sql: String, params: Array<Any?>, fn: (List<Map<String, Any?>>?) -> Unit)
}
