/*
 * Holds the signed-in user's state in atomic references, so threads read and write each field as a
 * whole value. bind, bindUser and bindAccount each fill a different group of fields from a login
 * result. All three pass regInfo through ensureRegistered with the uid. clear nulls all eleven
 * fields. When no server token is given, encodeUid derives the token from the uid. Region changes
 * from bindAccount and bindUser are broadcast as EventType.SetRegion on GlobalEventHub. The codec
 * companion reads region and country out of uid formats and adds an offline prefix to platform
 * uids.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.util.encryptWithActivity
import kotlinx.atomicfu.atomic

class LoginSession {
    @JvmField val uid = atomic<String?>(null)
    @JvmField val token = atomic<String?>(null)
    @JvmField val userName = atomic<String?>(null)
    @JvmField val accountId = atomic<String?>(null)
    @JvmField val primaryId = atomic<String?>(null)
    @JvmField val secondaryId = atomic<String?>(null)
    @JvmField val regInfo = atomic<RegInfo?>(null)
    @JvmField val avatarUrl = atomic<String?>(null)
    @JvmField val displayName = atomic<String?>(null)
    @JvmField val email = atomic<String?>(null)
    @JvmField val phone = atomic<String?>(null)

    fun getUid(): String? = uid.value
    fun getToken(): String? = token.value
    fun getPrimaryId(): String? = primaryId.value
    fun getSecondaryId(): String? = secondaryId.value
    fun getRegInfo(): RegInfo? = regInfo.value
    fun getAvatarUrl(): String? = avatarUrl.value
    fun getDisplayName(): String? = displayName.value
    fun getEmail(): String? = email.value
    fun getPhone(): String? = phone.value
    fun getUserName(): String? = userName.value
    fun getAccountId(): String? = accountId.value
    /**
     * Secondary and primary ids treat an empty string as absent. hasUid only checks for null, so
     * an empty uid counts as present.
     */
    fun hasSecondaryId(): Boolean = !secondaryId.value.isNullOrEmpty()
    fun hasUid(): Boolean = uid.value != null
    fun hasPrimaryId(): Boolean = !primaryId.value.isNullOrEmpty()

    fun setToken(v: String?) {
        token.value = v
    }

    fun setAvatarUrl(v: String?) {
        avatarUrl.value = v
    }

    fun setDisplayName(v: String?) {
        displayName.value = v
    }

    fun setEmail(v: String?) {
        email.value = v
    }

    fun setPhone(v: String?) {
        phone.value = v
    }

    fun clear() {
        uid.value = null
        token.value = null
        userName.value = null
        accountId.value = null
        primaryId.value = null
        secondaryId.value = null
        regInfo.value = null
        avatarUrl.value = null
        displayName.value = null
        email.value = null
        phone.value = null
    }

    /**
     * A null token falls back to encodeUid(uid). userName, accountId and the region fields are
     * left untouched.
     */
    fun bind(uid: String, regInfo: RegInfo, token: String? = null) {
        this.uid.value = uid
        this.token.value = token ?: encodeUid(uid)
        this.regInfo.value = regInfo.ensureRegistered(uid)
    }

    /**
     * Leaves uid and token unchanged. Unlike bindUser, it always overwrites both region fields and
     * always sends SetRegion, even when those values are empty.
     */
    fun bindAccount(user: SessionWrapper) {
        this.regInfo.value = user.regInfo.ensureRegistered(user.uid)
        this.userName.value = user.name
        // accountId is taken from the account's token field here and in bindUser.
        this.accountId.value = user.token
        val info = user.regionInfo
        this.primaryId.value = info.region
        this.secondaryId.value = info.country
        GlobalEventHub.sendAsync(EventType.SetRegion.ordinal, info.region)
    }

    fun bindUser(uid: String, withToken: Boolean, user: LoginAccount) {
        this.uid.value = uid
        // With withToken false, the token already stored is kept.
        if (withToken) {
            this.token.value = encodeUid(uid)
        }
        this.regInfo.value = user.regInfo.ensureRegistered(uid)
        this.userName.value = user.name
        this.accountId.value = user.token
        val info = user.regionInfo
        if (info.hasRegion()) {
            this.primaryId.value = info.region
            // The region event is sent only when a region is present.
            GlobalEventHub.sendAsync(EventType.SetRegion.ordinal, info.region)
        }
        if (info.hasCountry()) {
            this.secondaryId.value = info.country
        }
    }

    /**
     * Only present values overwrite the stored ones, and no SetRegion event is sent.
     */
    fun applyInfo(info: RegionInfo) {
        if (info.hasRegion()) {
            this.primaryId.value = info.region
        }
        if (info.hasCountry()) {
            this.secondaryId.value = info.country
        }
    }

    fun isDifferentUid(uid: String): Boolean {
        // When no uid is stored, every uid counts as different.
        return uid != this.uid.value
    }

    fun hasFlag(num: Int): Boolean {
        // Returns false when no regInfo is bound.
        return regInfo.value?.isWithinDays(num) == true
    }

    companion object codec {
        // Reads region and country from a "u:<region>:<country>:..." uid or from a
        // "1" uid whose characters 3..7 hold the country as two hex-coded chars.
        fun parseUid(uid: String): RegionInfo? {
            // An empty uid throws on uid[0], and a one-character "u" uid throws on uid[1].
            if (uid[0] == 'u' && uid[1] == ':') {
                // With limit 4, the last part keeps any further colons. "u:eu:de:a:b" gives [u,
                // eu, de, a:b] and RegionInfo(eu, DE), while "u:eu:de" has only 3 parts and
                // returns null.
                val parts = uid.split(':', limit = 4)
                if (parts.size != 4) {
                    return null
                }
                val region = parts.getOrNull(1)
                val country = parts.getOrNull(2)
                if (region.isNullOrEmpty() || country.isNullOrEmpty()) {
                    return null
                }
                return RegionInfo(region = region, country = country.uppercase())
            } else if (uid[0] == '1' && uid.length > 7) {
                val region = uid.substring(1, 3)
                // For example, "1eu4445xy" gives region "eu", 0x44 → 'D' and 0x45 → 'E', so the
                // country is "DE". A non-hex pair makes toIntOrNull null and the method returns
                // null.
                val country = uid.substring(3, 5).toIntOrNull(16)?.toChar()
                val plat = uid.substring(5, 7).toIntOrNull(16)?.toChar()
                if (country != null && plat != null) {
                    return RegionInfo(
                        region = region,
                        country = charArrayOf(country, plat).concatToString().uppercase()
                    )
                }
            }
            return null
        }

        fun encodeUid(uid: String): String {
            // For example, uid "42" is encrypted as "42&" followed by the app's sign key, and the
            // result is prefixed with "x:".
            return "x:" + encryptWithActivity(uid + "&" + SdkCore.appConfig.signKey)
        }

        fun addPlatformPrefix(platformUid: String): String {
            // Applies only when SdkConfig.IS_OFFLINE is set. In that case "abc" becomes "f:abc",
            // while "u:..." and "d:..." uids, and every uid when online, are returned unchanged.
            if ((platformUid.length < 2 || (platformUid[0] != 'd' && platformUid[0] != 'u') || platformUid[1] != ':') && SdkConfig.IS_OFFLINE) {
                return "f:$platformUid"
            }
            return platformUid
        }
    }
}
