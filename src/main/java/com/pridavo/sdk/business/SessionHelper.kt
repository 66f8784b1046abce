/*
 * Two reference counters pair each call that has a non-null event (acquire) with a later call that
 * has a null event (release). One counter clears the CanLogout state while work is in flight and
 * sends it on the last release. The other keeps a loading dialog open over the same span.
 * SessionHelper builds one shared RegionDomain client on first use, and parseTemplateTokens splits
 * server text into plain runs and named tokens.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.event.CallbackEvent
import com.pridavo.sdk.common.event.CallbackMessage
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.http.RegionDomain
import kotlinx.atomicfu.atomic

private val refCount = atomic(0)
private val canLogoutRefCount = atomic(0)

// Reference-counted: the first event clears CanLogout and the release of the last one sends it
internal fun handleCanLogoutEvent(event: CallbackEvent<*, *>?, message: CallbackMessage?) {
    if (event != null) {
        // The first acquire clears the state directly on the bus, but the last release sends it
        // asynchronously.
        if (canLogoutRefCount.getAndIncrement() == 0) {
            GlobalEventHub.bus.clearActive(EventType.CanLogout.ordinal)
        }
    } else {
        val decrementAndGet = canLogoutRefCount.decrementAndGet()
        if (decrementAndGet == 0) {
            GlobalEventHub.sendAsync(EventType.CanLogout.ordinal)
        }
    }
}


/**
 * For example, two acquires show the dialog once. The first release leaves the count at 1, and the
 * second brings it to 0 and dismisses the dialog.
 */
internal fun handleRefEvent(event: CallbackEvent<*, *>?, message: CallbackMessage?) {
    if (event != null) {
        if (refCount.getAndIncrement() == 0) {
            BusinessHelper.showDialog()
        }
    } else {
        val decrementAndGet = refCount.decrementAndGet()
        if (decrementAndGet == 0) {
            BusinessHelper.dismissDialogOnMain()
        }
    }

}

object SessionHelper {
    /**
     * Built on first access, from SdkCore's host and app config.
     */
    private val lazyHttpClient = lazy { createHttpClient() }

    /**
     * Returns the same client on every call. Kotlin's default lazy is synchronized, so the client
     * is built only once, and later changes to SdkCore.host or appConfig don't reach it.
     */
    fun getHttpClient() = lazyHttpClient.value


    private fun createHttpClient(): RegionDomain {
        val host = SdkCore.host
        val appConfig = SdkCore.appConfig
        return RegionDomain(
            "common",
            host,
            appConfig.region
        )
    }
}

/**
 * Tokens of the form <{name:value}> become (name, value), and the text around them becomes (null,
 * text). For "Hi <{b:Tom}>!" the result is (null, "Hi "), ("b", "Tom"), (null, "!"), and an empty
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
