package com.github.kr328.clash.core;

public final class R {
    private R() {}

    public static final class integer {
        public static int release_code=0x7f090006;

        private integer() {}
    }
    public static final class string {
        public static int application_name=0x7f0d001f;
        public static int launch_name=0x7f0d0041;
        public static int release_name=0x7f0d008b;

        private string() {}
    }
}
