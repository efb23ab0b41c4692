package ir.evvirio.catan;

public final class R {
    public static final class color {
        public static final int opening_sea = 0x7f010001;
        public static final int crest_background = 0x7f010000;
    }

    public static final class drawable {
        public static final int launch_background = 0x7f020002;
        public static final int splash_crest = 0x7f020006;
        public static final int island = 0x7f020001;
        public static final int ocean = 0x7f020003;
        public static final int opening_backdrop = 0x7f020004;
        public static final int gulf_logo = 0x7f020000;
        public static final int settlement_crest = 0x7f020005;
    }

    public static final class style {
        public static final int GameLaunchTheme = 0x7f030000;
    }
}
