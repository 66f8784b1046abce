/*
 * Routes third-party login and logout to a provider chosen by ThirdPartyType. login creates a new
 * GoogleLogin or FacebookLoginProvider on each call and passes the caller's callback to its
 * loadAttributes. The companion answers which types are supported, and it counts guest as
 * supported even though login rejects guest.
 */
package com.pridavo.sdk.business.login1

import com.facebook.login.LoginManager
import com.pridavo.sdk.appauth.Stardust_AuthorizationActivity
import com.pridavo.sdk.business.fb.FacebookLoginProvider
import com.pridavo.sdk.business.yingxiongmaoxiantuan.CustomerServiceLauncher
import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler

class LoginFacade {

    /**
     * The companion named instance inherits DefaultLoginHost's default LoginHost behaviour. Its
     * init block registers "gg_web" once, when the companion is first used.
     */
    companion object instance : DefaultLoginHost(), LoginHost {
        init {
            Stardust_AuthorizationActivity.register("gg_web")
        }

        /**
         * Returns true only for guest, gg and fb. Every other ThirdPartyType returns false.
         */
        fun isSupportedType(type: ThirdPartyType): Boolean {
            when(type) {
                ThirdPartyType.guest, ThirdPartyType.gg, ThirdPartyType.fb -> {
                    return true
                }
                else-> return false
            }
        }

    }

  fun onLogout() {
      if (DialogHandler != null) {
          CustomerServiceLauncher().launch()
      }
  }

    @JvmName("login")
    fun login(type: ThirdPartyType, callback: (Map<String, String>?, Throwable?) ->Unit) {
        // Any type other than gg or fb is answered at once with null data and a "not support"
        // exception, and the method returns before loadAttributes runs.
        val worker = when(type){
            ThirdPartyType.gg -> GoogleLogin()
            ThirdPartyType.fb -> FacebookLoginProvider()
            else -> { callback(null, Exception("not support")); return }
        }
        worker.loadAttributes(callback)
    }

    @JvmName("logout")
    fun logout(type: ThirdPartyType) {
        // No provider is kept from login, so logout creates a fresh one. Types other than gg and
        // fb are ignored.
        when(type){
            ThirdPartyType.gg -> GoogleLogin().cancel()
            ThirdPartyType.fb -> {
                // the provider is created before signing out of the Facebook SDK
                FacebookLoginProvider()
                LoginManager.getInstance().logOut()
            }
            else -> { }
        }
    }


}
