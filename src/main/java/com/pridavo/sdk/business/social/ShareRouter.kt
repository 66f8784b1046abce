/*
 * Picks a share path from the options' type: "fb" and "messenger" go to ShareHelper with different
 * boolean flags, and any other type goes to DefaultShare.
 */
package com.pridavo.sdk.business.social

import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.business.fb.ShareHelper

class ShareRouter {

    fun routeShare(args: Stardust_SocialShareOptions, cb:(Int)->Unit){
        when(args.type){
            "fb"-> ShareHelper().share(false, args, cb)
            "messenger"-> ShareHelper().share(true, args, cb)
            else -> DefaultShare.share(args, cb)
        }
    }
}
