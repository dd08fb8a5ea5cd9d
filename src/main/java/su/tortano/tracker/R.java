package su.tortano.tracker;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165345;
        public static final int ic_launcher_foreground = 2131165346;
        public static final int ic_menu_refresh = 2131165350;

        private drawable() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034747;
        public static final int purple_500 = 2131034748;
        public static final int purple_700 = 2131034749;
        public static final int teal_200 = 2131034762;
        public static final int teal_700 = 2131034763;
        public static final int white = 2131034766;

        private color() {
        }
    }

    public static final class id {
        public static final int fab = 2131230903;
        public static final int hyperlink_button = 2131230936;
        public static final int location_settings_text_view = 2131230965;
        public static final int mapView = 2131230967;
        public static final int marker_altitude = 2131230968;
        public static final int marker_username = 2131230969;
        public static final int start_stop_button = 2131231149;
        public static final int tablayout = 2131231158;
        public static final int username_text_view = 2131231210;
        public static final int viewpager = 2131231218;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int fragment_main = 2131427373;
        public static final int fragment_map = 2131427374;
        public static final int marker_layout = 2131427380;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_TortanoTracker = 2131755618;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int network_security_config = 2131886082;

        private xml() {
        }
    }
}
