package app.melderix.tv;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_detail = 0x7f090000;
        public static int activity_home = 0x7f090001;
        public static int activity_search = 0x7f090003;
        public static int item_card = 0x7f090011;
        public static int item_episode = 0x7f090012;
        public static int item_row = 0x7f090013;
        public static int item_season = 0x7f090014;
    }

    public static final class id {
        private id() {}
        public static int backdrop = 0x7f070029;
        public static int buttons = 0x7f07002c;
        public static int card = 0x7f07002d;
        public static int cardBadge = 0x7f07002e;
        public static int cardImage = 0x7f07002f;
        public static int cardProgress = 0x7f070030;
        public static int cardProgressFill = 0x7f070031;
        public static int cardTitle = 0x7f070032;
        public static int empty = 0x7f070037;
        public static int emptyButtons = 0x7f070038;
        public static int emptyText = 0x7f070039;
        public static int emptyTitle = 0x7f07003a;
        public static int epImage = 0x7f07003b;
        public static int epMeta = 0x7f07003c;
        public static int epProgress = 0x7f07003d;
        public static int epProgressFill = 0x7f07003e;
        public static int epTitle = 0x7f07003f;
        public static int episodes = 0x7f070040;
        public static int fileInfo = 0x7f070079;
        public static int genres = 0x7f07007f;
        public static int heroA = 0x7f070080;
        public static int heroB = 0x7f070081;
        public static int heroBg = 0x7f070082;
        public static int heroChips = 0x7f070083;
        public static int heroInfo = 0x7f070084;
        public static int heroMeta = 0x7f070085;
        public static int heroOverview = 0x7f070086;
        public static int heroTitle = 0x7f070087;
        public static int manual = 0x7f070091;
        public static int meta = 0x7f070092;
        public static int myList = 0x7f070093;
        public static int overview = 0x7f07009c;
        public static int play = 0x7f07009d;
        public static int query = 0x7f0700a2;
        public static int restart = 0x7f0700a3;
        public static int results = 0x7f0700a4;
        public static int resultsTitle = 0x7f0700a5;
        public static int retry = 0x7f0700a6;
        public static int rowList = 0x7f0700a9;
        public static int rowTitle = 0x7f0700aa;
        public static int rows = 0x7f0700ab;
        public static int seasonTitle = 0x7f0700ac;
        public static int spinner = 0x7f0700b3;
        public static int tabHome = 0x7f0700b5;
        public static int tabList = 0x7f0700b6;
        public static int tabMovies = 0x7f0700b7;
        public static int tabSearch = 0x7f0700b8;
        public static int tabSettings = 0x7f0700b9;
        public static int tabShows = 0x7f0700ba;
        public static int title = 0x7f0700cd;
        public static int topBar = 0x7f0700cf;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_bg = 0x7f050000;
        public static int banner = 0x7f050001;
        public static int card_bg = 0x7f050003;
        public static int card_focus = 0x7f050004;
        public static int card_shade = 0x7f050005;
        public static int chip_outline = 0x7f050006;
        public static int row_focus = 0x7f05006c;
        public static int scrim_bottom = 0x7f05006d;
        public static int scrim_left = 0x7f05006e;
        public static int search_bg = 0x7f05006f;
        public static int tab_bg = 0x7f050071;
        public static int top_shade_tv = 0x7f050073;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class color {
        private color() {}
        public static int search_text = 0x7f03000f;
        public static int tab_text = 0x7f030010;
    }

    public static final class style {
        private style() {}
        public static int Fade = 0x7f0d0020;
        public static int Theme_MeldeRix = 0x7f0d0026;
        public static int TvTab = 0x7f0d0029;
    }
}
