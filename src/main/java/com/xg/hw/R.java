package com.xg.hw;

public final class R {
    private R() {}

    /**
     * String definitions.
     * Contains the string value. Best practice for string constants
     * is to always refer to them via the resource ID. Java constants
     * are only used when these values are needed in the native code.
     */
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c0027;
    }
}
