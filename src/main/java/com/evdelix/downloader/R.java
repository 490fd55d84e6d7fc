package com.evdelix.downloader;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int file_paths = 0x7f080000;
    }

    public static final class layout {
        private layout() {}

        public static final int dlhm_update_tips_dialog = 0x7f040004;
    }

    public static final class id {
        private id() {}

        public static final int dlhm_update_cancel = 0x7f030010;
        public static final int dlhm_update_install = 0x7f030011;
        public static final int page = 0x7f030012;
    }

    public static final class drawable {
        private drawable() {}

        public static final int dlhm_update_button_blue_r6 = 0x7f020008;
    }
}
