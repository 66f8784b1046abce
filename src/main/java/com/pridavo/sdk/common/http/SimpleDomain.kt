package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.NetworkConfig
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * 最小 [HttpChannel] 实现：**内存** 中的主机域名 + 可选 region；[fetch] 与 [RegionDomain] 的 fetch 同规则，
 * 但 [send] 只改内存，不持久化。
 *
 * ## 字段
 * - [domain]：基础域名，[AtomicRef]。
 * - [region]：当前前缀，**首次** 用构造传入值，**后续** [send] 可多次覆盖。
 *
 * ## 使用场景
 * - 无需持久化 region 时；region 只在本进程有效。
 */
public open class SimpleDomain(
    private val domain: AtomicRef<String>,
    region: String?
) : HttpChannel {
    /**
     * 当前 region，无持久化；初始为构造时的 [region]。
     */
    private val region = atomic(region)

    /**
     * 写入 [region] 的 value；下次 [fetch] 用新值。
     */
    public override fun send(region: String) {
        // Not persisted, so a new instance starts again from the constructor region.
        this.region.value = region
    }

    /**
     * 有 region（非 null、非空）：`http(s)://$region-$domain$path`
     * 否则：`http(s)://$domain$path`
     */
    public override fun fetch(path: String): String {
        val rv = this.region.value
        // Same host rule as RegionDomain.fetch: an empty region means no prefix and no dash.
        return if (rv.isNullOrEmpty()){
            NetworkConfig.protocol + "://${domain.value}$path"
        } else {
            NetworkConfig.protocol + "://$rv-${domain.value}$path"
        }
    }
}
