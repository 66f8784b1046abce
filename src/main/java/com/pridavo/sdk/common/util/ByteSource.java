/*
 * Describes an indexed byte sequence with a size, a range and a string form. DefaultImpls gives
 * shared bodies: a source is empty when its size is zero, and its JSON comes from parsing its
 * toString text.
 */
package com.pridavo.sdk.common.util;

import kotlin.ranges.IntRange;

import kotlinx.serialization.json.JsonObject;

public interface ByteSource {

    int getSize();

    boolean isEmpty();

    byte get(int index);

    IntRange getRange();

    @Override
    String toString();

    JsonObject toJsonObject();

    final class DefaultImpls {
        public static boolean isEmpty(ByteSource source) {
            return source.getSize() == 0;
        }

        public static JsonObject toJsonObject(ByteSource source) {
            return JsonKt.parseJsonObject(source.toString());
        }
    }
}
