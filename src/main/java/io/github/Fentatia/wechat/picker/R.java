package io.github.Fentatia.wechat.picker;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2130837504;
        public static int banner = 2130837505;
        public static int bg = 2130837506;
        public static int card = 2130837507;
        public static int ink = 2130837508;
        public static int line = 2130837509;
        public static int muted = 2130837510;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_banner = 2130903040;
        public static int bg_card = 2130903041;
        public static int ic_launcher = 2130903042;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_clear_log = 2130968576;
        public static int btn_copy_log = 2130968577;
        public static int btn_share_log = 2130968578;
        public static int log_preview = 2130968579;
        public static int log_status = 2130968580;
        public static int status_banner = 2130968581;
        public static int switch_button = 2130968582;
        public static int switch_log = 2130968583;
        public static int switch_raw = 2130968584;
        public static int switch_replace = 2130968585;
        public static int version_text = 2130968586;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_settings = 2131034112;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131099648;
        public static int help_body = 2131099649;
        public static int help_title = 2131099650;
        public static int log_clear = 2131099651;
        public static int log_copy = 2131099652;
        public static int log_empty = 2131099653;
        public static int log_share = 2131099654;
        public static int log_title = 2131099655;
        public static int settings_body = 2131099656;
        public static int settings_kicker = 2131099657;
        public static int settings_title = 2131099658;
        public static int status_private = 2131099659;
        public static int status_ready = 2131099660;
        public static int switch_button = 2131099661;
        public static int switch_button_hint = 2131099662;
        public static int switch_log = 2131099663;
        public static int switch_log_hint = 2131099664;
        public static int switch_raw = 2131099665;
        public static int switch_raw_hint = 2131099666;
        public static int switch_replace = 2131099667;
        public static int switch_replace_hint = 2131099668;
        public static int xposed_description = 2131099669;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131165184;

        private style() {
        }
    }

    public static final class array {
        public static int xposed_scope = 2130771968;

        private array() {
        }
    }
}
