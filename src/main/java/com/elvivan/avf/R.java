package com.elvivan.avf;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f08010e;
    }

    public static final class layout {
        public static final int media_player = 0x7f040064;
        public static final int preview = 0x7f040077;
    }

    public static final class id {
        public static final int frameLayout = 0x7f100193;
        public static final int textureView = 0x7f100194;
    }

}
