package com.quanevan.lxlovo.top;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296258;
        public static int ic_launcher_alt = 2131296257;
        private mipmap() {}
    }

    public static final class color {
        public static int lxlovo_primary = 2130903047;
        public static int lxlovo_background = 2130903045;
        public static int lxlovo_surface = 2130903048;
        public static int ic_launcher_background = 2130903044;
        public static int lxlovo_dark_background = 2130903046;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_lxlovo = 2131034120;
        public static int ic_launcher_alt_512 = 2131034119;
        public static int splash_default = 2131034134;
        private drawable() {}
    }

    public static final class string {
        public static int update_page = 2131361912;
        public static int in_app_browser = 2131361818;
        public static int open_in_browser = 2131361887;
        public static int no_update = 2131361885;
        public static int settings_about_section = 2131361897;
        public static int search = 2131361894;
        public static int settings_update_section = 2131361899;
        public static int cancel = 2131361805;
        public static int settings = 2131361896;
        public static int back = 2131361796;
        public static int update_log = 2131361910;
        public static int open_website = 2131361888;
        public static int check_update = 2131361806;
        public static int in_app_browser_desc = 2131361819;
        public static int install_update = 2131361823;
        public static int retry = 2131361893;
        public static int package_name = 2131361889;
        public static int install_unknown_hint = 2131361822;
        public static int app_name = 2131361794;
        public static int update_content = 2131361909;
        public static int clear_cache = 2131361807;
        public static int force_update = 2131361817;
        public static int about = 2131361792;
        public static int downloading = 2131361815;
        public static int cache_cleared = 2131361797;
        public static int app_website = 2131361795;
        public static int refresh = 2131361892;
        public static int downloaded = 2131361814;
        public static int next_update = 2131361884;
        public static int update_now = 2131361911;
        public static int cumulative_update = 2131361810;
        public static int version = 2131361913;
        public static int download_failed = 2131361813;
        public static int settings_browser_section = 2131361898;
        public static int later = 2131361825;
        public static int installing = 2131361824;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131558400;
        private xml() {}
    }

    public static final class style {
        public static int Theme_Lxlovo = 2131427338;
        private style() {}
    }
}
