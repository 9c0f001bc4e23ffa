package com.zaltatia.tracker;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int collapsedBG = 2131296346;
        public static int collapsedContent = 2131296347;
        public static int collapsedIcon = 2131296348;
        public static int collapsedImage = 2131296349;
        public static int collapsedTitle = 2131296350;
        public static int expandedBG = 2131296376;
        public static int expandedContent = 2131296378;
        public static int expandedIcon = 2131296379;
        public static int expandedImage = 2131296380;
        public static int expandedTitle = 2131296381;
        public static int layout = 2131296400;
    }

    public static final class layout {
        private layout() {}

        public static int collapsed_layout = 2131492894;
        public static int expanded_layout = 2131492901;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_notification = 2131558403;
    }
}
