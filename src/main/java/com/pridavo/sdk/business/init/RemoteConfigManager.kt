/*
 * Keeps a string-to-string map of remote configuration in memory, backed by the "remote_configs"
 * entry in MmkvStore. loadRemoteConfigs restores the map from that stored JSON. fetchRemoteConfigs
 * posts the package and SDK versions to the config endpoint, then replaces both the stored JSON
 * and the map with the response's content object. getConfig reads from the map.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.NetworkConfig
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.asString
import com.pridavo.sdk.common.util.decryptToString
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.parseJsonObject
import kotlinx.atomicfu.atomic

internal object RemoteConfigManager {
    private val cachedConfigs = atomic<Map<String, String>?>(null)

    fun loadRemoteConfigs() {
        val mmkv = MmkvStore.getStore()
        val json = mmkv.getString("remote_configs") ?: return
        val obj = json.parseJsonObject() ?: return
        // Values for which asString gives null become empty strings, so every stored key reads
        // back as non-null.
        val map = obj.entries.associate { (k, v) ->
            k to (v.asString() ?: "")
        }
        cachedConfigs.value = map
    }

    fun getConfig(k: String): String {
        val configs = cachedConfigs.value
        // Returns an empty string both for a missing key and before any configs are loaded.
        return configs?.get(k) ?: ""
    }

    fun fetchRemoteConfigs(fn: (Int) -> Unit) {
        val body = mutableMapOf<String, String>(
            "pkgv" to SdkCore.sdkInfo.pkgv,
            "sdkv" to SdkCore.sdkInfo.sdkVersion
        )
        val url: String
        val customDomain = SdkConfig.CUSTOM_DOMAIN
        // With a custom domain, the stored value is decrypted into the host and SCHEME_VERSION is
        // sent as api_domain_group; otherwise SdkCore.buildUrl forms the URL.
        if (customDomain != null && customDomain.isNotEmpty()) {
            body["api_domain_group"] = SdkConfig.SCHEME_VERSION
            val scheme = NetworkConfig.protocol
            val finalDomain = decryptToString(SdkConfig.CUSTOM_DOMAIN!!)!!
            url = "$scheme://$finalDomain/sdk/api/config/"
        } else {
            url = SdkCore.buildUrl("/sdk/api/config/")
        }
        ApiRequest.request(
            HttpRequest("POST", url), body, 2
        ) { error, result, _ ->
            if (error != null) {
                // fn receives 0 on a request error and 1 once a response has been processed.
                fn(0)
                return@request
            }
            val content = result!!.toJsonObject()!!.getObject("content")
            if (content != null) {
                val mmkv = MmkvStore.getStore()
                mmkv.putString("remote_configs", content.toString())
                val map = content.entries.associate { (k, v) ->
                    k to (v.asString() ?: "")
                }
                cachedConfigs.value = map
            } else {
                // A response without content clears both the stored and the cached configs, so
                // getConfig then returns empty strings.
                MmkvStore.getStore().remove("remote_configs")
                cachedConfigs.value = null
            }
            fn(1)
        }
    }
}
