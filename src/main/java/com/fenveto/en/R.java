package com.fenveto.en;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689499;
        public static int applicationId = 2131689500;
        public static int baseVersionCode = 2131689512;
        public static int cdn_url = 2131689513;
        public static int channel = 2131689514;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689515;
        public static int com_google_firebase_crashlytics_version_control_info = 2131689516;
        public static int flag = 2131689567;
        public static int gcm_defaultSenderId = 2131689568;
        public static int google_api_key = 2131689570;
        public static int google_app_id = 2131689571;
        public static int google_crash_reporting_api_key = 2131689572;
        public static int google_storage_bucket = 2131689573;
        public static int group = 2131689574;
        public static int isLocal = 2131689575;
        public static int parent_ver = 2131689579;
        public static int pid = 2131689580;
        public static int preVersion = 2131689581;
        public static int project_id = 2131689582;

        private string() {
        }
    }

    private R() {
    }
}
