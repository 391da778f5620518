package top.belretix.ajhir;

/** @noinspection ALL*/
public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099702;
        public static int splash_accent = 2131099731;
        public static int splash_background = 2131099732;
        public static int splash_text = 2131099733;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230815;
        public static int ic_launcher_foreground = 2131230816;
        public static int ic_launcher_logo = 2131230817;
        public static int ic_stat_notify = 2131230818;
        public static int splash_bg_gradient = 2131230832;
        public static int splash_logo = 2131230833;
        public static int splash_progress_indeterminate = 2131230834;
        public static int splash_progress_track = 2131230835;
        public static int splash_ring = 2131230836;

        private drawable() {
        }
    }

    public static final class id {
        public static int splash = 2131296399;
        public static int splash_logo = 2131296400;
        public static int splash_ring_outer = 2131296401;
        public static int splash_spinner = 2131296402;
        public static int splash_title = 2131296403;
        public static int webview = 2131296443;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int view_splash = 2131492907;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int splash_logo_desc = 2131623985;
        public static int splash_tagline = 2131623986;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ajhir = 2131689738;
        public static int Theme_ajhir_Splash = 2131689739;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131820544;

        private xml() {
        }
    }
}
