/*
 * reportLoginType fills only UserId, UserMethod and UserRegTime for its Reg and Login dispatches.
 */
package com.pridavo.sdk.business.push

/**
 * Keys of the maps handed to PushEventListener.
 */
enum class PushEventKey {
    UserId,
    UserMethod,
    UserRegTime,
    AdPlatform,
    AdSource,
    AdFormat,
    AdUnitName,
    AdPrecision,
    AdPlacement,
    Value,
    Currency
}
