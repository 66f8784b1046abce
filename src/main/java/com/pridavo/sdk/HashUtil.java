/*
 * Combines a string's hash code with an offset and a multiplier; a null string throws.
 */
package com.pridavo.sdk;

public final class HashUtil {
    public static int hashCombine(String str, int i, int i2) {
        return (str.hashCode() + i) * i2;
    }
}
