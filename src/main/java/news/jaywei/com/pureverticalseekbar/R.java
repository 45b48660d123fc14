package news.jaywei.com.pureverticalseekbar;

public final class R {
    private R(){}

    public static final class attr {
        public static final int circle_color=0x7f0300a9;
        public static final int circle_radius=0x7f0300aa;
        public static final int dragable=0x7f03014a;
        public static final int image_background=0x7f0301e6;
        public static final int vertical_color=0x7f0303ff;

        private attr(){}
    }

    public static final class string {
        public static final int app_name=0x7f0f0025;

        private string(){}
    }

    public static final class styleable {
        public static final int[] VerticalSeekBar=new int[]{0x7f0300a9,0x7f0300aa,0x7f03014a,0x7f0301e6,0x7f0303ff};
        public static final int VerticalSeekBar_circle_color=0;
        public static final int VerticalSeekBar_circle_radius=1;
        public static final int VerticalSeekBar_dragable=2;
        public static final int VerticalSeekBar_image_background=3;
        public static final int VerticalSeekBar_vertical_color=4;

        private styleable(){}
    }
}
