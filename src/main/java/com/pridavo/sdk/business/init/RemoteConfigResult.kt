/*
 * Holds a status code and an optional throttle end time in milliseconds.
 */
package com.pridavo.sdk.business.init

data class RemoteConfigResult(
    val status: Int,
    val throttleEndTimeMillis: Long = 0L,
)
