package com.pridavo.sdk.common.util;

import kotlinx.serialization.json.JsonElement;

/**
 * Marks types that can turn themselves into a kotlinx JsonElement.
 */
public interface JsonConvertible {

    JsonElement toJsonElement();

}
