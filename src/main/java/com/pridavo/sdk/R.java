package com.pridavo.sdk;

public final class R {

    public static final class drawable {
        public static int stardust_res_btn_black_bg = 2131165403;
        public static int stardust_res_btn_close = 2131165404;
        public static int stardust_res_btn_red_bg = 2131165405;
        public static int stardust_res_login_btn_fb = 2131165406;
        public static int stardust_res_login_btn_gg = 2131165407;
        public static int stardust_res_login_btn_guest = 2131165408;
        public static int stardust_res_login_cb_check = 2131165409;
        public static int stardust_res_login_cb_selector = 2131165410;
        public static int stardust_res_login_cb_uncheck = 2131165411;
        public static int stardust_res_yingxiongmaoxiantuan_account_bind_bg = 2131165412;
        public static int stardust_res_yingxiongmaoxiantuan_account_bind_btn_close = 2131165413;
        public static int stardust_res_yingxiongmaoxiantuan_account_bind_fb_img = 2131165414;
        public static int stardust_res_yingxiongmaoxiantuan_account_bind_gg_img = 2131165415;
        public static int stardust_res_yingxiongmaoxiantuan_account_bind_img = 2131165416;
        public static int stardust_res_yingxiongmaoxiantuan_account_bind_item_bg = 2131165417;
        public static int stardust_res_yingxiongmaoxiantuan_account_btn_back = 2131165418;
        public static int stardust_res_yingxiongmaoxiantuan_account_btn_close = 2131165419;
        public static int stardust_res_yingxiongmaoxiantuan_account_btn_more = 2131165420;
        public static int stardust_res_yingxiongmaoxiantuan_account_del_btn_cancel = 2131165421;
        public static int stardust_res_yingxiongmaoxiantuan_account_del_btn_ok = 2131165422;
        public static int stardust_res_yingxiongmaoxiantuan_account_del_img = 2131165423;
        public static int stardust_res_yingxiongmaoxiantuan_account_del_tip = 2131165424;
        public static int stardust_res_yingxiongmaoxiantuan_account_get_transfer_img = 2131165425;
        public static int stardust_res_yingxiongmaoxiantuan_account_item_bg = 2131165426;
        public static int stardust_res_yingxiongmaoxiantuan_account_logout_img = 2131165427;
        public static int stardust_res_yingxiongmaoxiantuan_account_recovery_img = 2131165428;
        public static int stardust_res_yingxiongmaoxiantuan_blue_btn = 2131165429;
        public static int stardust_res_yingxiongmaoxiantuan_login_bg = 2131165430;
        public static int stardust_res_yingxiongmaoxiantuan_login_btn_fb = 2131165431;
        public static int stardust_res_yingxiongmaoxiantuan_login_btn_gg = 2131165432;
        public static int stardust_res_yingxiongmaoxiantuan_login_btn_guest = 2131165433;
        public static int stardust_res_yingxiongmaoxiantuan_login_cb_check = 2131165434;
        public static int stardust_res_yingxiongmaoxiantuan_login_cb_selector = 2131165435;
        public static int stardust_res_yingxiongmaoxiantuan_login_cb_uncheck = 2131165436;
        public static int stardust_res_yingxiongmaoxiantuan_notice_img_bg = 2131165437;
        public static int stardust_res_yingxiongmaoxiantuan_orange_btn = 2131165438;
        public static int stardust_res_yingxiongmaoxiantuan_server_opening_dialog_bg = 2131165439;
        public static int stardust_res_yingxiongmaoxiantuan_server_opening_dialog_h_ed = 2131165440;
        public static int stardust_res_yingxiongmaoxiantuan_server_opening_dialog_m_ed = 2131165441;
        public static int stardust_res_yingxiongmaoxiantuan_server_opening_dialog_s_ed = 2131165442;
        public static int stardust_res_yingxiongmaoxiantuan_server_opening_dialog_time_ed_bg = 2131165443;
        public static int stardust_res_yingxiongmaoxiantuan_store_guide2_img_bg = 2131165444;
        public static int stardust_res_yingxiongmaoxiantuan_store_guide_close_btn = 2131165445;
        public static int stardust_res_yingxiongmaoxiantuan_store_guide_copy_btn = 2131165446;
        public static int stardust_res_yingxiongmaoxiantuan_store_guide_img_bg = 2131165447;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_account_close = 2131230825;
        public static int btn_amount_close = 2131230826;
        public static int btn_bind_bind_state_fb = 2131230827;
        public static int btn_bind_bind_state_gg = 2131230828;
        public static int btn_bind_close = 2131230829;
        public static int btn_del_cancel = 2131230830;
        public static int btn_del_ok = 2131230831;
        public static int btn_server_opening_1 = 2131230832;
        public static int btn_server_opening_2 = 2131230833;
        public static int btn_stardust_notice_close = 2131230834;
        public static int btn_stardust_notice_ok = 2131230835;
        public static int btn_store_guide1_close = 2131230836;
        public static int btn_store_guide1_copy = 2131230837;
        public static int btn_yingxiongmaoxiantuan_login_fb = 2131230838;
        public static int btn_yingxiongmaoxiantuan_login_gg = 2131230839;
        public static int btn_yingxiongmaoxiantuan_login_guest = 2131230840;
        public static int cb_yingxiongmaoxiantuan_login_dialog_checkbox = 2131230845;
        public static int iv_account_del = 2131230903;
        public static int iv_account_get_transfer = 2131230904;
        public static int iv_account_logout = 2131230905;
        public static int iv_account_recovery = 2131230906;
        public static int iv_amount_bg = 2131230907;
        public static int layout_server_time = 2131230909;
        public static int ll_bind_bind_fb = 2131230917;
        public static int ll_bind_bind_gg = 2131230918;
        public static int ll_bind_login_btn_layout = 2131230919;
        public static int ll_stardust_login_btn_layout = 2131230920;
        public static int ll_yingxiongmaoxiantuan_login_types = 2131230921;
        public static int re_stardust_notice_bg_view = 2131230951;
        public static int rel_account_account_del = 2131230952;
        public static int rel_account_get_transfer = 2131230953;
        public static int rel_account_logout = 2131230954;
        public static int rel_account_recovery = 2131230955;
        public static int rel_amount_layout = 2131230956;
        public static int rel_bind_bind_view_fb = 2131230957;
        public static int rel_bind_bind_view_gg = 2131230958;
        public static int stardust_res_login_agree_def = 2131230994;
        public static int stardust_res_login_agree_ja = 2131230995;
        public static int stardust_res_login_button_cancel = 2131230996;
        public static int stardust_res_login_button_fb = 2131230997;
        public static int stardust_res_login_button_gg = 2131230998;
        public static int stardust_res_login_button_gp = 2131230999;
        public static int stardust_res_login_button_guest = 2131231000;
        public static int stardust_res_login_button_huawei = 2131231001;
        public static int stardust_res_login_button_huawei_res = 2131231002;
        public static int stardust_res_login_cb_def = 2131231003;
        public static int stardust_res_login_cb_ja = 2131231004;
        public static int stardust_res_login_text_agreement_def = 2131231005;
        public static int stardust_res_login_text_agreement_ja = 2131231006;
        public static int stardust_res_login_text_confirmed_and_def = 2131231007;
        public static int stardust_res_login_text_confirmed_and_ja = 2131231008;
        public static int stardust_res_login_text_confirmed_def = 2131231009;
        public static int stardust_res_login_text_confirmed_ja = 2131231010;
        public static int stardust_res_login_text_privacy_def = 2131231011;
        public static int stardust_res_login_text_privacy_ja = 2131231012;
        public static int tv_account_dialog_title = 2131231043;
        public static int tv_bind_dialog_title = 2131231044;
        public static int tv_del_dialog_title = 2131231045;
        public static int tv_server_opening_content = 2131231046;
        public static int tv_server_opening_h = 2131231047;
        public static int tv_server_opening_m = 2131231048;
        public static int tv_server_opening_s = 2131231049;
        public static int tv_server_opening_title = 2131231050;
        public static int tv_stardust_notice_content = 2131231051;
        public static int tv_stardust_notice_title = 2131231052;
        public static int tv_store_guide1_text = 2131231053;
        public static int tv_yingxiongmaoxiantuan_privacy1 = 2131231054;
        public static int tv_yingxiongmaoxiantuan_privacy2 = 2131231055;
        public static int tv_yingxiongmaoxiantuan_privacy4 = 2131231056;
        public static int ty_wv_main = 2131231057;
        public static int wb_customer_service_view = 2131231068;

