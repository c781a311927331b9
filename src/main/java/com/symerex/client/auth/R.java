package com.symerex.client.auth;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f02017b;
    }
    public static final class string {
        public static final int app_name = 0x7f080249;
        public static final int carrier = 0x7f080256;
        public static final int host = 0x7f080297;
        public static final int host_staging = 0x7f080299;
        public static final int http_protocol = 0x7f08029b;
        public static final int http_protocol_secure = 0x7f08029c;
        public static final int port = 0x7f080320;
        public static final int port_secure = 0x7f080321;
        public static final int product = 0x7f0803bc;
        public static final int version = 0x7f0803ed;
    }
}
