package com.pridavo.sdk.business

import com.pridavo.sdk.common.event.CallbackEvent
import com.pridavo.sdk.common.event.CallbackMessage
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.http.RegionDomain
import kotlinx.atomicfu.atomic

private val refCount = atomic(0)
private val canLogoutRefCount = atomic(0)

// Reference-counted: the first event and the release of the last one both send CanLogout
internal fun handleCanLogoutEvent(event: CallbackEvent<*, *>?, message: CallbackMessage) {
    if (event != null) {
        // The first acquire sends directly on the bus, but the last release sends asynchronously.
        if (canLogoutRefCount.getAndIncrement() == 0) {
            GlobalEventHub.bus.sendEvents(intArrayOf(EventType.CanLogout.ordinal))
        }
    } else {
        val decrementAndGet = canLogoutRefCount.decrementAndGet()
        if (decrementAndGet == 0) {
            GlobalEventHub.sendAsync(EventType.CanLogout.ordinal)
        }
    }
}


/**
 * A non-null event acquires and null releases. The loading dialog shows on 0→1 and is dismissed on
 * 1→0, so overlapping requests share one dialog.
 */
internal fun handleRefEvent(event: CallbackEvent<*, *>?, message: CallbackMessage) {
    if (event != null) {
        if (refCount.getAndIncrement() == 0) {
            showDialog()
        }
    } else {
        val decrementAndGet = refCount.decrementAndGet()
        if (decrementAndGet == 0) {
            dismissDialogOnMain()
        }
    }

}

/**
 * Built on first access. SdkCore.appConfigLazy must hold an AppConfig by then, or the cast throws.
 */
private val lazyHttpClient = lazy { createHttpClient() }

val httpClient get() = lazyHttpClient.value


private fun createHttpClient(): RegionDomain {
    val host = SdkCore.host
    val appConfig = SdkCore.appConfigLazy.value as AppConfig
    return RegionDomain(
        "common",
        host,
        appConfig.region
    )
}

/**
 * Splits text into literals (null key) and <{name:value}> tokens, in order. "Hi <{b:Bob}>!" gives
 * [(null,"Hi "), ("b","Bob"), (null,"!")]. The value match stops at the first "}>", and an empty
 * string gives an empty list.
 */
internal fun parseTemplateTokens(s: String): MutableList<Pair<String?, String>> {
    val serverTemplateTokens = mutableListOf<Pair<String?, String>>()
    val regex = """<\{(\w+):(.+?)\}>""".toRegex()
    var lastIndex = 0
    for (matchResult in regex.findAll(s)) {
        if (lastIndex != matchResult.range.first) {
            val normalText = s.substring(lastIndex, matchResult.range.first)
            serverTemplateTokens.add(null to normalText)
        }
        // range.last is inclusive, so +1 points just past the closing "}>".
        lastIndex = matchResult.range.last + 1
        serverTemplateTokens.add(
            matchResult.groupValues[1] to matchResult.groupValues[2]
        )
    }
    if (lastIndex < s.length) {
        val remainText = s.substring(lastIndex)
        serverTemplateTokens.add(null to remainText)
    }
    return serverTemplateTokens
}
