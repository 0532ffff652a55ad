package krd.labmart.shortcuts;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int labmart_shortcut_call = 2131231014;
        public static int labmart_shortcut_job = 2131231015;
        public static int labmart_shortcut_online = 2131231016;
        public static int labmart_shortcut_orders = 2131231017;
        public static int labmart_shortcut_reorder = 2131231018;
        public static int labmart_shortcut_search = 2131231019;
    }

}
