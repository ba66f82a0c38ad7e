package com.torsanex.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String ENROLLMENT_URL = System.getProperty("torsanex.enrollment.url", "https://203.0.113.10");
    public static final String ENROLLMENT_SIGNING_SPKI = System.getProperty("torsanex.enrollment.spki", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEin1C2yQUL4bd76eLJVXO9Zju0fT9z7kkS1bPGwoaQMLN+HOcnZ1/NdbrpkCzJEaUwE9GtgA65kX4fmHL4ahwzg==");
    public static final boolean NATIVE_PACKET_PIPELINE_ENABLED = true;
    public static final String TRIAL_CAMPAIGN = "12ccd633f14f6c61757cdbd76a679005";
    public static final String APPLICATION_ID = "com.torsanex.app.debug";
    public static final int VERSION_CODE = 61;
    public static final String VERSION_NAME = "0.61-recovery-state-debug";
    public static final String BUILD_TYPE = "debug";
}
