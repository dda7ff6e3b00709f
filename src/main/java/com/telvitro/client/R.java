package com.telvitro.client;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000b;
        private color() {}
    }

    public static final class drawable {
        public static int bootstrap_loading = 0x7f040000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_app_id = 0x7f0a0016;
        public static int google_api_key = 0x7f0a0015;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int project_id = 0x7f0a0019;
        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;
        private xml() {}
    }
}
