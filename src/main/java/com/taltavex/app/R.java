package com.taltavex.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int white = 2131034868;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_app_icon = 2131165341;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int base_url = 2131689502;
        public static int gcm_defaultSenderId = 2131689549;
        public static int google_api_key = 2131689550;
        public static int google_app_id = 2131689551;
        public static int google_crash_reporting_api_key = 2131689552;
        public static int google_storage_bucket = 2131689553;
        public static int project_id = 2131689724;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TaltaVexApp = 2131755563;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131886080;
    }
}
