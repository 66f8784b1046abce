/*
 * Holds four attribution strings read from a map, with empty strings for a null map or missing or
 * null entries.
 */
package com.pridavo.sdk.business.init

/**
 * 归因数据类
 */
data class AttributionData(
    val mediaSource: String,  // 媒体源名称
    val campaign: String,     // 广告系列名称
    val afSub1: String,       // AF 子参数 1
    val afSub2: String        // AF 子参数 2
) {
    override fun toString(): String {
        // Field order differs from the constructor: ("fb", "c1", "s1", "s2") prints as
        // "s2,c1,s1,fb".
        return "$afSub2,$campaign,$afSub1,$mediaSource"
    }

    companion object {
        /**
         * 从 Map 创建 AttributionData
         */
        fun fromMap(map: Map<String, Any>?): AttributionData {
            if (map == null) {
                return AttributionData("", "", "", "")
            }
            // Non-string values are turned into text with toString, so 5 becomes "5".
            return AttributionData(
                mediaSource = map["media_source"]?.toString() ?: "",
                campaign = map["campaign"]?.toString() ?: "",
                afSub1 = map["af_sub1"]?.toString() ?: "",
                afSub2 = map["af_sub2"]?.toString() ?: ""
            )
        }
    }
}
