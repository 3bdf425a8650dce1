package net.fenmeno.rip;

/** Just the resources this module uses. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f040000;
        public static int ic_fg = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int files = 0x7f0c0000;
    }
}
