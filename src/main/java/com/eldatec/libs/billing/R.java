package com.eldatec.libs.billing;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130837585;
        public static final int imageAspectRatio = 2130837667;
        public static final int imageAspectRatioAdjust = 2130837668;
    }
    public static final class drawable {
        public static final int ic_launcher = 2131099782;
    }
    public static final class id {
        public static final int adjust_height = 2131165211;
        public static final int adjust_width = 2131165212;
        public static final int none = 2131165288;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131230724;
    }
    public static final class string {
        public static final int app_name = 2131427357;
        public static final int common_google_play_services_unknown_issue = 2131427390;
    }
    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {2130837585, 2130837667, 2130837668};
    }
}
