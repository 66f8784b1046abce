package com.pridavo.sdk.business.down

// Check hook for the registered handlers; it currently accepts any list.
fun validateHandlers(list: List<DownEventHandler>) {
}
