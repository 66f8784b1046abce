/*
 * An optional region and country pair whose checks treat null and empty as absent.
 */
package com.pridavo.sdk.business.login1

data class RegionInfo(val region: String?, val country: String?) {
    fun hasCountry(): Boolean {
        return country.isNullOrEmpty().not()
    }

    fun hasRegion(): Boolean {
        return region.isNullOrEmpty().not()
    }
}
