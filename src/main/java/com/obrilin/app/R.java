package com.obrilin.app;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int splash = 2130968598;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher_round = 2131230722;
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }
}
