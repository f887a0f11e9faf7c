package com.lanvenix.uberutils;

public final class R {
    public static final class array {
        public static final int uberutils_splashImageIds=0x7f0d0000;
    }
    public static final class id {
        public static final int noThanks=0x7f0b0008;
        public static final int rateNow=0x7f0b0006;
        public static final int remind=0x7f0b0007;
        public static final int splashImage=0x7f0b00d3;
        public static final int splashVideo=0x7f0b00d7;
    }
    public static final class integer {
        public static final int uberutils_daysUntilRate=0x7f08000a;
        public static final int uberutils_hitsUntilRate=0x7f080008;
        public static final int uberutils_rateRemindMultiplier=0x7f080007;
        public static final int uberutils_splashImageDelay=0x7f08000c;
        public static final int uberutils_startsUntilRate=0x7f08000b;
        public static final int uberutils_timeUntilRate=0x7f080009;
    }
    public static final class layout {
        public static final int uberutils_rate_dialog=0x7f03004e;
        public static final int uberutils_splash_image=0x7f03004f;
        public static final int uberutils_splash_video=0x7f030050;
    }
    public static final class string {
        public static final int uberutils_afterSplashActivityName=0x7f0c0034;
        public static final int uberutils_afterSplashActivityPackage=0x7f0c0033;
        public static final int uberutils_rateDialogNoThanksButton=0x7f0c0032;
        public static final int uberutils_rateDialogPrompt=0x7f0c002f;
        public static final int uberutils_rateDialogRateNowButton=0x7f0c0030;
        public static final int uberutils_rateDialogRemindButton=0x7f0c0031;
        public static final int uberutils_rateDialogTitle=0x7f0c002e;
        public static final int uberutils_splashVideoPath=0x7f0c0035;
    }
}
