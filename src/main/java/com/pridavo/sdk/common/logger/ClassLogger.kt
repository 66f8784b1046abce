/*
 * Wraps Napier so each class logs under a fixed tag. The constructor keeps the simple name of the
 * given KClass, and every level method passes that name to Napier unless the caller supplies its
 * own tag. Message lambdas reach Napier unevaluated. The short forms log, d, i and logDebug all
 * route to debug or info with no throwable and the default tag.
 */
package com.pridavo.sdk.common.logger

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

/**
 * Logger of one class: lines go through [Napier] under the class's simple name unless a tag is
 * given.
 */
open class ClassLogger(type: KClass<*>) {
    /**
     * Null for anonymous or local classes that have no simple name; Napier then receives a null
     * tag, which SdkAntilog replaces with the SDK name.
     */
    val defaultTag: String? = type.simpleName

    fun debug(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        Napier.d(throwable, tag ?: defaultTag, buildValue)
    }

    fun debug(msg: String) {
        Napier.d(msg, tag = defaultTag)
    }

    fun info(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        Napier.i(throwable, tag ?: defaultTag, buildValue)
    }

    fun warn(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        Napier.w(throwable, tag ?: defaultTag, buildValue)
    }

    fun error(throwable: Throwable? = null, tag: String? = null, buildValue: () -> String) {
        Napier.e(throwable, tag ?: defaultTag, buildValue)
    }

    fun log(buildValue: () -> String) = debug(buildValue = buildValue)

    fun d(buildValue: () -> String) = debug(buildValue = buildValue)

    fun i(buildValue: () -> String) = info(buildValue = buildValue)
}

/** ClassLogger of class [T]: `ClassLogger<X>()`. */
inline fun <reified T : Any> ClassLogger(): ClassLogger = ClassLogger(T::class)

fun ClassLogger.logDebug(buildValue: () -> String) = debug(buildValue = buildValue)
