/*
 * Packs an original name with an optional role id and role name into one prefixed string, and
 * parses such strings back. Input that is null or lacks the prefix comes back whole as the name,
 * with null turned into an empty string and both role fields null.
 */
package com.pridavo.sdk.business.login1

class AccountCode(val originalName: String, val roleId: String?, val roleName: String?) {
    fun encode(): String {
        return "FLOW!APP@#" + listOf("", roleId ?: "", roleName ?: "", "").joinToString("|") + "," + originalName
    }

    companion object {
        // Expected layout: "FLOW!APP@#" + "|roleId|roleName|" + "," + originalName
        @JvmStatic
        fun parse(raw: String?): AccountCode {
            var r = raw
            var roleId: String? = null
            var roleName: String? = null
            if (r != null && r.startsWith("FLOW!APP@#")) {
                val inner = r.substring(10)
                // Limit 2 keeps any commas inside the name.
                val parts = inner.split(',', limit = 2)
                val infos = parts[0].split('|')
                roleId = if (infos.size > 1) infos[1] else null
                roleName = if (infos.size > 2) infos[2] else null
                r = if (parts.size > 1) parts[1] else ""
            }
            return AccountCode(r ?: "", roleId, roleName)
        }
    }
}
