package com.pridavo.sdk.business.charge

// Pass-through helpers that return their argument unchanged.
object Identity {
    /**
     * The argument comes back as is, with no checks.
     */
    fun passParam(p: String): String = p

    fun passList(list: List<String>): List<String> = list

    fun passValue(p: String): String = p
}
