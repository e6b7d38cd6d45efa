package com.linecorp.moments;

import com.linecorp.moments.config.Phase;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.linecorp.moments";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "real";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.0.5";
    public static final Phase PHASE = Phase.REAL;
}
