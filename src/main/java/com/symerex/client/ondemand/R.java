package com.symerex.client.ondemand;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837883;
    }

    public static final class string {
        public static final int app_name = 2131231305;
        public static final int carrier = 2131231318;
        public static final int host = 2131231383;
        public static final int host_staging = 2131231385;
        public static final int http_protocol = 2131231387;
        public static final int http_protocol_secure = 2131231388;
        public static final int port = 2131231520;
        public static final int port_secure = 2131231521;
        public static final int product = 2131231676;
        public static final int version = 2131231725;
    }
}
