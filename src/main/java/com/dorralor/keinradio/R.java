package com.dorralor.keinradio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int anonymous_stage_performer = 2131034112;
        public static int george_gimarc_tribute = 2131034113;
        public static int kein_car_attribution = 2131034120;
        public static int kein_car_cover = 2131034121;
        public static int kein_centennial = 2131034122;
        public static int kein_footer = 2131034123;
        public static int kein_header = 2131034124;
        public static int kein_logo = 2131034125;
        public static int kein_montana = 2131034126;
        public static int kein_share_card = 2131034127;
        public static int kein_shows = 2131034128;
        public static int kein_todays = 2131034129;
        public static int stage_art = 2131034219;
        public static int stage_website = 2131034220;

        private drawable() {}
    }

    public static final class raw {
        public static int kein_release_cert = 2131296256;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131558400;
        public static int kein_update_paths = 2131558401;
        public static int network_security_config = 2131558402;

        private xml() {}
    }
}
