package com.talvetor.keys;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_banner = 0x7f040004;
        public static int ic_remote = 0x7f040005;
        public static int remote_game_box = 0x7f040006;
        public static int remote_game_stick = 0x7f040007;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int capture_msg = 0x7f020001;
        public static int capture_none = 0x7f020002;
        public static int capture_result = 0x7f020003;
        public static int capture_title = 0x7f020004;
        public static int choose_for = 0x7f020005;
        public static int clear = 0x7f020006;
        public static int game_mode_off = 0x7f020007;
        public static int game_mode_on = 0x7f020008;
        public static int game_mode_toast_off = 0x7f020009;
        public static int game_mode_toast_on = 0x7f02000a;
        public static int game_remote_picture = 0x7f02000b;
        public static int no_apps = 0x7f02000c;
        public static int not_installed = 0x7f02000d;
        public static int not_set = 0x7f02000e;
        public static int opening_store = 0x7f02000f;
        public static int row_accessibility = 0x7f020010;
        public static int row_button = 0x7f020011;
        public static int row_capture = 0x7f020012;
        public static int row_game_mode = 0x7f020013;
        public static int service_description = 0x7f020014;
        public static int service_off = 0x7f020015;
        public static int service_on = 0x7f020016;

        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f030000;

        private xml() {}
    }
}
