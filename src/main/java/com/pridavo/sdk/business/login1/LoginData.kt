/*
 * Holds a user's login data as JSON with short field names, stored as a string and read back
 * through parse, which also derives the transient region from the uid. The token fields are vars,
 * so update can overwrite them on an existing session. Profile fields are overwritten only when
 * the check is skipped or the incoming data belongs to the current region. validToken and
 * validIdToken turn second-based expiry into milliseconds and allow 20 seconds of grace.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.SessionHelper
import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.getJson
import com.pridavo.sdk.common.util.now
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("com.pridavo.sdk.business.login1.PlatformUserSelfData")
data class LoginData(

    @SerialName("u")
    val uid: String,

    // 注册时间
    @SerialName("rt")
    val regTime: Long,

    // 是否新注册
    @SerialName("rn")
    val regNew: Boolean,

    @SerialName("tk")
    var token: String,

    // token 过期时间 （秒）
    @SerialName("te")
    var tokenExpires: Long,

    @SerialName("it")
    var idToken: String,

    // idToken 过期时间 （秒）
    @SerialName("ite")
    var idTokenExpires: Long,

    @SerialName("n")
    var name: String,

    @SerialName("p")
    var photo: String,

    @SerialName("e")
    var email: String,

    @SerialName("lk")
    var links: String,

    @SerialName("ex")
    var extra: JsonObject?,

    ) : JsonConvertible {

    /**
     * This field is not serialized, so it must be restored after decoding: parse sets it, while
     * constructor-built objects keep null until it is assigned.
     */
    @Transient
    var region : RegionInfo? = null
    fun requireRegion() : RegionInfo {
        // Throws when region was never set, for example on data that did not come through parse.
        return region!!
    }

    companion object {
        /**
         * data 更新到 session ：token 总是更新；其他资料仅在不检查 region 或 data 的 region 为当前 region 时更新
         */
        fun update(user: SessionWrapper,  data: LoginData, checkRegion : Boolean = true) {
            user.data.apply {
                token = data.token
                tokenExpires = data.tokenExpires
                idToken = data.idToken
                idTokenExpires = data.idTokenExpires
                // This return leaves update after the token fields are already written, so data
                // from another region refreshes the credentials but keeps the old name, photo,
                // email, links and extra.
                if (checkRegion && !SessionHelper.getHttpClient().isCurrentRegion(data.requireRegion().region)) {
                    return
                }
                name = data.name
                photo = data.photo
                email = data.email
                links = data.links
                extra = data.extra
            }
        }

        fun updateKeepRegion(user: SessionWrapper,  data: LoginData) {
            update(user, data, checkRegion = false)
        }

        @JvmStatic
        fun parse(customToken: String): LoginData? {
            return try {
                val json = getJson()
                json.decodeFromString(LoginData.serializer(), customToken).apply {
                    // A uid that parseUid can't resolve throws here, and the catch turns that,
                    // like any decoding error, into null.
                    region = LoginSession.codec.parseUid(uid)!!
                }
            } catch (e: Throwable) {
                null
            }
        }
    }

    fun toRegInfo() : RegInfo {
        return RegInfo(
            time = regTime * 1000,
            isClientTime = false,
            new = regNew
        )
    }

    // idToken 过期超过 20 秒视为无效
    fun validIdToken() : String? {
        // With now() in milliseconds and idTokenExpires at 100, the token is still returned at
        // 115000 ms (100000 is not below 95000) but not at 121000 ms (100000 is below 101000).
        if (idTokenExpires * 1000 < now() - 20 * 1000) {
            return null
        }
        return idToken
    }

    // Same rule for the session token: more than 20 seconds past tokenExpires counts as invalid.
    fun validToken() : String? {
        if (tokenExpires * 1000 < now() - 20 * 1000) {
            return null
        }
        return token
    }

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(LoginData.serializer(), this)
    }

    /**
     * This JSON is the string the session store persists and that parse decodes again.
     */
    override fun toString() : String = Json.encodeToString(LoginData.serializer(), this)

}
