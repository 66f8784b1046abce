/*
 * Adds setByte to ByteSource so a byte can be written at an index. Its DefaultImpls hand the
 * emptiness check to ByteSource's size-zero rule and parse the toString text as a JSON object.
 */
package com.pridavo.sdk.common.util;

import kotlinx.serialization.json.JsonObject;

public interface MutableByteSource extends ByteSource {

    void setByte(int index, byte value);

    final class DefaultImpls {
        public static boolean isEmpty(MutableByteSource source) {
            return ByteSource.DefaultImpls.isEmpty(source);
        }

        public static JsonObject toJsonObject(MutableByteSource source) {
            return JsonKt.parseJsonObject(source.toString());
        }
    }
}
