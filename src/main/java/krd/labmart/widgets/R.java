package krd.labmart.widgets;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int labmart_widget_accent = 2131099775;
        public static int labmart_widget_bg = 2131099776;
        public static int labmart_widget_on_accent = 2131099777;
        public static int labmart_widget_secondary = 2131099778;
        public static int labmart_widget_text = 2131099779;
        public static int labmart_widget_track = 2131099780;
    }

    public static final class drawable {
        private drawable() {}

        public static int labmart_tile_icon = 2131231020;
        public static int labmart_widget_bar = 2131231021;
        public static int labmart_widget_bg = 2131231022;
        public static int labmart_widget_button = 2131231023;
        public static int labmart_widget_button_quiet = 2131231024;
        public static int labmart_widget_dot_off = 2131231025;
        public static int labmart_widget_dot_on = 2131231026;
        public static int labmart_widget_mark = 2131231027;
    }

    public static final class id {
        private id() {}

        public static int labmart_widget_bar = 2131362171;
        public static int labmart_widget_bar1 = 2131362172;
        public static int labmart_widget_bar2 = 2131362173;
        public static int labmart_widget_code = 2131362174;
        public static int labmart_widget_code1 = 2131362175;
        public static int labmart_widget_code2 = 2131362176;
        public static int labmart_widget_dot = 2131362177;
        public static int labmart_widget_duty_column = 2131362178;
        public static int labmart_widget_duty_note = 2131362179;
        public static int labmart_widget_duty_off = 2131362180;
        public static int labmart_widget_duty_on = 2131362181;
        public static int labmart_widget_eta = 2131362182;
        public static int labmart_widget_eta1 = 2131362183;
        public static int labmart_widget_eta2 = 2131362184;
        public static int labmart_widget_label1 = 2131362185;
        public static int labmart_widget_label2 = 2131362186;
        public static int labmart_widget_label3 = 2131362187;
        public static int labmart_widget_message = 2131362188;
        public static int labmart_widget_more = 2131362189;
        public static int labmart_widget_order = 2131362190;
        public static int labmart_widget_reorder = 2131362191;
        public static int labmart_widget_reorder_detail = 2131362192;
        public static int labmart_widget_root = 2131362193;
        public static int labmart_widget_row1 = 2131362194;
        public static int labmart_widget_row2 = 2131362195;
        public static int labmart_widget_status = 2131362196;
        public static int labmart_widget_step = 2131362197;
        public static int labmart_widget_step1 = 2131362198;
        public static int labmart_widget_step2 = 2131362199;
        public static int labmart_widget_title = 2131362200;
        public static int labmart_widget_value1 = 2131362201;
        public static int labmart_widget_value2 = 2131362202;
        public static int labmart_widget_value3 = 2131362203;
    }

    public static final class layout {
        private layout() {}

        public static int labmart_widget_driver_medium = 2131558467;
        public static int labmart_widget_driver_small = 2131558468;
        public static int labmart_widget_lab_medium = 2131558469;
        public static int labmart_widget_message = 2131558470;
        public static int labmart_widget_small = 2131558471;
    }

    public static final class string {
        private string() {}

        public static int labmart_tile_label = 2131951851;
        public static int labmart_tile_subtitle = 2131951852;
        public static int labmart_widget_description = 2131951853;
        public static int labmart_widget_label = 2131951854;
        public static int labmart_widget_open = 2131951855;
    }

    public static final class xml {
        private xml() {}

        public static int labmart_widget_info = 2132148228;
    }

}
