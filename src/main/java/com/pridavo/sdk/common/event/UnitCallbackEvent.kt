/*
 * A callback event whose payload is always Unit, for events that carry no data.
 */
package com.pridavo.sdk.common.event

internal class UnitCallbackEvent<R>(
    eventCode: Int,
    callback: ((Int, String, R?) -> Unit)? = null
) : CallbackEvent<Unit, R>(eventCode = eventCode, data = Unit, callback = callback)
