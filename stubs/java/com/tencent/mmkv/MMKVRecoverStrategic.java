// Stand-in for MMKV's recover strategy enum (com.tencent.mmkv, served only as an AAR): the value the SDK returns.
package com.tencent.mmkv;

/**
 * Lacks MMKV's OnErrorRecover.
 */
public enum MMKVRecoverStrategic {
    OnErrorDiscard
}
