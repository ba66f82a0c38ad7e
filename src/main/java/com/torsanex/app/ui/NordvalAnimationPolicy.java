package com.torsanex.app.ui;

/** Small, framework-free animation decisions kept out of the View. */
final class NordvalAnimationPolicy {
    // Largest accepted source edge; larger images are rejected.
    static final int MAX_SOURCE_EDGE = 16_384;
    // Decoded scenes are downsampled to fit within these edges.
    static final int MAX_LONG_EDGE = 1_920;
    static final int MAX_SHORT_EDGE = 1_080;
    static final long CROSSFADE_MS = 500L;

    private long drawCostNanos;

    void recordDrawCost(long nanos) {
        // Exponential moving average of the draw cost, each sample clamped to 100 ms.
        long sample = Math.max(0L, Math.min(100_000_000L, nanos));
        // Each sample weighs 1/8. Starting at zero, a steady 16 ms cost averages about 7.8 ms
        // after five samples.
        drawCostNanos = (drawCostNanos * 7L + sample) / 8L;
    }

    void reset() {
        drawCostNanos = 0L;
    }

    long frameIntervalMs(boolean emphasized) {
        // Slower frame intervals as the average draw cost grows; emphasized frames stay faster.
        if (drawCostNanos >= 14_000_000L) return emphasized ? 33L : 66L;
        if (drawCostNanos >= 7_000_000L) return emphasized ? 33L : 50L;
        return emphasized ? 16L : 33L;
    }

    static boolean animate(boolean attached, boolean activityResumed, boolean sceneVisible,
                           boolean assetsReady, boolean platformReduceMotion,
                           boolean platformAnimators) {
        // All application and platform gates must agree before animating.
        return attached && activityResumed && sceneVisible && assetsReady && platformAnimators
                && !platformReduceMotion;
    }

    static boolean needsFrames(boolean enabled, boolean powerSaveMode, boolean crossfading) {
        // In power save mode, repeated frames are requested only during a crossfade.
        return enabled && (!powerSaveMode || crossfading);
    }

    static float blend(float from, float to, long elapsedMs) {
        // Elapsed time beyond 500 ms clamps to 1, and negative time clamps to 0.
        float t = Math.max(0f, Math.min(1f, elapsedMs / (float) CROSSFADE_MS));
        // Smoothstep easing: t 0.25 gives 0.156 and t 0.5 gives 0.5, with zero slope at both ends.
        float eased = t * t * (3f - 2f * t);
        return from + (to - from) * eased;
    }

    static int sampleSize(int width, int height) {
        if (width <= 0 || height <= 0 || width > MAX_SOURCE_EDGE || height > MAX_SOURCE_EDGE) {
            throw new IllegalArgumentException("scene dimensions rejected");
        }
        int sample = 1;
        int shortEdge = Math.min(width, height);
        int longEdge = Math.max(width, height);
        // Ceiling division keeps every edge within its limit, and sample stays a power of two.
        // Example: 4000x3000 needs 4, giving 1000x750.
        while ((shortEdge + sample - 1) / sample > MAX_SHORT_EDGE
                || (longEdge + sample - 1) / sample > MAX_LONG_EDGE) {
            sample *= 2;
        }
        return sample;
    }

    static float coverScale(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            // A zero scale marks unusable sizes instead of dividing by zero.
            return 0f;
        }
        // The larger ratio makes both edges cover the target. Example: 1000x500 into 300x300 gives
        // max(0.3, 0.6) = 0.6.
        return Math.max(targetWidth / (float) sourceWidth, targetHeight / (float) sourceHeight);
    }
}
