package com.dorrito.rsudabsensi;

public final class R {

    public static final class color {
        public static int black = 2130903042;
        public static int purple_200 = 2130903058;
        public static int purple_500 = 2130903059;
        public static int purple_700 = 2130903060;
        public static int teal_200 = 2130903061;
        public static int teal_700 = 2130903062;
        public static int white = 2130903065;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034140;
        public static int ic_launcher_foreground = 2131034141;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131427329;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RsudAbsensi = 2131492872;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;

        private xml() {
        }
    }

    private R() {
    }
}
