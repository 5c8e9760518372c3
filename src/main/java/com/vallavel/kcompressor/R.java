package com.vallavel.kcompressor;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_amoled_screen = 0x7f050001;
        public static int bg_amoled_card = 0x7f050000;
        public static int bg_button_green = 0x7f050004;
        public static int bg_button_danger = 0x7f050002;
        public static int bg_button_dark_secondary = 0x7f050003;
        public static int bg_spinner_dark = 0x7f050005;

        public static int ic_share_black_24 = 0x7f050006;
        public static int ic_share_white_24 = 0x7f050007;

        private drawable() {
        }
    }

    public static final class id {
        public static int txtTitle = 0x7f02001a;
        public static int txtSubtitle = 0x7f020019;
        public static int btnPick = 0x7f020002;
        public static int txtSelected = 0x7f020016;

        public static int cardVideoCompression = 0x7f020005;
        public static int txtVideoInfo = 0x7f02001b;
        public static int txtCompressionSummary = 0x7f02000f;
        public static int txtSettingsToggle = 0x7f020017;
        public static int layoutCompressionSettings = 0x7f020008;

        public static int layoutAdvancedSettings = 0x7f020007;
        public static int spCodec = 0x7f02000c;
        public static int spResolution = 0x7f02000e;
        public static int seekCrf = 0x7f020009;
        public static int txtCrfValue = 0x7f020011;
        public static int spPreset = 0x7f02000d;
        public static int spAudio = 0x7f02000b;

        public static int btnCompress = 0x7f020001;

        public static int txtProcessingTitle = 0x7f020014;
        public static int circleProgress = 0x7f020006;
        public static int txtProgress = 0x7f020015;
        public static int txtStatus = 0x7f020018;
        public static int txtElapsed = 0x7f020012;
        public static int txtConfig = 0x7f020010;
        public static int txtOutput = 0x7f020013;
        public static int btnCancel = 0x7f020000;
        public static int btnShareVideo = 0x7f020004;
        public static int btnShareDoc = 0x7f020003;

        public static int shareButtonRow = 0x7f02000a;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main_amoled = 0x7f030000;
        public static int activity_processing = 0x7f030001;

        private layout() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {
        }
    }
}
