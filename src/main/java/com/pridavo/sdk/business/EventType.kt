/*
 * Every bus event id is the ordinal of an entry here, so adding, removing or reordering an entry
 * changes the id of every later entry and of any code computed from entries.size.
 */
package com.pridavo.sdk.business

/**
 * Event ids of the SDK's event bus: the ordinal is the id. Ids from entries.size up are the ones
 * ResultCodes counts from.
 */
enum class EventType {
    OnCreate,
    OnResume,
    OnStop,
    OnBecomeActive,
    Init,
    RequestView,
    StoreGuide,
    FAIDReady,
    AbtestConfig,
    AbtestConfigStop,
    Login,
    Logout,
    CanLogout,
    Link,
    Unlink,
    SwitchAccount,
    SetRegion,
    PushRoleData,
    ShowAccountCenter,
    CustomerService,
    CustomerServiceDot,
    CustomerEvent,
    SocialShare,
    TransferGet,
    TransferLoad,
    TransferSave,
    Charge,
    ChargeCan,
    ChargeSetCallback,
    ChargeProducts,
    ChargeProductTypes,
    ChargeRecovery,
    ChargeRecoverySilent,
    ChargeBonus,
    ChargeUnfinish,
    ChargeTransactions,
    ChargeFinished,
    ManageSubscriptions,
    AdRewardPreload,
    AdRewardShow,
    AdInterPreload,
    AdInterShow,
    AdAppOpenPreload,
    AdAppOpenShow,
    AdAppOpenStop,
    AdBannerInit,
    AdBannerShow,
    AdBannerHide,
    LeaderboardQuery,
    LeaderboardQueryInit,
    LeaderboardScore,
    LeaderboardUserUpdate;

    /**
     * BASE_CATEGORIES and getCategories both return entries, the 52 types in declaration order:
     * OnCreate is id 0, Init 4 and LeaderboardUserUpdate 51.
     */
    companion object {
        /** All event types; ResultCodes numbers its ids after them. */
        @JvmField
        val BASE_CATEGORIES: List<EventType> = entries

        @JvmStatic
        fun getCategories(): List<EventType> = entries
    }
}

/**
 * Only a second name; its values are the EventType entries.
 */
typealias SdkEventType = EventType
