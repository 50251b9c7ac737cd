package com.melteto.ilmconnect;

public final class R {
    private R() {}

    public static final class color {
        public static int pine = 0x7f020015;
        private color() {}
    }

    public static final class drawable {
        public static int ilmconnect_logo = 0x7f040022;
        public static int ic_mic = 0x7f04001c;
        public static int ic_videocam = 0x7f040021;
        public static int ic_notification = 0x7f04001d;
        public static int ic_launcher_foreground = 0x7f04001b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        // Notification channel name/description for seminar notifications
        public static int seminar_channel = 0x7f0a0066;
        public static int seminar_channel_desc = 0x7f0a0067;
        private string() {}
    }

    public static final class style {
        public static int Theme_IlmConnect = 0x7f0b000b;
        private style() {}
    }

}
