package com.sytelor.cinema.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int icon = 0x7f050058;
        public static int mobile_logo = 0x7f050059;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        public static int MobileTheme = 0x7f0d0021;

        private style() {}
    }

    public static final class color {
        public static int launcher_background = 0x7f03000b;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class xml {
        public static int update_paths = 0x7f0f0000;

        private xml() {}
    }
}
