package me.dm7.barcodescanner.zbar;

public final class R {

    private R() {}

    public static final class attr {
        public static final int borderAlpha = 2130903156;
        public static final int borderColor = 2130903157;
        public static final int borderLength = 2130903158;
        public static final int borderWidth = 2130903161;
        public static final int cornerRadius = 2130903379;
        public static final int finderOffset = 2130903514;
        public static final int laserColor = 2130903659;
        public static final int laserEnabled = 2130903660;
        public static final int maskColor = 2130903766;
        public static final int roundedCorner = 2130903975;
        public static final int shouldScaleToFill = 2130904004;
        public static final int squaredFinder = 2130904038;

        private attr() {}
    }

    public static final class color {
        public static final int viewfinder_border = 2131034854;
        public static final int viewfinder_laser = 2131034855;
        public static final int viewfinder_mask = 2131034856;

        private color() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131296324;
        public static final int viewfinder_border_width = 2131296325;

        private integer() {}
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = {
                2130903156, 2130903157, 2130903158, 2130903161, 2130903379,
                2130903514, 2130903659, 2130903660, 2130903766, 2130903975,
                2130904004, 2130904038
        };
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;

        private styleable() {}
    }
}
