/*
 * Describes one ad request by type and an id from AdIds unless one is given, and builds a
 * caret-joined tracking key from device, advertising, account and ad ids.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.SdkCore

class AdInfo(
    val adType: String,
    private val adId: String = AdIds.nextId(),
) : AdUnit {
    override fun getName(): String = adType

    override fun getId(): String = adId
    /**
     * 生成广告数据跟踪Key
     */
    fun buildTrackingKey(): String {
        // Missing ids are added as empty strings, so each field keeps its position in the key.
        val parts = mutableListOf<String>()

        // 设备ID
        parts.add(SdkCore.sdkInfo.did)

        // Android广告ID
        parts.add(SdkCore.sdkInfo.faid ?: "")

        // OAID
        parts.add(SdkCore.sdkInfo.oaid ?: "")

        // 账号ID
        parts.add(SdkCore.loginState.uid.value ?: "")

        // 广告ID
        parts.add(id)

        // 用分隔符连接所有值
        return parts.joinToString("^")
    }
}
