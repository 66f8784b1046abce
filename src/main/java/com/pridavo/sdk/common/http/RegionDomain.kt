package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.NetworkConfig
import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * 带「可持久化 region」的域名：用 [region] 构造 `region-domain` 样式的主机名。
 * 当前 region 会写入 [com.pridavo.sdk.common.storage.MmkvStore]，key 为 `region_redirect_<name>`。
 *
 * ## 参数
 * - [name]：逻辑名；决定持久化 key。
 * - [domain]：[AtomicRef]<String>，基础主机名（不含协议与 region 前缀）。
 * - [defaultRegion]：store 中无值或为空串时使用的默认 region。
 *
 * ## 使用场景
 * - 请求得到 redirect region 后调用 [send]，后续 [fetch] 将使用新 region。
 *
 * ## 注意
 * - [region] 为 `lazy`：首次读取时从 store 初始化，之后 [send] 会写 store 并更新 [region].value。
 * - [isCurrentRegion] 仅比较 **当前内存** 中的 region 与入参。
 *
 * ## 与 [SimpleDomain] 区别
 * [SimpleDomain] 的 region 仅在内存；此处在 store 中**按 name 持久化**。
 */
open class RegionDomain(
    private val name: String,
    private val domain: AtomicRef<String>,
    private val defaultRegion: String?
) : HttpChannel {
    /**
     * 进程内 region 值，**惰性** 初始化：store 中为空/空串时用 [defaultRegion]。
     */
    private val region: AtomicRef<String?> by lazy {
        // The store is read on first use of region, not at construction.
        val sequence = MmkvStore.getStore().getString("region_redirect_$name")
        // An empty stored value counts as unset and falls back to defaultRegion.
        atomic(if (sequence.isNullOrEmpty()) defaultRegion else sequence)
    }

    /**
     * 若 [region] 非空串：`${proto}://$region-$domain$path`；
     * 若 region 为 null 或空串：`${proto}://$domain$path`。
     */
    override fun fetch(path: String): String {
        val rv = this.region.value
        // Example: region r, domain d and path /p give <protocol>://r-d/p. An empty region gives
        // no prefix and no dash.
        if (rv.isNullOrEmpty()) {
            return NetworkConfig.protocol + "://${domain.value}$path"
        }
        return NetworkConfig.protocol + "://$rv-${domain.value}$path"
    }

    /**
     * 入参是否与 **当前内存** 中的 region 相等。
     */
    fun isCurrentRegion(region: String?): Boolean {
        return this.region.value == region
    }

    /**
     * 设置为 [region]，**并写入** store 的 `region_redirect_$name`，下次进程也用该 region。
     */
    override fun send(region: String) {
        // Memory is updated before the store. send("") stores an empty string, which the next
        // process treats as defaultRegion.
        this.region.value = region
        MmkvStore.getStore().putString("region_redirect_$name", region)
    }
}
