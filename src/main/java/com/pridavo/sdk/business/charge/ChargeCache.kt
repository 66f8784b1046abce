/*
 * Keeps the product catalog, a per-product count map and local prices, all keyed by product id.
 * The catalog is read from MMKV JSON the first time `products` is touched, and `counts` is seeded
 * from it the first time `counts` is touched. `mergeProducts` updates both maps in memory and then
 * writes the whole catalog, plus an optional version, on a background task. Prices are held in
 * memory and also stored in MMKV, one entry per product.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.charge.HandlerProductInfos.DataItem
import com.pridavo.sdk.business.StorageAccess
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.getJson
import com.pridavo.sdk.common.util.toJsonElement
import kotlinx.serialization.decodeFromString

internal class ChargeCache {
    /**
     * Decoded once, on first access. A missing, empty or undecodable value gives an empty map, and
     * the decode error is only printed.
     */
    internal val products: Lazy<MutableMap<String, DataItem>> = lazy {
        val json = MmkvStore.getStore().getString(CacheKeys.productInfosKey)
        val result = mutableMapOf<String, DataItem>()
        if (!json.isNullOrEmpty()) {
            runCatching {
                result.putAll(getJson().decodeFromString<Map<String, DataItem>>(json))
            }.onFailure {
                it.printStackTrace()
            }
        }
        result
    }
    /**
     * Seeded from the products' counts on first access. After that, setCount changes only this map
     * and not DataItem.type, so the two can differ.
     */
    private val counts: Lazy<MutableMap<String, Int>> = lazy {
        mutableMapOf<String, Int>().also { map ->
            products.value.forEach {
                map[it.key] = it.value.type
            }
        }
    }

    // Local prices as (num, currency), stored as "num^currency".
    private val prices: MutableMap<String, Pair<String, String>> = mutableMapOf()

    fun setCount(id: String, count: Int) {
        counts.value[id] = count
    }

    /**
     * The call is ignored if either part is empty, so a stored "num^currency" value never has an
     * empty side.
     */
    fun setPrice(productId: String, num: String, currency: String) {
        if (num.isEmpty() || currency.isEmpty()) {
            return
        }
        prices[productId] = Pair(num, currency)
        MmkvStore.getStore().putString(CacheKeys.productLocaleKey(productId), "$num^$currency")
    }

    /**
     * Memory is checked first, then storage. For example, a stored "9.99^USD" gives ("9.99",
     * "USD") and is cached in `prices`. Splitting with limit 2 keeps any later '^' in the
     * currency. A malformed value or an empty side returns null and is not cached.
     */
    fun getPrice(id: String): Pair<String, String>? {
        prices[id]?.let { return it }
        val data = MmkvStore.getStore().getString(CacheKeys.productLocaleKey(id)) ?: return null
        val items = data.split("^", limit = 2)
        if (items.size != 2 || items[0].isEmpty() || items[1].isEmpty()) {
            return null
        }
        val pair = Pair(items[0], items[1])
        prices[id] = pair
        return pair
    }

    fun getCount(id: String): Int? {
        return counts.value[id]
    }

    fun getCounts(): Map<String, Int> {
        return counts.value
    }

    /**
     * Scans the catalog and returns the key of the first product whose `gameIds` contains the
     * given id. A product with null `gameIds` never matches, and when several match, map iteration
     * order decides which one is returned.
     */
    fun findProductId(gameProductId: String): String? {
        return products.value.entries.find { it.value.gameIds?.contains(gameProductId) == true }?.key
    }

    fun getProduct(id: String): DataItem? {
        return products.value[id]
    }

    fun getProducts(): Map<String, DataItem> {
        return products.value
    }

    fun getProductsMap(): Map<String, DataItem> {
        return products.value
    }

    /**
     * Mode 0 returns every id in `counts`. Any other mode returns only ids whose count equals it:
     * for `counts` {a:1, b:2}, mode 2 gives [b]. Values come from `counts`, so `setCount`
     * overrides are used.
     */
    fun getIdsByCount(mode: Int): List<String> {
        val names = mutableListOf<String>()
        counts.value.forEach {
            if (mode == 0 || it.value == mode) {
                names.add(it.key)
            }
        }
        return names
    }

    fun hasProducts(): Boolean {
        return products.value.isNotEmpty()
    }

    /**
     * Each incoming id replaces its entry in both maps, which discards any earlier `setCount`
     * value for that id. Ids absent from the incoming map are kept.
     */
    fun mergeProducts(
        map: Map<String, DataItem>,
        version: String?
    ) {
        map.forEach { (productId, product) ->
            counts.value[productId] = product.type
            products.value[productId] = product
        }
        Dispatcher.executeAsync {
            saveProducts(this, version)
        }
    }

    companion object {
        const val MODE_ONE = 1
        const val MODE_TWO = 2
        const val MODE_THREE = 3

        /**
         * Serializes the entire `products` map, not just the merged entries. The version is
         * written only when non-empty, so a previously stored version otherwise stays.
         */
        private fun saveProducts(cache: ChargeCache, version: String?) {
            MmkvStore.getStore().putString(
                CacheKeys.productInfosKey,
                cache.products.value.toJsonElement().toString()
            )
            if (!version.isNullOrEmpty()) {
                MmkvStore.getStore().putString(CacheKeys.productInfosVersionKey, version)
            }
        }
    }
}
