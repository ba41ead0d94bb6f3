package android.support.transition;

public final class R
{

    public static final class id
    {

        public static final int action_container = 0x7f090010;
        public static final int action_divider = 0x7f090012;
        public static final int action_image = 0x7f090013;
        public static final int action_text = 0x7f090019;
        public static final int actions = 0x7f09001a;
        public static final int async = 0x7f090023;
        public static final int blocking = 0x7f090027;
        public static final int chronometer = 0x7f090047;
        public static final int forever = 0x7f090069;
        public static final int ghost_view = 0x7f09006b;
        public static final int icon = 0x7f09006f;
        public static final int icon_group = 0x7f090070;
        public static final int info = 0x7f09007d;
        public static final int italic = 0x7f09007e;
        public static final int line1 = 0x7f090084;
        public static final int line3 = 0x7f090085;
        public static final int normal = 0x7f0900cd;
        public static final int notification_background = 0x7f0900ce;
        public static final int notification_main_column = 0x7f0900cf;
        public static final int notification_main_column_container = 0x7f0900d0;
        public static final int parent_matrix = 0x7f0900d3;
        public static final int right_icon = 0x7f0900e4;
        public static final int right_side = 0x7f0900e5;
        public static final int save_image_matrix = 0x7f0900e7;
        public static final int save_non_transition_alpha = 0x7f0900e8;
        public static final int save_scale_type = 0x7f0900e9;
        public static final int tag_transition_group = 0x7f090111;
        public static final int text = 0x7f090112;
        public static final int text2 = 0x7f090113;
        public static final int time = 0x7f09012d;
        public static final int title = 0x7f09012e;
        public static final int transition_current_scene = 0x7f090136;
        public static final int transition_layout_save = 0x7f090137;
        public static final int transition_position = 0x7f090138;
        public static final int transition_scene_layoutid_cache = 0x7f090139;
        public static final int transition_transform = 0x7f09013a;

    }

}
