package uts.sdk.modules.xtfGpslocation;

public final class R {

    private R() {}

    public static final class drawable {
        public static int icon = 2131230964;
        private drawable() {}
    }
}
