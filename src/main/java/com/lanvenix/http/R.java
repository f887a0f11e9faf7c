package com.lanvenix.http;

public final class R {

    public static final class id {
        public static final int HttpBitmapLoadId = 2131427337;
    }

    public static final class string {
        public static final int cancel_label = 2131492920;
        public static final int illegal_put_post_request = 2131492922;
        public static final int no_data_error_msg = 2131492918;
        public static final int no_network_error_msg = 2131492919;
        public static final int retry_label = 2131492921;
        public static final int status_code_not_valid = 2131492923;
    }
}
