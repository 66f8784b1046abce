/*
 * Implements PurchaseService over a notify_record table with one row per order number. Status 0
 * marks an order that was recorded but not yet notified, and status 1 marks one whose modNotify
 * request succeeded, which is how ChargeNotifier uses the two values. Every method answers through
 * a callback from AbstractDatabase.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.common.storage.AbstractDatabase
import kotlin.jvm.JvmStatic

class NotifyRecordDao(val db: AbstractDatabase) : PurchaseService {

    override fun consumePurchase(orderSn: String, fn: (Boolean) -> Unit) {
        // "insert or ignore" keeps any existing row, so recording an order again does not reset a
        // status of 1.
        db.execute(
            "insert or ignore into notify_record(order_sn, status) values(?, 0)",
            arrayOf<Any?>(orderSn),
            fn,
        )
    }

    override fun acknowledgePurchase(orderSn: String, fn: (Boolean) -> Unit) {
        // fn gets true when any row exists for the order, whatever its status.
        db.queryOne(
            "select order_sn from notify_record where order_sn = ?",
            arrayOf<Any?>(orderSn),
        ) { existing ->
            fn(!existing.isNullOrEmpty())
        }
    }

    override fun queryProducts(fn: (List<String>?) -> Unit) {
        db.queryAll("select order_sn from notify_record where status = 0",
            arrayOf<Any?>()) { rows ->
            if (rows == null) {
                fn(null)
                return@queryAll
            }
            if (rows.isEmpty()) {
                fn(emptyList())
                return@queryAll
            }
            val orders = mutableListOf<String>()
            rows.forEach { row ->
                val orderSn = row["order_sn"]?.toString()
                if (!orderSn.isNullOrEmpty()) {
                    orders.add(orderSn)
                }
            }
            fn(orders)
        }
    }

    override fun queryProduct(orderSn: String, fn: (Boolean) -> Unit) {
        // "replace into" overwrites any row for the order with status 1, or inserts one if none
        // exists.
        db.execute(
            "replace into notify_record(order_sn, status) values(?, 1)",
            arrayOf<Any?>(orderSn),
            fn,
        )
    }

    companion object {
        @JvmStatic
        fun addSchemaSql(sqls: MutableList<String>) {
            // The primary key on order_sn is what makes the insert-or-ignore and replace
            // statements keep one row per order.
            sqls.add("create table if not exists notify_record(order_sn text primary key,status integer)")
        }
    }
}
