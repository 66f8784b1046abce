/*
 * Names the services a login, link or switch request may carry. LoginManager turns request strings
 * into these values with parse and rejects guest for link and unlink.
 */
package com.pridavo.sdk.business.login1

/**
 * Login and link services. The lowercase names are what APP_PARAM1 lists, what the server gets as
 * "type", what the linked list holds and what login view ids end with, e.g.
 * "stardust_res_login_button_gg".
 */
enum class ThirdPartyType {
    guest, gg, fb, gp, huawei, taptap, qoo, transfer, dmm;

    companion object ThirdPartyTypeFactory {
        /**
         * Exact, case-sensitive match on the name: "gg" gives gg, "GG" or "apple" give null.
         */
        @JvmStatic
        fun parse(name: String): ThirdPartyType? = entries.firstOrNull { it.name == name }
    }
}
