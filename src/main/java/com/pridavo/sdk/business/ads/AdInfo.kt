package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.SdkCore

class AdInfo(
    private val adType: String,
    override val id: String = AdIds.nextId(),
) : AdUnit {
    override val name: String get() = adType
    /**
     * 生成广告数据跟踪Key
     */
    fun buildTrackingKey(): String {
        val parts = mutableListOf<String>()

        // 设备ID
        parts.add(SdkCore.sdkInfoLazy.value.deviceId)

        // Android广告ID
        parts.add(SdkCore.sdkInfoLazy.value.faid ?: "")

        // OAID
        parts.add(SdkCore.sdkInfoLazy.value.oaid ?: "")

        // 账号ID
        parts.add(SdkCore.loginState.uid.value ?: "")

        // 广告ID
        parts.add(id)

        // 用分隔符连接所有值
        return parts.joinToString("^")
    }
}
