// Stand-in for MMKV's log level enum (com.tencent.mmkv, served only as an AAR): the levels the SDK passes.
package com.tencent.mmkv;

/**
 * Lacks LevelInfo, LevelError, LevelNone.
 */
public enum MMKVLogLevel {
    LevelDebug,
    LevelWarning
}
