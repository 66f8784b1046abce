/*
 * Gives each handler the EventBus it posts callback messages to.
 */
package com.pridavo.sdk.common.event

data class EventHandlerContext(val eventQueue: EventBus)
