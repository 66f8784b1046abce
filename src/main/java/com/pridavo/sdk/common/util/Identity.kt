/*
 * Pass-through helpers that return their argument itself.
 */
package com.pridavo.sdk.common.util

inline fun identityMap(map: Map<String, Any?>) = map
inline fun identityBytes(b: ByteArray) = b
