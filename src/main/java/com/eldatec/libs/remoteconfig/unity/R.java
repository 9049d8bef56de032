package com.eldatec.libs.remoteconfig.unity;

public final class R {

    public static final class attr {
        public static final int adSize = 2130837538;
        public static final int adSizes = 2130837539;
        public static final int adUnitId = 2130837540;
        public static final int buttonSize = 2130837571;
        public static final int circleCrop = 2130837585;
        public static final int colorScheme = 2130837600;
        public static final int imageAspectRatio = 2130837667;
        public static final int imageAspectRatioAdjust = 2130837668;
        public static final int scopeUris = 2130837722;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2130968639;
        public static final int common_google_signin_btn_text_dark_default = 2130968640;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968641;
        public static final int common_google_signin_btn_text_dark_focused = 2130968642;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968643;
        public static final int common_google_signin_btn_text_light = 2130968644;
        public static final int common_google_signin_btn_text_light_default = 2130968645;
        public static final int common_google_signin_btn_text_light_disabled = 2130968646;
        public static final int common_google_signin_btn_text_light_focused = 2130968647;
        public static final int common_google_signin_btn_text_light_pressed = 2130968648;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099760;
        public static final int common_google_signin_btn_icon_dark = 2131099761;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099762;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099763;
        public static final int common_google_signin_btn_icon_light = 2131099766;
        public static final int common_google_signin_btn_icon_light_focused = 2131099767;
        public static final int common_google_signin_btn_icon_light_normal = 2131099768;
        public static final int common_google_signin_btn_text_dark = 2131099770;
        public static final int common_google_signin_btn_text_dark_focused = 2131099771;
        public static final int common_google_signin_btn_text_dark_normal = 2131099772;
        public static final int common_google_signin_btn_text_light = 2131099775;
        public static final int common_google_signin_btn_text_light_focused = 2131099776;
        public static final int common_google_signin_btn_text_light_normal = 2131099777;
        public static final int ic_launcher = 2131099782;
    }

    public static final class id {
        public static final int adjust_height = 2131165211;
        public static final int adjust_width = 2131165212;
        public static final int auto = 2131165217;
        public static final int dark = 2131165250;
        public static final int icon_only = 2131165268;
        public static final int light = 2131165276;
        public static final int none = 2131165288;
        public static final int standard = 2131165331;
        public static final int wide = 2131165352;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230724;
    }

    public static final class string {
        public static final int app_name = 2131427357;
        public static final int common_google_play_services_enable_button = 2131427382;
        public static final int common_google_play_services_enable_text = 2131427383;
        public static final int common_google_play_services_enable_title = 2131427384;
        public static final int common_google_play_services_install_button = 2131427385;
        public static final int common_google_play_services_install_title = 2131427387;
        public static final int common_google_play_services_notification_ticker = 2131427389;
        public static final int common_google_play_services_unknown_issue = 2131427390;
        public static final int common_google_play_services_unsupported_text = 2131427391;
        public static final int common_google_play_services_update_button = 2131427392;
        public static final int common_google_play_services_update_text = 2131427393;
        public static final int common_google_play_services_update_title = 2131427394;
        public static final int common_google_play_services_updating_text = 2131427395;
        public static final int common_google_play_services_wear_update_text = 2131427396;
        public static final int common_open_on_phone = 2131427397;
        public static final int common_signin_button_text = 2131427398;
        public static final int common_signin_button_text_long = 2131427399;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131493147;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AdsAttrs = {2130837538, 2130837539, 2130837540};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {2130837585, 2130837667, 2130837668};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {2130837571, 2130837600, 2130837722};
    }
}
