package studio.quarilix.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int quarilix_launcher = 2131165324;

        private drawable() {}
    }

    public static final class string {
        public static int pairing_scan_back = 2131493013;
        public static int pairing_scan_camera_denied = 2131493014;
        public static int pairing_scan_camera_unavailable = 2131493015;
        public static int pairing_scan_point_camera = 2131493016;
        public static int pairing_scan_title = 2131493017;

        private string() {}
    }

    public static final class xml {
        public static int quarilix_preview_paths = 2131689473;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Quarilix = 2131558671;

        private style() {}
    }
}
