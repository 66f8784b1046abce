/*
 * Reads a version-specific API domain through the supplied lookup and stores it in SdkCore.host.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.BusinessHelper
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.SdkConfig
import io.github.aakira.napier.Napier

object RemoteConfigLoader {

    fun loadApiDomain(get: (String) -> String?) {
        val apiDomainKey = "api_domain_${SdkConfig.SCHEME_VERSION}"
        Napier.d { "firebaseRemoteConfigInitValues, $apiDomainKey" }
        val apiDomain = get(apiDomainKey)
        // A null or blank value leaves the current host unchanged.
        if (!apiDomain.isNullOrBlank()) {
            apiDomain.trim().apply {
                Napier.d { "firebaseRemoteConfigInitValues, apiDomain=$this" }
                // The value "1" stores BusinessHelper.localeCode instead; any other trimmed value
                // is stored as given.
                SdkCore.host.value = if (this == "1") {
                    BusinessHelper.localeCode
                } else {
                    this
                }
            }
        }
    }
}
