/*
 * Bundles an ad request's placement name, the callback that answers it with a code, message and
 * data string, and the skipLoading flag.
 */
package com.pridavo.sdk.business.ads

class AdCallbackHolder(
    val pname: String,
    callBack: (code: Int, msg: String, data: String) -> Unit,
    val skipLoading: Boolean = false
) {
    /**
     * This is a var, so the callback can be replaced after construction.
     */
    var callBack: (code: Int, msg: String, data: String) -> Unit = callBack
}
