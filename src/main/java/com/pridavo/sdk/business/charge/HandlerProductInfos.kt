/*
 * Fetches the product catalogue from the server's "/sdk/api/product" endpoint and turns each entry
 * into a DataItem keyed by its id. fetchProductTypes reads the cached catalogue version from MMKV
 * storage, calls requestProducts off the main thread, and delivers the result back on the main
 * thread. The callback gets the product map together with the version string the server returned.
 * Failures deliver a null map instead of throwing to the caller.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.StorageAccess
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpRequest
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.asString
import com.pridavo.sdk.common.util.getArray
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getString
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class HandlerProductInfos {

    /**
     * One product entry as parsed from the response, serializable back to JSON through
     * toJsonElement.
     */
    @Serializable
    data class DataItem(
        val type: Int,
        val money: String,
        val name: String?,
        val desc: String?,
        val num: String,
        val currency: String,
        val gameIds: List<String>?,
    ) : JsonConvertible {

        override fun toJsonElement(): JsonElement =
            Json.encodeToJsonElement(serializer(), this)

        /**
         * Builds a PlatformProduct carrying the given id and extras, using "" when name is null.
         */
        fun toCartItem(id: String, extras: Any?): PlatformProduct {
            return PlatformProduct(
                id = id,
                name = name ?: "",
                money = money,
                num = num,
                currency = currency,
                platformData = extras,
            )
        }
    }

    /**
     * @param cb Function2<Map<String,DataItem>?, String?, Unit>
     */
    fun fetchProductTypes(cb: (Map<String, DataItem>?, String?) -> Unit) {
        // The storage read and the request start on the Dispatcher's background path, and only the
        // callback is moved to the main thread.
        Dispatcher.executeAsync(
            ) {
                val storageAccess = StorageAccess.getStorage(MmkvStore)
                // Int.MAX_VALUE goes to HttpRequest as its version argument, while the cached
                // version string travels as the "version" request field.
                requestProducts(
                    Int.MAX_VALUE,
                    mapOf(
                        "version" to storageAccess.getString(
                            CacheKeys.productInfosVersionKey)
                    )) { map, version ->
                        Dispatcher.runOnMainThread {
                            cb(map, version)
                        }
                    }
            }
    }

    /**
     * @param params Map<String, Any?>
     * @param cb (Map<String, DataItem>?, String?) -> Unit
     */
    fun requestProducts(
        version: Int,
        params: Map<String, Any?>,
        cb: (Map<String, DataItem>?, String?) -> Unit,
    ) {
        val req = HttpRequest("POST", SdkCore.buildUrl("/sdk/api/product"), version)
        // The callback gets (null, null) on a request error or a missing content array, and (null,
        // "") when ret is 2.
        ApiRequest.request(req, params, 0) { error, result, _ ->
            if (error != null) {
                cb(null, null)
                return@request
            }
            val json = result!!.toJsonObject()!!
            val ret = json.getLong("ret")
            if (ret != null && ret == 2L) {
                cb(null, "")
                return@request
            }
            // This local string is the response's version and hides the Int parameter inside the
            // lambda.
            val version = json.getString("version")
            val content = result.toJsonObject()!!.getArray("content")
            if (content == null) {
                ErrorReporter.reportException(
                    NamedException("HandlerProductTypes_fail", "content empty"))
                cb(null, null)
                return@request
            }
            val map = mutableMapOf<String, DataItem>()
            // Entries that are not objects, or that lack an id or type, are skipped, and a
            // repeated id overwrites the earlier entry.
            for (it in content) {
                if (it !is JsonObject) continue
                val id = it.getString("id")
                val type = it.getLong("type")
                val money = it.getString("money")
                val name = it.getString("name")
                var desc = it.getString("desc")
                val num = it.getString("num")
                val currency = it.getString("currency")
                val gameIds = it.getArray("game_ids")?.mapNotNull { e -> e.asString() }
                if (id != null && type != null) {
                    // The description falls back to name, so desc "" with name "Gold" stores
                    // "Gold".
                    map[id] = DataItem(type.toInt(), money ?: "", name,
                        desc?.takeIf { e -> e.isNotEmpty() } ?: name, num ?: "", currency ?: "", gameIds)
                }
            }
            Napier.d(tag = HandlerProductInfos::class.simpleName) { "request,map1=$map" }
            // An empty map is sent as null, but the response version is still passed along.
            cb(map.takeIf { it.isNotEmpty() }, version)
        }
    }
}
