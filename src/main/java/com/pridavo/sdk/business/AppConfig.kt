/*
 * Holds the app's identity (appId, signKey, sandbox flag and ad unit ids) along with settings
 * parsed from a '^'-separated parameter string. The constructor and updateAppParam both parse that
 * string into an AppParam and copy every field from it, so an update replaces all parsed settings
 * together. The union id list is kept in an atomic reference that setUnionIds can also overwrite.
 * validate throws NamedException when appId or signKey is blank.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.login1.ThirdPartyType
import com.pridavo.sdk.common.NamedException
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class AppConfig(
    val appId: String, val signKey: String, appParam1: String, val sandbox: Boolean,
    val adBannerUnionId: String, val adAppOpenUnionId: String,
    val adRewardUnionId: String, val adInterUnionId: String
) {
    private var unionIds: AtomicRef<List<String>>
    var region: String
    var optionOne: Boolean
    var optionInt: Int
    var optionTwo: Boolean
    var optionThree: Boolean
    var channel: String

    init {
        val tmp = parseAppParam(appParam1)
        unionIds = atomic(tmp.unionIds)
        region = tmp.region
        optionOne = tmp.optionOne
        optionInt = tmp.optionInt
        optionTwo = tmp.optionTwo
        optionThree = tmp.optionThree
        channel = tmp.channel
    }

    fun getUnionIds(): List<String> = unionIds.value

    fun validate() {
        if (appId.isBlank() || signKey.isBlank()) {
            throw NamedException("sdk appConfig invalid")
        }
    }

    fun setUnionIds(value: List<String>) {
        unionIds.value = value
    }

    /**
     * Parses first, then overwrites every parsed field, including any list that was set earlier
     * through setUnionIds.
     */
    fun updateAppParam(appParam: String) {
        val tmp = parseAppParam(appParam)
        unionIds.value = tmp.unionIds
        region = tmp.region
        optionOne = tmp.optionOne
        optionInt = tmp.optionInt
        optionTwo = tmp.optionTwo
        optionThree = tmp.optionThree
        channel = tmp.channel
    }

    private fun parseAppParam(appParam: String): AppParam {
        // Index 0 is never read. Worked example: "a^^eu^1^7" gives unionIds [guest], region eu,
        // optionOne true, optionInt 7, optionTwo false, channel eu and optionThree false.
        val parts = appParam.split('^')
        val unionIds =
            if (parts.size < 2) listOf("guest") else parseUnionIds(parts[1]).ifEmpty { listOf("guest") }
        val region = if (parts.size < 3 || parts[2].isEmpty()) "us" else parts[2].trim()
        // Only the exact text "1" enables these options; " 1" or "true" leave them false.
        val optionOne = if (parts.size < 4 || parts[3].isEmpty()) false else "1" == parts[3]
        // Text that is not a number also gives 0 rather than throwing.
        val optionInt = if (parts.size < 5 || parts[4].isEmpty()) 0 else parts[4].toIntOrNull() ?: 0
        val optionTwo = if (parts.size < 6 || parts[5].isEmpty()) false else "1" == parts[5]
        // A missing channel takes the already-resolved region, including the "us" default.
        val channel = if (parts.size < 7 || parts[6].isEmpty()) region else parts[6].trim()
        val optionThree = if (parts.size < 8 || parts[7].isEmpty()) false else parts[7] == "1"
        return AppParam(
            unionIds,
            region,
            optionOne,
            optionInt,
            optionTwo,
            channel,
            optionThree
        )
    }

    private class AppParam(
        val unionIds: List<String>, val region: String,
        val optionOne: Boolean, val optionInt: Int, val optionTwo: Boolean,
        val channel: String, val optionThree: Boolean
    )

    companion object {
        /**
         * Only an empty string returns [guest]. Input such as ",," or ids that
         * ThirdPartyType.parse rejects return an empty list. The linked set keeps first-seen order
         * and drops repeats, so "a, a ,b" gives [a, b] when both ids parse.
         */
        fun parseUnionIds(s: String): List<String> {
            if (s.isEmpty()) return listOf("guest")
            val set = linkedSetOf<String>()
            for (id in s.split(',')) {
                val item = id.trim()
                if (item.isEmpty()) continue
                if (ThirdPartyType.parse(item) == null) continue
                set.add(item)
            }
            return set.toList()
        }
    }
}
