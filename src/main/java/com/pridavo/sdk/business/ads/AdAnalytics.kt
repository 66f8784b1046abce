/*
 * Reports ad clicks and revenue. trackEvent wraps the ad details into a payload and logs it
 * through SdkCore.pushManager under /flowsdk/ad. trackClick and trackRevenue each call trackEvent
 * and then dispatch a matching push event carrying the ad's format name. When the login state has
 * a uid, role identity fields are added to the outgoing map.
 */
package com.pridavo.sdk.business.ads

import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.push.PushEventDispatcher
import com.pridavo.sdk.business.push.PushEventKey
import com.pridavo.sdk.business.push.PushEventType
import com.pridavo.sdk.common.util.formatDecimal

object AdAnalytics {

    /**
     * Maps AdUnit.name codes to format names for push events; a name not listed here becomes an
     * empty string at each lookup.
     */
    val adTypeNames: Map<String, String> = mapOf(
        "1" to "app_open",
        "3" to "interstitial",
        "6" to "rewarded_video",
        "4" to "banner",
    )

    fun trackEvent(event: String, ad: AdUnit, union: String?, code: String?, data: MutableMap<String, String?>) {
        // This mutates the caller's map, adding adtype and id before the map is nested under the
        // data key.
        data.put("adtype", ad.name)
        data.put("id", ad.id)
        val payload = mutableMapOf<String, Any?>(
            "union" to AdIds.toNetworkCode(union),
            "code" to code,
            "event" to event,
            "data" to data,
        )
        // Identity goes on the outer payload here. trackRevenue also adds it to the inner data
        // map, so revenue events carry it at both levels.
        payload.attachReportIdentity()
        SdkCore.pushManager.logSdkEvent("/flowsdk/ad", payload)
    }

    fun trackClick(ad: AdUnit, pad: AdImpression, pname: String) {
        trackEvent("click", ad, pad.platform, pad.adUnitName, mutableMapOf(
            "pname" to pname,
            "runion" to pad.source,
            "rcode" to pad.placement,
        ))

        PushEventDispatcher.dispatch(PushEventType.AdClick, mapOf(
            PushEventKey.AdPlatform to pad.platform,
            PushEventKey.AdFormat to (adTypeNames[ad.name] ?: ""),
            PushEventKey.AdUnitName to pad.adUnitName,
        ))
    }

    fun trackRevenue(ad: AdUnit, pad: AdImpression, pname: String) {
        // recpm is the revenue formatted to four decimal places.
        val v = formatDecimal(pad.value, 4)
        val p = pad.precision ?: ""
        val data = mutableMapOf<String, String?>(
            "pname" to pname,
            "runion" to pad.source,
            "rcode" to pad.placement,
            "recpm" to v,
            "precision" to p,
            "currency" to pad.currency,
        )
        data.attachReportIdentity()
        trackEvent("revenue", ad, pad.platform, pad.adUnitName, data)

        // The push event's Value is pad.value divided by 1000; for example, 3000 gives 3. The
        // recpm field keeps the undivided figure.
        PushEventDispatcher.dispatch(PushEventType.AdRevenue, mapOf(
            PushEventKey.AdPlatform to pad.platform,
            PushEventKey.AdSource to pad.source,
            PushEventKey.AdFormat to (adTypeNames[ad.name] ?: ""),
            PushEventKey.AdUnitName to pad.adUnitName,
            PushEventKey.AdPrecision to (pad.precision ?: ""),
            PushEventKey.AdPlacement to pad.placement,
            PushEventKey.Value to (pad.value / 1000),
            PushEventKey.Currency to pad.currency,
        ))
    }

    // Adds the current role's identity fields when a role is present.
    private fun MutableMap<String, in String?>.attachReportIdentity() {
        val session = SdkCore.loginState
        // Without a uid nothing is added, so the four keys are absent rather than present with
        // null values.
        if (session.hasUid()) {
            put("_rid", session.getDisplayName())
            put("_rnm", session.getAvatarUrl())
            put("_sid", session.getEmail())
            put("_rlv", session.getPhone())
        }
    }

}
