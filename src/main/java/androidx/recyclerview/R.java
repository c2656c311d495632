package androidx.recyclerview;

public final class R
{

    private R()
    {
    }

    public static final class attr
    {

        public static int fastScrollEnabled;
        public static int fastScrollHorizontalThumbDrawable;
        public static int fastScrollHorizontalTrackDrawable;
        public static int fastScrollVerticalThumbDrawable;
        public static int fastScrollVerticalTrackDrawable;
        public static int layoutManager;
        public static int recyclerViewStyle;
        public static int reverseLayout;
        public static int spanCount;
        public static int stackFromEnd;

        static 
        {
            layoutManager = 0x7f030252;
            spanCount = 0x7f0303a0;
            reverseLayout = 0x7f030368;
            stackFromEnd = 0x7f0303a6;
            fastScrollEnabled = 0x7f0301bc;
            fastScrollVerticalThumbDrawable = 0x7f0301bf;
            fastScrollVerticalTrackDrawable = 0x7f0301c0;
            fastScrollHorizontalThumbDrawable = 0x7f0301bd;
            fastScrollHorizontalTrackDrawable = 0x7f0301be;
            recyclerViewStyle = 0x7f030362;
        }

        private attr()
        {
        }
    }

    public static final class dimen
    {

        public static int fastscroll_default_thickness;
        public static int fastscroll_margin;
        public static int fastscroll_minimum_range;
        public static int item_touch_helper_max_drag_scroll_per_frame;
        public static int item_touch_helper_swipe_escape_max_velocity;
        public static int item_touch_helper_swipe_escape_velocity;

        static 
        {
            fastscroll_default_thickness = 0x7f060092;
            fastscroll_margin = 0x7f060093;
            fastscroll_minimum_range = 0x7f060094;
            item_touch_helper_max_drag_scroll_per_frame = 0x7f06009c;
            item_touch_helper_swipe_escape_velocity = 0x7f06009e;
            item_touch_helper_swipe_escape_max_velocity = 0x7f06009d;
        }

        private dimen()
        {
        }
    }

    public static final class id
    {

        public static int item_touch_helper_previous_elevation;

        static 
        {
            item_touch_helper_previous_elevation = 0x7f0800f7;
        }

        private id()
        {
        }
    }

    public static final class styleable
    {

        public static int RecyclerView[];
        public static int RecyclerView_android_clipToPadding;
        public static int RecyclerView_android_descendantFocusability;
        public static int RecyclerView_android_orientation;
        public static int RecyclerView_fastScrollEnabled;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable;
        public static int RecyclerView_fastScrollVerticalThumbDrawable;
        public static int RecyclerView_fastScrollVerticalTrackDrawable;
        public static int RecyclerView_layoutManager;
        public static int RecyclerView_reverseLayout;
        public static int RecyclerView_spanCount;
        public static int RecyclerView_stackFromEnd;

        static 
        {
            RecyclerView_android_orientation = 0;
            RecyclerView_android_clipToPadding = 1;
            RecyclerView_android_descendantFocusability = 2;
            RecyclerView_layoutManager = 8;
            RecyclerView_spanCount = 10;
            RecyclerView_reverseLayout = 9;
            RecyclerView_stackFromEnd = 11;
            RecyclerView_fastScrollEnabled = 3;
            RecyclerView_fastScrollVerticalThumbDrawable = 6;
            RecyclerView_fastScrollVerticalTrackDrawable = 7;
            RecyclerView_fastScrollHorizontalThumbDrawable = 4;
            RecyclerView_fastScrollHorizontalTrackDrawable = 5;
            RecyclerView = (new int[] {
                0x10100c4, 0x10100eb, 0x10100f1, 0x7f0301bc, 0x7f0301bd, 0x7f0301be, 0x7f0301bf, 0x7f0301c0, 0x7f030252, 0x7f030368, 
                0x7f0303a0, 0x7f0303a6
            });
        }

        private styleable()
        {
        }
    }

}
