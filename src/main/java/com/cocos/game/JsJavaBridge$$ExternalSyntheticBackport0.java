/*
 * Declares an empty final class with no fields or methods.
 */
package com.cocos.game;

public final class JsJavaBridge$$ExternalSyntheticBackport0 {
}