        private id() {
        }
    }

    public static final class layout {
        public static int stardust_res_amount_dialog = 2131427409;
        public static int stardust_res_apkself_dialog = 2131427410;
        public static int stardust_res_login_dialog = 2131427411;
        public static int stardust_res_yingxiongmaoxiantuan_account_bind_dialog = 2131427412;
        public static int stardust_res_yingxiongmaoxiantuan_account_del_tip = 2131427413;
        public static int stardust_res_yingxiongmaoxiantuan_account_dialog = 2131427414;
        public static int stardust_res_yingxiongmaoxiantuan_customer_service = 2131427415;
        public static int stardust_res_yingxiongmaoxiantuan_login_dialog = 2131427416;
        public static int stardust_res_yingxiongmaoxiantuan_notice_dialog = 2131427417;
        public static int stardust_res_yingxiongmaoxiantuan_server_opening_dialog = 2131427418;
        public static int stardust_res_yingxiongmaoxiantuan_store_guide1_dialog = 2131427419;
        public static int stardust_res_yingxiongmaoxiantuan_store_guide2_dialog = 2131427420;

        private layout() {
        }
    }

    public static final class string {
        public static int facebook_app_id = 2131689560;
        public static int facebook_client_token = 2131689561;
        public static int fb_login_protocol_scheme = 2131689565;
        public static int package_name = 2131689578;
        public static int stardust_res_text_ad_app_open_stop = 2131689586;
        public static int stardust_res_text_ad_fail = 2131689587;
        public static int stardust_res_text_ad_reward_fail = 2131689588;
        public static int stardust_res_text_charge_not_item_restore = 2131689589;
        public static int stardust_res_text_charge_notify_delay = 2131689590;
        public static int stardust_res_text_charge_order_fail = 2131689591;
        public static int stardust_res_text_charge_product_error = 2131689592;
        public static int stardust_res_text_charge_product_fail = 2131689593;
        public static int stardust_res_text_charge_transaction_cancel = 2131689594;
        public static int stardust_res_text_charge_transaction_fail = 2131689595;
        public static int stardust_res_text_charge_transaction_invalid = 2131689596;
        public static int stardust_res_text_charge_transaction_owned = 2131689597;
        public static int stardust_res_text_charge_transaction_pending = 2131689598;
        public static int stardust_res_text_fail = 2131689599;
        public static int stardust_res_text_fail_with_retry = 2131689600;
        public static int stardust_res_text_link_already = 2131689601;
        public static int stardust_res_text_link_type_invalid = 2131689602;
        public static int stardust_res_text_login_cancel = 2131689603;
        public static int stardust_res_text_login_fail = 2131689604;
        public static int stardust_res_text_login_fail_not_exist = 2131689605;
        public static int stardust_res_text_not_ready = 2131689606;
        public static int stardust_res_text_not_support = 2131689607;
        public static int stardust_res_text_params_error = 2131689608;
        public static int stardust_res_text_success = 2131689609;
        public static int stardust_res_text_time_out = 2131689610;
        public static int stardust_res_text_transfer_data_invalid = 2131689611;
        public static int stardust_res_text_transfer_data_not_found = 2131689612;
        public static int stardust_res_text_ui_button_cancel = 2131689613;
        public static int stardust_res_text_ui_button_ok = 2131689614;
        public static int stardust_res_text_ui_download_from_app_store = 2131689615;
        public static int stardust_res_text_ui_downloaded = 2131689616;
        public static int stardust_res_text_ui_exit_content = 2131689617;
        public static int stardust_res_text_ui_exit_title = 2131689618;
        public static int stardust_res_text_ui_float_bind_bind = 2131689619;
        public static int stardust_res_text_ui_float_bind_bind_text_fb = 2131689620;
        public static int stardust_res_text_ui_float_bind_bind_text_gg = 2131689621;
        public static int stardust_res_text_ui_float_bind_bind_text_gp = 2131689622;
        public static int stardust_res_text_ui_float_bind_bind_text_huawei = 2131689623;
        public static int stardust_res_text_ui_float_bind_bound = 2131689624;
        public static int stardust_res_text_ui_float_bind_close = 2131689625;
        public static int stardust_res_text_ui_float_delete_ac_content = 2131689626;
        public static int stardust_res_text_ui_float_email_content = 2131689627;
        public static int stardust_res_text_ui_float_main_bind = 2131689628;
        public static int stardust_res_text_ui_float_main_del_account = 2131689629;
        public static int stardust_res_text_ui_float_main_faq = 2131689630;
        public static int stardust_res_text_ui_float_main_help = 2131689631;
        public static int stardust_res_text_ui_float_main_logout = 2131689632;
        public static int stardust_res_text_ui_float_main_resumption = 2131689633;
        public static int stardust_res_text_ui_float_main_title = 2131689634;
        public static int stardust_res_text_ui_login_checkbox_confirmed = 2131689635;
        public static int stardust_res_text_ui_login_checkbox_privacy_agreement = 2131689636;
        public static int stardust_res_text_ui_login_checkbox_user_agreement = 2131689637;
        public static int stardust_res_text_ui_login_confirm_tips = 2131689638;
        public static int stardust_res_text_ui_login_fb = 2131689639;
        public static int stardust_res_text_ui_login_gg = 2131689640;
        public static int stardust_res_text_ui_login_gp = 2131689641;
        public static int stardust_res_text_ui_login_guest = 2131689642;
        public static int stardust_res_text_ui_login_huawei = 2131689643;
        public static int stardust_res_text_ui_notice_title = 2131689644;
        public static int stardust_res_text_ui_update_content = 2131689645;
        public static int stardust_res_text_ui_update_title = 2131689646;
        public static int stardust_res_text_unknown = 2131689647;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886085;

        private xml() {
        }
    }

    private R() {
    }
}
