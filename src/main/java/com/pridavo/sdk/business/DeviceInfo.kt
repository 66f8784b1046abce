/*
 * Describes the device and app, and renders that description as JSON. The constructor fields are
 * fixed. The nullable fields sit in an atomic array and pkgv in an atomic reference, so a
 * background filler such as populateDeviceInfo and other threads can set them after construction.
 * There are two JSON forms, a full one and a short one, and both leave out entries whose value is
 * JsonNull.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.SystemInfo
import com.pridavo.sdk.common.util.JsonConvertible
import com.pridavo.sdk.common.util.toJsonElement
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class DeviceInfo(
    val did: String,
    val osv: String,
    val dn: String,
    pkgv: String,
) :
    JsonConvertible {
    val os = SystemInfo.platform
    val sdkVersion = SdkConfig.VERSION
    /**
     * Held atomically so that pkgv can be reassigned from any thread.
     */
    private val pkgVersion = atomic(pkgv)

    /**
     * One atomic slot per nullable field, indices 0..9. A new field needs its own index and a
     * larger array size.
     */
    private val slots = atomicArrayOfNulls<String>(10)
    var idfa by slots[0]
    var net by slots[1]
    var ss by slots[2]
    var oaid by slots[3]
    var adid by slots[4]
    var appv by slots[5]
    var faid by slots[6]
    var ab by slots[7]
    var pkgv: String
        get() = pkgVersion.value
        set(value) {
            pkgVersion.value = value
        }

    var did1 by slots[8]
    // The AppsFlyer id, kept here only; it is not part of the JSON forms.
    var afnid by slots[9]

    /**
     * Builds all fifteen entries, then drops those that came out as JsonNull, so unset fields such
     * as ss or net don't appear as keys at all.
     */
    override fun toJsonElement(): JsonElement {
        val element = mutableMapOf(
            "did" to did.toJsonElement(),
            "pkgv" to pkgv.toJsonElement(),
            "os" to os.toJsonElement(),
            "ab" to ab.toJsonElement(),
            "osv" to osv.toJsonElement(),
            "dn" to dn.toJsonElement(),
            "ss" to ss.toJsonElement(),
            "sdkv" to sdkVersion.toJsonElement(),
            "appv" to appv.toJsonElement(),
            "net" to net.toJsonElement(),
            "idfa" to idfa.toJsonElement(),
            "oaid" to oaid.toJsonElement(),
            "adid" to adid.toJsonElement(),
            "faid" to faid.toJsonElement(),
            "did1" to did1.toJsonElement(),
        )
        val filteredElements = element.filterValues {
            it != JsonNull
        }
        return JsonObject(filteredElements)
    }

    override fun toString(): String {
        return toJsonElement().toString()
    }

    /**
     * Leaves out ab, osv, dn, ss, appv and net, keeping at most nine keys, and returns the JSON
     * text rather than an element.
     */
    fun toShortJsonString(): String {
        val element = mutableMapOf(
            "did" to did.toJsonElement(),
            "pkgv" to pkgv.toJsonElement(),
            "os" to os.toJsonElement(),
            "sdkv" to sdkVersion.toJsonElement(),
            "idfa" to idfa.toJsonElement(),
            "oaid" to oaid.toJsonElement(),
            "adid" to adid.toJsonElement(),
            "faid" to faid.toJsonElement(),
            "did1" to did1.toJsonElement(),
        )
        val filteredElements = element.filterValues {
            it != JsonNull
        }
        return JsonObject(filteredElements).toString()

    }
}
