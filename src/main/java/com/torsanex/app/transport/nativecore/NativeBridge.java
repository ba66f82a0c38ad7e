/*
 * Declares the JNI entry points of the native core and the constants shared with it: egress
 * selectors, sentinel demand values, negative start error codes, restoreAWG result codes and the
 * layout of the metrics array. The native library loads in the static initializer, so first use of
 * the class throws UnsatisfiedLinkError if loading fails.
 */
package com.torsanex.app.transport.nativecore;

public final class NativeBridge {
    public static final int EGRESS_AWG = 1;
    public static final int EGRESS_NAIVE = 2;
    /**
     * Both sentinels are negative. DEMAND_IDLE is the lowest demand NativeAwgEvidence accepts, so
     * DEMAND_UNAVAILABLE falls below it and is treated there as no evidence.
     */
    public static final long DEMAND_IDLE = -1L;
    public static final long DEMAND_UNAVAILABLE = -2L;

    /**
     * The error codes are negative and differ from one another, so callers can tell the failing
     * stage from the value alone.
     */
    public static final long START_ERROR_INVALID_ARGUMENT = -1L;
    public static final long START_ERROR_INVALID_CONFIG = -2L;
    public static final long START_ERROR_PROTECTOR = -3L;
    public static final long START_ERROR_ENGINE = -4L;
    public static final long START_ERROR_PIPELINE = -5L;
    public static final long START_ERROR_DEVICE = -6L;
    public static final long START_ERROR_REGISTRY = -7L;

    /**
     * RESTORE_FAILED is the only negative result, and the other three are small positive codes
     * starting at zero.
     */
    public static final int RESTORE_WAIT = 0;
    public static final int RESTORE_COMMITTED = 1;
    public static final int RESTORE_STALE = 2;
    public static final int RESTORE_FAILED = -1;

    /**
     * Indexes into the seven-element metrics array. METRICS_LENGTH must stay one more than the
     * highest index, 6 here.
     */
    public static final int METRICS_LENGTH = 7;
    public static final int METRICS_STATE_INDEX = 0;
    public static final int METRICS_HANDSHAKE_EPOCH_SECONDS_INDEX = 1;
    public static final int METRICS_RX_BYTES_INDEX = 2;
    public static final int METRICS_TX_BYTES_INDEX = 3;
    public static final int METRICS_EGRESS_INDEX = 4;
    public static final int METRICS_EPOCH_INDEX = 5;
    public static final int METRICS_SESSION_INDEX = 6;
    public static final long METRICS_STATE_INACTIVE = 0;
    public static final long METRICS_STATE_ACTIVE = 1;

    /** Invoked from native code with a socket descriptor; returns whether it was protected. */
    @FunctionalInterface
    public interface SocketProtector {
        boolean protect(int fd);
    }

    static {
        System.loadLibrary("nordvalnet");
    }

    private NativeBridge() {}

    /**
     * Native objects cross this boundary as long values, both the handle and the path registry and
     * namespace values.
     */
    public static native long start(int egress, byte[] privateConfig,
                                    SocketProtector protector, long pathRegistry);

    public static native boolean selectEgress(long handle, int egress);

    public static native boolean stop(long handle);

    public static native boolean updatePolicy(long handle, byte[] policy);

    public static native String version();

    public static native long[] stats(long handle);

    public static native long[] statsV2(long handle);

    public static native int restoreAWG(long handle, long slot);

    public static native boolean bindNaive(long handle, byte[] endpoint);

    public static native boolean unbindNaive(long handle);

    public static native long awgDemandMillis(long handle, long nowMillis);

    public static native long[] pathStats(long handle, long path);

    public static native long createDnsNamespace();

    public static native boolean closeDnsNamespace(long namespace);

    static native String debugSnapshot();
}
