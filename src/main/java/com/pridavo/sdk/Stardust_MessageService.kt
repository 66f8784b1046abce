/*
 * Receives Firebase Cloud Messaging callbacks and passes them to DownEventManager: message data
 * maps go to dispatchFromMap and refreshed registration tokens go to notifyNewToken.
 */
package com.pridavo.sdk

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pridavo.sdk.business.down.DownEventManager

class Stardust_MessageService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without a data payload are ignored.
        if (message.data.isNotEmpty())
            DownEventManager.dispatchFromMap(message.data)
    }

    override fun onNewToken(token: String) {
        DownEventManager.notifyNewToken(token)

    }
}
