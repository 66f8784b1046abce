/*
 * Entry order fixes each code carried as a callback status: Success is 0, Fail 1,
 * ChargeTransactionPending 23 and AdAppOpenStop, the last, 30; inserting an entry renumbers
 * everything after it.
 */
package com.pridavo.sdk.business

/**
 * Message codes of callbacks: the ordinal is the code, [resKey] names the string resource of the
 * text shown for it (see getLocalizedText).
 */
enum class ResultCode(val resKey: String) {
    Success("stardust_res_text_success"),
    Fail("stardust_res_text_fail"),
    Unknown("stardust_res_text_unknown"),
    NotReady("stardust_res_text_not_ready"),
    Timeout("stardust_res_text_time_out"),
    UIButtonCancel("stardust_res_text_ui_button_cancel"),
    UIButtonOK("stardust_res_text_ui_button_ok"),
    UIDownloadFromAppStore("stardust_res_text_ui_download_from_app_store"),
    UIExitContent("stardust_res_text_ui_exit_content"),
    UIExitTitle("stardust_res_text_ui_exit_title"),
    AdFail("stardust_res_text_ad_fail"),
    AdRewardFail("stardust_res_text_ad_reward_fail"),
    /**
     * AdNotSupport, ChargeNotSupport and LoginNoSupport share one resource key, so they show the
     * same text while keeping distinct codes 12, 14 and 29.
     */
    AdNotSupport("stardust_res_text_not_support"),
    ChargeNotItemRestored("stardust_res_text_charge_not_item_restore"),
    ChargeNotSupport("stardust_res_text_not_support"),
    ChargeNotifyDelay("stardust_res_text_charge_notify_delay"),
    ChargeOrderFail("stardust_res_text_charge_order_fail"),
    ChargeParamsError("stardust_res_text_params_error"),
    ChargeProductError("stardust_res_text_charge_product_error"),
    ChargeProductFail("stardust_res_text_charge_product_fail"),
    ChargeTransactionCancel("stardust_res_text_charge_transaction_cancel"),
    ChargeTransactionFail("stardust_res_text_charge_transaction_fail"),
    ChargeTransactionInvalid("stardust_res_text_charge_transaction_invalid"),
    ChargeTransactionPending("stardust_res_text_charge_transaction_pending"),
    LinkAlready("stardust_res_text_link_already"),
    LinkTypeInValid("stardust_res_text_link_type_invalid"),
    LoginCancel("stardust_res_text_login_cancel"),
    LoginFail("stardust_res_text_login_fail"),
    LoginFailAccountNotExistOrPwdError("stardust_res_text_login_fail_not_exist"),
    LoginNoSupport("stardust_res_text_not_support"),
    /**
     * AppOpenAdHandler sends this entry's text with code 0 when a stop cancels a waiting show, so
     * the text, not the code, tells a caller the show was stopped.
     */
    AdAppOpenStop("stardust_res_text_ad_app_open_stop")
}
