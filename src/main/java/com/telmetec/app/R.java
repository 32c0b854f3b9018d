package com.telmetec.app;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification = 0x7f010000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }

    public static final class raw {
        public static int adhan = 0x7f030000;
        private raw() {}
    }
}
