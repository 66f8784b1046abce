/*
 * Adapts a LoginData record to LoginAccount and reads every property from data on each access.
 * setRegionInfo discards its argument, so regionInfo only ever reflects data.region.
 */
package com.pridavo.sdk.business.login1

open class SessionWrapper(val data: LoginData) : LoginAccount {
    override fun setRegionInfo(info: RegionInfo) {
    }

    override val name: String get() = data.name
    override val token: String get() = data.token
    override val uid: String get() = data.uid
    override val regInfo: RegInfo get() = data.toRegInfo()
    /**
     * An empty links string yields an empty list. For example, "a,b" splits into [a, b].
     */
    override val scopes: List<String> get() = data.links.let { if (it.isEmpty()) emptyList() else it.split(',') }

    /**
     * Throws a NullPointerException when data.region is null.
     */
    override val regionInfo: RegionInfo
        get() = data.region!!

}
