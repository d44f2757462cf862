package es.zenravia.android.utils;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=2130837610;
    }
    public static final class string {
        public static final int app_name=2131230752;
    }
    public static final class style {
        public static final int AppBaseTheme=2131492868;
        /** Application theme. */
        public static final int AppTheme=2131492869;
    }
}
