/*
 * Declares optional host capabilities: status flags, messaging, dialogs, version queries, role
 * checks, listeners, subscriptions and page opening. The defaults report no support. Flags are
 * false and Boolean methods return false. Callback methods either never call back or call back at
 * once with a negative or null result.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.login1.ThirdPartyType
import com.pridavo.sdk.business.login1.TransferApi

/**
 * Optional host features; every member has a no-op default.
 */
interface WebBridge {
    val isSupported: Boolean
        get() = false

    val isReady: Boolean
        get() = false

    val isDebug: Boolean
        get() = false

    val isVisible: Boolean
        get() = false

    val isOnline: Boolean
        get() = false

    val isRunning: Boolean
        get() = false

    fun showMessage(name: String?, content:String, isGlobal:Boolean):Boolean {
        return false
    }
    fun showDialog(status:Int, title: String, content:String, isGlobal:Boolean, fn:(Boolean) -> Unit):Boolean {
        return false
    }
    fun queryVersion(fn: (version:Int) -> Unit):Boolean {
        return false
    }
    fun postMessage(jsonStr:String):Boolean {
        return false
    }

    val payload:Any?
        get() = null
    /**
     * The default calls fn synchronously with false, so the caller sees a denial before checkRole
     * returns.
     */
    fun checkRole(uid:String,roleName:String,fn: (allow:Boolean) -> Unit) {
        fn.invoke(false)
    }
    fun setExtras(map: Map<String, String>) {}

    /**
     * The default calls fn at once with null and registers nothing.
     */
    fun setListener(fn: (data: TransferApi.CheckData?) -> Unit) {
        fn.invoke(null)
    }

    /**
     * The default returns false without ever calling fn, so false means no callback will arrive.
     */
    fun requestSubscription(types:List<ThirdPartyType>, fn: (type:ThirdPartyType,status:Boolean) -> Unit):Boolean {
        return false
    }

    fun confirm(text: String, fn: (status: Boolean) -> Unit):Boolean {
        return false
    }
    fun openPage(tag: Boolean, url: String, payload:Any?):Boolean {
        return false
    }
}
