package android.support.v7.f;

public final class R {
    
    public static final class id {
        public static final int action_container = 2131296275;
        public static final int action_divider = 2131296277;
        public static final int action_image = 2131296278;
        public static final int action_text = 2131296285;
        public static final int actions = 2131296286;
        public static final int async = 2131296303;
        public static final int blocking = 2131296312;
        public static final int chronometer = 2131296504;
        public static final int forever = 2131296599;
        public static final int icon = 2131296615;
        public static final int icon_group = 2131296616;
        public static final int info = 2131296747;
        public static final int italic = 2131296755;
        public static final int item_touch_helper_previous_elevation = 2131296756;
        public static final int line1 = 2131296812;
        public static final int line3 = 2131296813;
        public static final int normal = 2131296867;
        public static final int notification_background = 2131296868;
        public static final int notification_main_column = 2131296869;
        public static final int notification_main_column_container = 2131296870;
        public static final int right_icon = 2131296945;
        public static final int right_side = 2131296946;
        public static final int text = 2131297015;
        public static final int text2 = 2131297017;
        public static final int time = 2131297069;
        public static final int title = 2131297070;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165308;
        public static final int compat_button_inset_vertical_material = 2131165309;
        public static final int compat_button_padding_horizontal_material = 2131165310;
        public static final int compat_button_padding_vertical_material = 2131165311;
        public static final int compat_control_corner_material = 2131165312;
        public static final int fastscroll_default_thickness = 2131165353;
        public static final int fastscroll_margin = 2131165354;
        public static final int fastscroll_minimum_range = 2131165355;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165363;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165364;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165365;
        public static final int notification_action_icon_size = 2131165372;
        public static final int notification_action_text_size = 2131165373;
        public static final int notification_big_circle_margin = 2131165374;
        public static final int notification_content_margin_start = 2131165375;
        public static final int notification_large_icon_height = 2131165376;
        public static final int notification_large_icon_width = 2131165377;
        public static final int notification_main_column_padding_top = 2131165378;
        public static final int notification_media_narrow_margin = 2131165379;
        public static final int notification_right_icon_size = 2131165380;
        public static final int notification_right_side_padding_top = 2131165381;
        public static final int notification_small_icon_background_padding = 2131165382;
        public static final int notification_small_icon_size_as_large = 2131165383;
        public static final int notification_subtext_size = 2131165384;
        public static final int notification_top_pad = 2131165385;
        public static final int notification_top_pad_large_text = 2131165386;
    }

    public static final class styleable {
        public static final int[] FontFamily;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;

        static {
            FontFamily = new int[]{2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968802, 2130968810, 2130968811};
            RecyclerView = new int[]{16842948, 16842993, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968849, 2130968975, 2130969003, 2130969009};
        }
    }
}
