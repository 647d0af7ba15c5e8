package nl.galvinor.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int panel = 0x7f02000b;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_launcher_mono = 0x7f040007;

        private drawable() {
        }
    }

    public static final class id {
        public static int update_message = 0x7f050050;
        public static int update_primary = 0x7f050051;
        public static int update_progress = 0x7f050052;
        public static int update_secondary = 0x7f050053;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_update = 0x7f070000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int asset_statements = 0x7f090002;
        public static int bluetooth_channel = 0x7f090003;
        public static int bluetooth_linked = 0x7f090004;
        public static int bluetooth_ready = 0x7f090005;
        public static int bluetooth_settings = 0x7f090006;
        public static int bluetooth_waiting = 0x7f090007;
        public static int button_cancel = 0x7f090008;
        public static int button_close = 0x7f090009;
        public static int button_later = 0x7f09000a;
        public static int button_retry = 0x7f09000b;
        public static int button_settings = 0x7f09000c;
        public static int button_update = 0x7f09000d;
        public static int update_aborted = 0x7f09001d;
        public static int update_allow = 0x7f09001e;
        public static int update_bad_file = 0x7f09001f;
        public static int update_check_failed = 0x7f090020;
        public static int update_checking = 0x7f090021;
        public static int update_current = 0x7f090023;
        public static int update_download_failed = 0x7f090024;
        public static int update_downloading = 0x7f090025;
        public static int update_install_failed = 0x7f090026;
        public static int update_installing = 0x7f090027;
        public static int update_ready = 0x7f090028;
        public static int update_title = 0x7f090029;
        public static int update_unknown = 0x7f09002a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Galvinor = 0x7f0a0005;
        public static int Theme_Galvinor_Update = 0x7f0a0006;

        private style() {
        }
    }
}
