/*
 * Provides a single callback handler for the social share event, linked to the init event, and no
 * event sources. Each share request logs an app event tagged with its type. It is then routed
 * through ShareRouter, and the integer the router reports becomes a success or failure callback on
 * the global hub under the caller's callback id.
 */
package com.pridavo.sdk.business.social

import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider

class SocialShareHandler : HandlerProvider {

    private val dispatcher = ShareRouter()

    override fun getSources(): List<EventObserver<*>> {
        return emptyList()
    }

    override fun getHandlers(): List<EventHandler<*, *>> {
        return listOf(
            CallbackHandler(EventType.SocialShare.ordinal,::callSocialShare)
                .withEvents(EventType.Init.ordinal)
        )
    }

    /**
     * Runs once per share request; cbId is the caller's callback id that must receive the outcome.
     */
    private fun callSocialShare(
        cbId: Int,
        args: Stardust_SocialShareOptions,
        context: EventHandlerContext
    ) {
        SdkCore.pushManager.logAppEvent("js_share", mapOf("tab_a" to args.type))
        // The lambda captures cbId, so any code the share path reports back is posted to the
        // caller that asked for it.
        dispatcher.routeShare(args) { reportShareResult(cbId, it) }
    }

    override fun attachQueue(queue: EventBus) {
    }

    companion object {
        @JvmStatic
        private fun reportShareResult(cbId: Int, resultCode: Int) {
            // Only a result of exactly 1 counts as success; 0, negative or any other value posts
            // status 0 with the Fail code.
            if(resultCode != 1){
                GlobalEventHub.postCallback(cbId, 0, ResultCode.Fail.ordinal)
            }else{
                GlobalEventHub.postCallback(cbId, 1, ResultCode.Success.ordinal)
            }
        }
    }
}
