package com.pelviren.shipping;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099762;
        public static int tnc_intro_sky = 2131100408;
        public static int tnc_notif = 2131100409;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_call_notif = 2131230887;
        public static int ic_call_speaker = 2131230888;
        public static int ic_call_video = 2131230889;
        public static int ic_launcher_background = 2131230893;
        public static int ic_launcher_foreground = 2131230894;
        public static int ic_pip_end = 2131230902;
        public static int ic_pip_mic = 2131230903;
        public static int ic_pip_mic_off = 2131230904;
        public static int ic_stat_tnc = 2131230906;
        public static int splash = 2131230980;
        public static int tnc_intro_logo = 2131230982;
        public static int tnc_intro_none = 2131230983;
        public static int tnc_intro_plane = 2131230984;
        public static int tnc_intro_sky = 2131230985;
    }

    public static final class id {
        private id() {
        }

        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int nav_graph = 2131296578;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131492893;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }

    public static final class navigation {
        private navigation() {
        }

        public static int nav_graph = 2131689472;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886108;
        public static int custom_url_scheme = 2131886147;
        public static int gcm_defaultSenderId = 2131886166;
        public static int google_api_key = 2131886170;
        public static int google_app_id = 2131886171;
        public static int google_crash_reporting_api_key = 2131886172;
        public static int google_storage_bucket = 2131886173;
        public static int package_name = 2131886283;
        public static int project_id = 2131886290;
        public static int title_activity_main = 2131886300;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131951625;
        public static int AppTheme_NoActionBar = 2131951627;
        public static int AppTheme_NoActionBarLaunch = 2131951628;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2132082688;
        public static int file_paths = 2132082689;
    }
}
