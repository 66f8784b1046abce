/*
 * Builds the string keys for cached values: fixed keys for single entries, and per-id keys made of
 * a prefix followed by the id.
 */
package com.pridavo.sdk.business

object CacheKeys {
    private val filterPrefix = "t_filter_"

    /**
     * Joins uid and productId with '^', so filterKey("7", "p1") gives "t_filter_7^p1".
     */
    fun filterKey(uid: String, productId: String): String {
        return "$filterPrefix$uid^$productId"
    }

    private val productLocalePrefix = "product_locale_"

    internal val productInfosKey = "product_infos"
    val productInfosVersionKey = "product_infos_v"

    internal val firstOpenTimeKey = "fopen_time"
    internal val abOnceKey = "ab_once"
    internal val abOnceIdKey = "ab_once_id"
    internal val abSuccessKey = "ab_succ"
    internal val deviceUidKey = "device_uid"
    internal val sessionTokenKey = "s_token"

    internal val sessionFirstKey = "s_first"
    private val existedPrefix = "existed_"

    fun existedKey(uid: String): String {
        return "${existedPrefix}${uid}"
    }

    private val regTimePrefix = "regTime_"
    internal val heartbeatKey = "m_heartbeat1"
    internal val rewardedKey = "m_rewarded"
    private val downloadPrefix = "down_"
    private val downloadVersionPrefix = "down_v_"

    /**
     * Because "down_" begins "down_v_", downloadKey("v_a") and downloadVersionKey("a") both give
     * "down_v_a".
     */
    fun downloadVersionKey(e: String): String {
        return "${downloadVersionPrefix}${e}"
    }

    fun productLocaleKey(id: String): String {
        return "${productLocalePrefix}${id}"
    }

    fun regTimeKey(uid: String): String {
        return "${regTimePrefix}${uid}"
    }

    fun downloadKey(e: String): String {
        return "${downloadPrefix}${e}"
    }
}
