package me.dm7.barcodescanner.zbar;

public final class R {
    private R() {}

    public static final class styleable {
        public static int[] BarcodeScannerView = { 0x7f030387 };
        public static int BarcodeScannerView_shouldScaleToFill = 0;

        private styleable() {}
    }

    public static final class color {
        public static int viewfinder_border = 0x7f050325;
        public static int viewfinder_laser = 0x7f050326;
        public static int viewfinder_mask = 0x7f050327;

        private color() {}
    }

    public static final class attr {
        public static int shouldScaleToFill = 0x7f030387;

        private attr() {}
    }

    public static final class integer {
        public static int viewfinder_border_length = 0x7f090045;
        public static int viewfinder_border_width = 0x7f090046;

        private integer() {}
    }
}
