package icu.leen125.encotime;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bg = 0x7f010004;
        public static int card = 0x7f010005;
        public static int ink = 0x7f010008;
        public static int ink2 = 0x7f010009;
        public static int ink3 = 0x7f01000a;
        public static int line = 0x7f01000b;
        public static int icon_bg = 0x7f010007;
        public static int accent = 0x7f010000;
        public static int accent_2 = 0x7f010001;
        public static int accent_soft = 0x7f010003;
        public static int accent_ink = 0x7f010002;
        public static int track = 0x7f01000c;
        public static int warn = 0x7f01000d;
        public static int danger = 0x7f010006;
        public static int white = 0x7f01000e;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f030009;
        public static int ic_launcher_fg = 0x7f03000a;
        public static int bg_card = 0x7f030001;
        public static int bg_pill = 0x7f030005;
        public static int bg_pill_ghost = 0x7f030006;
        public static int bg_avatar = 0x7f030000;
        public static int bg_dot = 0x7f030003;
        public static int bg_round_white = 0x7f030007;
        public static int bg_track = 0x7f030008;
        public static int bg_fill = 0x7f030004;
        public static int bg_dialog = 0x7f030002;
        public static int ic_notify = 0x7f03000b;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f060000;
    }
    public static final class id {
        private id() {}
        public static int root_main = 0x7f040014;
        public static int tv_footer = 0x7f040038;
        public static int page_overview = 0x7f04000f;
        public static int scroller = 0x7f040023;
        public static int card_status = 0x7f040002;
        public static int dot = 0x7f040005;
        public static int tv_title = 0x7f04004d;
        public static int tv_hint = 0x7f040039;
        public static int btn_toggle = 0x7f040001;
        public static int tv_v_rest = 0x7f040051;
        public static int tv_v_listen = 0x7f040050;
        public static int listen_rest = 0x7f040008;
        public static int rest = 0x7f040012;
        public static int listen_fill = 0x7f040007;
        public static int tv_note = 0x7f04003d;
        public static int fill = 0x7f040006;
        public static int tv_batt_chart_label = 0x7f040032;
        public static int chart_batt = 0x7f040003;
        public static int ll_sessions = 0x7f04000b;
        public static int tv_sessions_empty = 0x7f040041;
        public static int page_devices = 0x7f04000e;
        public static int ll_devices = 0x7f04000a;
        public static int tv_devices_empty = 0x7f040036;
        public static int page_stats = 0x7f040011;
        public static int tv_stats_range = 0x7f040049;
        public static int st_0 = 0x7f040024;
        public static int st_1 = 0x7f040025;
        public static int st_2 = 0x7f040026;
        public static int tv_stats_total = 0x7f04004a;
        public static int tv_stats_avg_lab = 0x7f040043;
        public static int tv_stats_best_lab = 0x7f040045;
        public static int tv_stats_avg = 0x7f040042;
        public static int tv_stats_best = 0x7f040044;
        public static int tv_stats_delta_lab = 0x7f040047;
        public static int tv_stats_delta = 0x7f040046;
        public static int chart_stats = 0x7f040004;
        public static int tv_stats_legend = 0x7f040048;
        public static int page_apps = 0x7f04000d;
        public static int tv_apps_title = 0x7f040031;
        public static int ll_apps = 0x7f040009;
        public static int tv_apps_empty = 0x7f040030;
        public static int page_settings = 0x7f040010;
        public static int row_calib = 0x7f040017;
        public static int tv_calib_sub = 0x7f040035;
        public static int row_battery = 0x7f040016;
        public static int tv_battery_sub = 0x7f040033;
        public static int row_root = 0x7f04001e;
        public static int tv_root_sub = 0x7f040040;
        public static int row_usage = 0x7f040022;
        public static int tv_usage_sub = 0x7f04004f;
        public static int row_export = 0x7f040019;
        public static int row_import = 0x7f04001a;
        public static int tv_import_sub = 0x7f04003a;
        public static int row_clear = 0x7f040018;
        public static int row_notif = 0x7f04001c;
        public static int tv_notif_sub = 0x7f04003e;
        public static int row_scope = 0x7f04001f;
        public static int row_precision = 0x7f04001d;
        public static int tv_precision_sub = 0x7f04003f;
        public static int row_log = 0x7f04001b;
        public static int row_about = 0x7f040015;
        public static int tv_version = 0x7f040052;
        public static int btn_back = 0x7f040000;
        public static int root_about = 0x7f040013;
        public static int tv_beian = 0x7f040034;
        public static int row_site = 0x7f040020;
        public static int row_tech = 0x7f040021;
        public static int ll_tabs = 0x7f04000c;
        public static int tab_0 = 0x7f040027;
        public static int tab_1 = 0x7f040028;
        public static int tab_2 = 0x7f040029;
        public static int tab_3 = 0x7f04002a;
        public static int tab_4 = 0x7f04002b;
        public static int tv_all_avg = 0x7f04002c;
        public static int tv_all_longest = 0x7f04002d;
        public static int tv_all_streak = 0x7f04002e;
        public static int tv_all_total = 0x7f04002f;
        public static int tv_dur = 0x7f040037;
        public static int tv_mode = 0x7f04003b;
        public static int tv_name = 0x7f04003c;
        public static int tv_sub = 0x7f04004b;
        public static int tv_time = 0x7f04004c;
        public static int tv_total = 0x7f04004e;
        public static int tv_worn = 0x7f040053;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f050001;
        public static int activity_about = 0x7f050000;
        public static int item_session = 0x7f050004;
        public static int item_device = 0x7f050003;
        public static int item_app = 0x7f050002;
    }
    public static final class dimen {
        private dimen() {}
        public static int page_pad = 0x7f020003;
        public static int card_gap = 0x7f020000;
        public static int card_pad = 0x7f020001;
        public static int card_radius = 0x7f020002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f070000;
        public static int title = 0x7f070005;
        public static int subtitle = 0x7f070004;
        public static int today = 0x7f070006;
        public static int recent = 0x7f070003;
        public static int devices = 0x7f070001;
        public static int more = 0x7f070002;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f080000;
        public static int Dialog = 0x7f080001;
        public static int RowItem = 0x7f080002;
    }
}
