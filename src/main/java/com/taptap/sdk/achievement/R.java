package com.taptap.sdk.achievement;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int achv_toast_icon = 0x7f070050;
        public static int bg_achievement_toast = 0x7f070051;
        public static int bg_web_loading = 0x7f070055;

        private drawable() {
        }
    }

    public static final class id {
        public static int achv_toast_achievement_name = 0x7f090027;
        public static int achv_toast_achievement_tips = 0x7f090028;
        public static int achv_toast_content = 0x7f090029;
        public static int achv_toast_icon = 0x7f09002a;
        public static int achv_web_close = 0x7f09002b;
        public static int achv_web_container = 0x7f09002c;
        public static int achv_web_webview = 0x7f09002d;
        public static int container = 0x7f090055;

        private id() {
        }
    }

    public static final class layout {
        public static int fragment_achievement_web = 0x7f0c0027;
        public static int layout_achievement_toast = 0x7f0c002b;

        private layout() {
        }
    }

    public static final class string {
        public static int achievement_tips_text = 0x7f0e001b;

        private string() {
        }
    }
}
