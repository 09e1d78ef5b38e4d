package online.syvero.apps;

public final class R {
    private R() {}

    public static final class drawable {
        public static int syvero_accounting_verified_icon = 0x7f040013;
        public static int syvero_logo = 0x7f040014;
        public static int syvero_manor_verified_icon = 0x7f040015;

        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn_ui_bold = 0x7f050000;
        public static int vazirmatn_ui_extrabold = 0x7f050001;
        public static int vazirmatn_ui_medium = 0x7f050002;
        public static int vazirmatn_ui_regular = 0x7f050003;
        public static int vazirmatn_ui_semibold = 0x7f050004;

        private font() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class xml {
        public static int syvero_data_extraction_rules = 0x7f0c0000;
        public static int syvero_legacy_backup_rules = 0x7f0c0001;
        public static int verified_update_paths = 0x7f0c0002;

        private xml() {}
    }
}
