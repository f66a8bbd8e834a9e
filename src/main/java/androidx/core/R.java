package androidx.core;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int accessibility_action_clickable_span = 0x7f070000;
        public static int accessibility_custom_action_0 = 0x7f070001;
        public static int accessibility_custom_action_1 = 0x7f070002;
        public static int accessibility_custom_action_10 = 0x7f070003;
        public static int accessibility_custom_action_11 = 0x7f070004;
        public static int accessibility_custom_action_12 = 0x7f070005;
        public static int accessibility_custom_action_13 = 0x7f070006;
        public static int accessibility_custom_action_14 = 0x7f070007;
        public static int accessibility_custom_action_15 = 0x7f070008;
        public static int accessibility_custom_action_16 = 0x7f070009;
        public static int accessibility_custom_action_17 = 0x7f07000a;
        public static int accessibility_custom_action_18 = 0x7f07000b;
        public static int accessibility_custom_action_19 = 0x7f07000c;
        public static int accessibility_custom_action_2 = 0x7f07000d;
        public static int accessibility_custom_action_20 = 0x7f07000e;
        public static int accessibility_custom_action_21 = 0x7f07000f;
        public static int accessibility_custom_action_22 = 0x7f070010;
        public static int accessibility_custom_action_23 = 0x7f070011;
        public static int accessibility_custom_action_24 = 0x7f070012;
        public static int accessibility_custom_action_25 = 0x7f070013;
        public static int accessibility_custom_action_26 = 0x7f070014;
        public static int accessibility_custom_action_27 = 0x7f070015;
        public static int accessibility_custom_action_28 = 0x7f070016;
        public static int accessibility_custom_action_29 = 0x7f070017;
        public static int accessibility_custom_action_3 = 0x7f070018;
        public static int accessibility_custom_action_30 = 0x7f070019;
        public static int accessibility_custom_action_31 = 0x7f07001a;
        public static int accessibility_custom_action_4 = 0x7f07001b;
        public static int accessibility_custom_action_5 = 0x7f07001c;
        public static int accessibility_custom_action_6 = 0x7f07001d;
        public static int accessibility_custom_action_7 = 0x7f07001e;
        public static int accessibility_custom_action_8 = 0x7f07001f;
        public static int accessibility_custom_action_9 = 0x7f070020;
        public static int action_container = 0x7f070021;
        public static int action_divider = 0x7f070022;
        public static int action_image = 0x7f070023;
        public static int action_text = 0x7f070024;
        public static int actions = 0x7f070025;
        public static int async = 0x7f070026;
        public static int blocking = 0x7f070027;
        public static int chronometer = 0x7f070028;
        public static int dialog_button = 0x7f07002a;
        public static int forever = 0x7f07002b;
        public static int icon = 0x7f070033;
        public static int icon_group = 0x7f070034;
        public static int info = 0x7f070035;
        public static int italic = 0x7f070036;
        public static int item1 = 0x7f070045;
        public static int item2 = 0x7f070046;
        public static int item3 = 0x7f070047;
        public static int item4 = 0x7f070048;
        public static int line1 = 0x7f070049;
        public static int line3 = 0x7f07004a;
        public static int normal = 0x7f07004b;
        public static int notification_background = 0x7f07004c;
        public static int notification_main_column = 0x7f07004d;
        public static int notification_main_column_container = 0x7f07004e;
        public static int right_icon = 0x7f07004f;
        public static int right_side = 0x7f070050;
        public static int tag_accessibility_actions = 0x7f070051;
        public static int tag_accessibility_clickable_spans = 0x7f070052;
        public static int tag_accessibility_heading = 0x7f070053;
        public static int tag_accessibility_pane_title = 0x7f070054;
        public static int tag_on_apply_window_listener = 0x7f070055;
        public static int tag_on_receive_content_listener = 0x7f070056;
        public static int tag_on_receive_content_mime_types = 0x7f070057;
        public static int tag_screen_reader_focusable = 0x7f070058;
        public static int tag_state_description = 0x7f070059;
        public static int tag_transition_group = 0x7f07005a;
        public static int tag_unhandled_key_event_manager = 0x7f07005b;
        public static int tag_unhandled_key_listeners = 0x7f07005c;
        public static int tag_window_insets_animation_callback = 0x7f07005d;
        public static int text = 0x7f07005e;
        public static int text2 = 0x7f07005f;
        public static int time = 0x7f070060;
        public static int title = 0x7f0700cd;
    }
}
