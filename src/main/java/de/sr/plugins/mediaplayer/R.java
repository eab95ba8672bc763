package de.sr.plugins.mediaplayer;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_ndr = 2131230973;

        private drawable() {
        }
    }
}
