package com.draderen.draderen_flutter_app;

public final class R {
    private R() {}

    public static final class color {
        public static int privacy_body = 0x7f060385;
        public static int privacy_cream = 0x7f060386;
        public static int privacy_primary = 0x7f060387;
        public static int privacy_primary_dark = 0x7f060388;
        public static int privacy_title = 0x7f060389;
        public static int privacy_white = 0x7f06038a;
        public static int splash_background = 0x7f060391;
        private color() {}
    }

    public static final class drawable {
        public static int bg_privacy_btn_agree = 0x7f08008b;
        public static int bg_privacy_btn_disagree = 0x7f08008c;
        public static int bg_privacy_dialog = 0x7f08008d;
        public static int launch_background = 0x7f080106;
        public static int splash_gradient = 0x7f080151;
        public static int splash_launch_branded = 0x7f080152;
        public static int splash_launch_screen = 0x7f080153;
        public static int splash_native_launch = 0x7f080154;
        public static int splash_screen1_icon = 0x7f080155;
        private drawable() {}
    }

    public static final class id {
        public static int btn_agree = 0x7f09007f;
        public static int btn_disagree = 0x7f090083;
        public static int privacy_message = 0x7f090225;
        public static int privacy_photo_background = 0x7f090226;
        private id() {}
    }

    public static final class layout {
        public static int activity_privacy_consent = 0x7f0c001e;
        public static int dialog_privacy_consent = 0x7f0c004a;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0023;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f140004;
        public static int promo_qr_clipboard_paths = 0x7f140005;
        private xml() {}
    }

    public static final class style {
        public static int IncomingCallTheme = 0x7f120138;
        public static int LaunchTheme = 0x7f120139;
        public static int NormalTheme = 0x7f12014f;
        public static int PrivacyConsentTheme = 0x7f12017d;
        public static int WechatCallbackTheme = 0x7f120328;
        private style() {}
    }
}
