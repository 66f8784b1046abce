/*
 * Holds an activity result's request code, result code and optional intent as read-only
 * properties.
 */
package com.pridavo.sdk.business

import android.content.Intent

data class OnActivityResultData(
    private val reqCode: Int,
    private val respCode: Int,
    private val intent: Intent?
) {
    val requestCode: Int
        get() = reqCode
    val responseCode: Int
        get() = respCode
    val resultIntent: Intent?
        get() = intent
}
