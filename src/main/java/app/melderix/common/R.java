package app.melderix.common;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_player = 0x7f090002;
    }

    public static final class id {
        private id() {}
        public static int error = 0x7f070041;
        public static int errorRetry = 0x7f070042;
        public static int errorText = 0x7f070043;
        public static int errorTitle = 0x7f070044;
        public static int playSub = 0x7f07009e;
        public static int playTitle = 0x7f07009f;
        public static int playerView = 0x7f0700a0;
        public static int seekBar = 0x7f0700ad;
        public static int seekDelta = 0x7f0700ae;
        public static int seekOverlay = 0x7f0700af;
        public static int seekPreview = 0x7f0700b0;
        public static int seekTime = 0x7f0700b1;
        public static int tapFeedback = 0x7f0700c8;
        public static int titleBar = 0x7f0700ce;
    }

    public static final class color {
        private color() {}
        public static int button_text = 0x7f030002;
        public static int red = 0x7f03000e;
    }

    public static final class drawable {
        private drawable() {}
        public static int button_bg = 0x7f050002;
        public static int progress_track = 0x7f05006b;
        public static int seek_bg = 0x7f050070;
        public static int top_shade = 0x7f050072;
    }

    public static final class style {
        private style() {}
        public static int Theme_MeldeRix_Player = 0x7f0d0027;
        public static int TvButton = 0x7f0d0028;
    }
}
