package com.eldatec.libs.billing.unity;

public final class R {
	public static final class attr {
		public static final int circleCrop = 0x7f020051;
		public static final int imageAspectRatio = 0x7f0200a3;
		public static final int imageAspectRatioAdjust = 0x7f0200a4;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f060086;
	}
	public static final class id {
		public static final int adjust_height = 0x7f07001b;
		public static final int adjust_width = 0x7f07001c;
		public static final int none = 0x7f070068;
	}
	public static final class integer {
		public static final int google_play_services_version = 0x7f080004;
	}
	public static final class string {
		public static final int app_name = 0x7f0b001d;
		public static final int common_google_play_services_unknown_issue = 0x7f0b003e;
	}
	public static final class styleable {
		/**
		 * Attributes that can be used with a LoadingImageView.
		 @see #LoadingImageView_circleCrop
		 @see #LoadingImageView_imageAspectRatio
		 @see #LoadingImageView_imageAspectRatioAdjust
		 */
		public static final int[] LoadingImageView = {
			0x7f020051, 0x7f0200a3, 0x7f0200a4
		};
		/**
		 * <p>This symbol is the offset where the {@link com.eldatec.libs.billing.unity.R.attr#circleCrop}
		 * attribute's value can be found in the {@link #LoadingImageView} array.
		 */
		public static final int LoadingImageView_circleCrop = 0;
		/**
		 * <p>This symbol is the offset where the {@link com.eldatec.libs.billing.unity.R.attr#imageAspectRatio}
		 * attribute's value can be found in the {@link #LoadingImageView} array.
		 */
		public static final int LoadingImageView_imageAspectRatio = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.eldatec.libs.billing.unity.R.attr#imageAspectRatioAdjust}
		 * attribute's value can be found in the {@link #LoadingImageView} array.
		 */
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
	};
}
