/*
 * Paints a full-view background that fits two same-sized scene bitmaps to the view, crossfades
 * from the cold image to the warm one as the connected state changes, and draws drifting snow
 * streaks over them. The public setters run on the main thread, update flags and call refresh. On
 * the first visible refresh of each attachment, refresh starts one background decode. It also
 * either schedules Choreographer callbacks or stops them and jumps the fade to its end. LoadTask
 * decodes both assets on a single daemon thread and posts them back to the main thread; detaching
 * cancels it and drops the bitmaps. Frame callbacks only invalidate, while onDraw advances the
 * fade and the particles from elapsed uptime.
 */
package com.torsanex.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NordvalSceneView extends View {
    /**
     * Split into three depth layers in the constructor: i / 32 gives layer 0, 1 or 2.
     */
    private static final int PARTICLES = 96;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Zero core threads, at most one worker that exits after 20 s idle, and a queue of one. With
     * one task running and one queued, a further execute is rejected, which startLoad records as a
     * load failure.
     */
    private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(
            0, 1, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "NordvalSceneDecode");
                thread.setDaemon(true);
                return thread;
            });

    private static final int DARK = 0xFF080E14;
    private final AssetManager assets;
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint snowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cover = new RectF();
    private final NordvalAnimationPolicy policy = new NordvalAnimationPolicy();
    /**
     * Positions are in view-relative units from -0.12 to 1.12, so streaks enter and leave
     * off-screen before wrapping.
     */
    private final float[] x = new float[PARTICLES];
    private final float[] y = new float[PARTICLES];
    private final float[] speed = new float[PARTICLES];
    private final float[] length = new float[PARTICLES];
    private final float[] thickness = new float[PARTICLES];
    private final int[] opacity = new int[PARTICLES];
    /**
     * State for randomUnit, used only when a particle respawns. The constructor's seeded Random
     * makes the initial layout identical on every construction.
     */
    private int randomState = 0x5CA1AB1E;
    private Bitmap cold;
    private Bitmap warm;
    private boolean connected;
    private boolean active;
    private boolean reducedMotion;
    private boolean powerSaving;
    private boolean attached;
    private boolean aggregatedVisible;
    private boolean windowVisible;
    /**
     * Set once per attachment so refresh starts at most one decode. It is cleared on attach
     * because detaching drops the bitmaps.
     */
    private boolean loadAttempted;
    private boolean loadFailed;
    /**
     * 0 shows only the cold bitmap and 1 only the warm one. fadeFrom and fadeStartedMs anchor the
     * crossfade that updateFade interpolates.
     */
    private float mix;
    private float fadeFrom;
    private long fadeStartedMs;
    /**
     * Uptime of the last animated draw; 0 means none, so the first animated frame moves snow by
     * zero.
     */
    private long lastDrawMs;
    private boolean transitioning;
    /**
     * The current decode task. deliver compares itself against this field to ignore tasks that
     * have been superseded.
     */
    private LoadTask load;
    private float windPhase;
    private long lastFrameNanos;
    private boolean framePosted;

    /**
     * Kept in a field so stopFrames can remove the exact callback instance that was posted.
     */
    private final Choreographer.FrameCallback frame = this::frame;

    public NordvalSceneView(Context context) {
        this(context, null);
    }

    public NordvalSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        assets = context.getApplicationContext().getAssets();
        // Without this, onDraw would not be called for this plain View.
        setWillNotDraw(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
        snowPaint.setColor(0xFFBFD2DF);
        snowPaint.setStrokeCap(Paint.Cap.BUTT);

        // Higher layers are faster, longer, thicker and more opaque. For example, i = 70 gives
        // layer 2, speed 0.139 to 0.177 and opacity 75 to 102.
        Random random = new Random(0x4E4F5244L);
        for (int i = 0; i < PARTICLES; i++) {
            int layer = i / (PARTICLES / 3);
            x[i] = random.nextFloat() * 1.24f - 0.12f;
            y[i] = random.nextFloat() * 1.24f - 0.12f;
            speed[i] = 0.035f + layer * 0.052f + random.nextFloat() * 0.038f;
            length[i] = 0.0015f + layer * 0.0024f + random.nextFloat() * 0.003f;
            thickness[i] = 0.00065f + layer * 0.00048f + random.nextFloat() * 0.00045f;
            opacity[i] = 27 + layer * 24 + random.nextInt(28);
        }
    }

    public void setConnected(boolean value) {
        requireMain();
        if (connected == value) {
            return;
        }
        // Captures the fade's current position first, so reversing mid-fade starts from the
        // visible mix instead of jumping.
        updateFade(SystemClock.uptimeMillis());
        connected = value;
        if (canTransition()) {
            fadeFrom = mix;
            fadeStartedMs = SystemClock.uptimeMillis();
            transitioning = true;
        } else {
            snapFade();
        }
        refresh(true);
    }

    public void setSceneActive(boolean value) {
        requireMain();
        active = value;
        refresh(true);
    }

    public void setReducedMotion(boolean value) {
        requireMain();
        reducedMotion = value;
        refresh(true);
    }

    public void setPowerSaving(boolean value) {
        requireMain();
        powerSaving = value;
        refresh(true);
    }

    /**
     * True only after deliver has handed over both bitmaps; it turns false again on detach.
     */
    public boolean areAssetsReady() {
        requireMain();
        return cold != null && warm != null;
    }

    public boolean assetLoadFailed() {
        requireMain();
        return loadFailed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Takes the visibility state as it stands now instead of waiting for the next visibility
        // callback.
        aggregatedVisible = isShown();
        windowVisible = getWindowVisibility() == VISIBLE;
        // Clearing both lets refresh start a fresh decode and report this attachment's result.
        loadAttempted = false;
        loadFailed = false;
        refresh(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        stopFrames();
        if (load != null) {
            load.cancel();
            // remove only dequeues a task that has not started; a running task stops on its
            // cancelled flag instead.
            DECODER.remove(load);
            load = null;
        }
        cold = null;
        warm = null;
        cover.setEmpty();
        snapFade();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        aggregatedVisible = visible;
        // Passing false means a visibility change alone does not invalidate. Frames resume through
        // scheduleFrame once animation is possible again.
        refresh(false);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == VISIBLE;
        refresh(false);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The fitted rectangle depends on the view size, so it is recomputed before the redraw.
        fitCover();
        refresh(true);
    }

    /**
     * Gates starting the decode and the final still redraw in frame; a zero-sized view counts as
     * not visible.
     */
    private boolean visibleScene() {
        return attached
                && active
                && aggregatedVisible
                && windowVisible
                && getWidth() > 0
                && getHeight() > 0;
    }

    /**
     * Combines the policy's decision with a nonzero size, so no fade runs on an unmeasured view.
     */
    private boolean canTransition() {
        return NordvalAnimationPolicy.animate(
                attached,
                active,
                aggregatedVisible && windowVisible,
                cold != null && warm != null,
                reducedMotion,
                ValueAnimator.areAnimatorsEnabled()) && getWidth() > 0 && getHeight() > 0;
    }

    private boolean canAnimate() {
        return NordvalAnimationPolicy.needsFrames(
                canTransition(), powerSaving, transitioning);
    }

    private void refresh(boolean redraw) {
        if (policy == null) {
            // Reachable from the superclass constructor, before field initializers have run.
            return;
        }
        if (visibleScene() && !loadAttempted) {
            startLoad();
        }
        // When animation is not possible, callbacks stop and the fade jumps to its target, so a
        // still image shows the final state.
        if (!canAnimate()) {
            stopFrames();
            snapFade();
        } else {
            scheduleFrame(0L);
        }
        // Invalidating while off screen would only queue wasted work.
        if (redraw && attached && aggregatedVisible && windowVisible) {
            invalidate();
        }
    }

    private void frame(long frameTimeNanos) {
        framePosted = false;
        // Conditions no longer allow animation, so the view stops rescheduling and draws one final
        // still frame if it is on screen.
        if (!canAnimate()) {
            snapFade();
            lastFrameNanos = 0L;
            lastDrawMs = 0L;
            if (visibleScene()) {
                invalidate();
            }
            return;
        }
        // Converted to nanoseconds to compare with Choreographer frame times. If frameIntervalMs
        // returned 33 and 20 ms had passed, the else branch would repost after 13 ms.
        long interval = policy.frameIntervalMs(transitioning) * 1_000_000L;
        long elapsed = frameTimeNanos - lastFrameNanos;
        if (lastFrameNanos == 0L || elapsed >= interval) {
            lastFrameNanos = frameTimeNanos;
            invalidate();
            // Posting 2 ms before the interval lets the next callback land on the first vsync
            // after the deadline rather than one frame late.
            scheduleFrame(Math.max(1L, policy.frameIntervalMs(transitioning) - 2L));
        } else {
            scheduleFrame(Math.max(1L, (interval - elapsed) / 1_000_000L));
        }
    }

    private void scheduleFrame(long delayMs) {
        // Only one callback is ever pending, however often refresh runs.
        if (framePosted) {
            return;
        }
        framePosted = true;
        Choreographer.getInstance().postFrameCallbackDelayed(frame, delayMs);
    }

    private void stopFrames() {
        if (framePosted) {
            Choreographer.getInstance().removeFrameCallback(frame);
        }
        framePosted = false;
        lastFrameNanos = 0L;
        lastDrawMs = 0L;
        // Clearing the timestamps and the policy's state makes throttling start fresh when frames
        // resume.
        policy.reset();
    }

    private void snapFade() {
        mix = connected ? 1f : 0f;
        transitioning = false;
    }

    /**
     * For example, with fadeFrom 0.4 and connected true, mix moves from 0.4 toward 1. Once
     * CROSSFADE_MS has passed, snapFade sets exactly 1 and ends the transition.
     */
    private void updateFade(long nowMs) {
        if (!transitioning) {
            return;
        }
        mix = NordvalAnimationPolicy.blend(fadeFrom, connected ? 1f : 0f, nowMs - fadeStartedMs);
        if (nowMs - fadeStartedMs >= NordvalAnimationPolicy.CROSSFADE_MS) {
            snapFade();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every path records how long the draw took, so the policy sees the cost of each frame.
        long started = System.nanoTime();
        long now = SystemClock.uptimeMillis();
        // The fade only advances while animating; otherwise refresh or frame has already snapped
        // it.
        boolean animate = canAnimate();
        if (animate) {
            updateFade(now);
        }
        canvas.drawColor(DARK);
        // Until both bitmaps exist, only the dark fill is drawn.
        if (cold == null || warm == null) {
            lastDrawMs = animate ? now : 0L;
            policy.recordDrawCost(System.nanoTime() - started);
            return;
        }
        // The cold image is drawn opaque underneath and the warm one on top at mix times 255. For
        // example, mix 0.5 gives alpha 128, mix 0 skips warm and mix 1 skips cold.
        if (mix < 1f) {
            imagePaint.setAlpha(255);
            canvas.drawBitmap(cold, null, cover, imagePaint);
        }
        if (mix > 0f) {
            imagePaint.setAlpha(Math.round(mix * 255f));
            canvas.drawBitmap(warm, null, cover, imagePaint);
        }
        // Snow is skipped entirely under power saving, reduced motion or disabled system
        // animations.
        if (!powerSaving && !reducedMotion && ValueAnimator.areAnimatorsEnabled()) {
            // Elapsed time in seconds, clamped to 0 to 0.05. A 200 ms gap moves particles as if 50
            // ms had passed, and still draws use 0, so they render the snow frozen.
            float dt = animate && lastDrawMs != 0L
                    ? Math.min(0.05f, Math.max(0f, (now - lastDrawMs) * 0.001f))
                    : 0f;
            drawSnow(canvas, dt);
        }
        lastDrawMs = animate ? now : 0L;
        policy.recordDrawCost(System.nanoTime() - started);
    }

    private void drawSnow(Canvas canvas, float dt) {
        float width = getWidth();
        float height = getHeight();
        float scale = Math.min(width, height);
        // The wind phase advances 0.55 rad per second and wraps at 2π. gust swings between 0.78
        // and 1.22, scaling both horizontal drift and streak slant.
        windPhase += 0.55f * dt;
        if (windPhase > 6.283185f) {
            windPhase -= 6.283185f;
        }
        float gust = 1f + (float) Math.sin(windPhase) * 0.22f;
        for (int i = 0; i < PARTICLES; i++) {
            x[i] += speed[i] * dt * gust * 1.45f;
            y[i] += speed[i] * dt * 0.85f;
            // A particle past 1.12 on one axis re-enters at -0.12 on that axis at a random
            // position on the other.
            if (x[i] > 1.12f) {
                x[i] = -0.12f;
                y[i] = randomUnit() * 1.24f - 0.12f;
            }
            if (y[i] > 1.12f) {
                y[i] = -0.12f;
                x[i] = randomUnit() * 1.24f - 0.12f;
            }
            float px = x[i] * width;
            float py = y[i] * height;
            // Streak size follows the shorter side. For example, a 1080 by 1920 view gives scale
            // 1080, so thickness 0.001 becomes 1.08 px, clamped to between 0.5 and 2.2.
            float streak = length[i] * scale;
            snowPaint.setStrokeWidth(Math.max(0.5f, Math.min(2.2f, thickness[i] * scale)));
            // Snow dims as the warm image fades in, losing up to 38% at mix 1; for example,
            // opacity 100 becomes 62.
            snowPaint.setAlpha((int) (opacity[i] * (1f - mix * 0.38f)));
            // The line trails up and to the left of the particle, opposite to its motion.
            canvas.drawLine(px, py, px - streak * gust, py - streak * 0.66f, snowPaint);
        }
    }

    private float randomUnit() {
        // Xorshift with shifts 13, 17 and 5. The result has its sign bit masked and is divided by
        // Integer.MAX_VALUE, giving a value from 0 to 1.
        randomState ^= randomState << 13;
        randomState ^= randomState >>> 17;
        randomState ^= randomState << 5;
        return (randomState & 0x7fffffff) / (float) Integer.MAX_VALUE;
    }

    /**
     * Uses the cold bitmap's size because LoadTask rejects pairs whose sizes differ. When the
     * scaled size exceeds the view, left or top go negative and the overflow is split evenly on
     * both sides.
     */
    private void fitCover() {
        if (cold == null) {
            return;
        }
        float scale = NordvalAnimationPolicy.coverScale(
                cold.getWidth(), cold.getHeight(), getWidth(), getHeight());
        float drawWidth = cold.getWidth() * scale;
        float drawHeight = cold.getHeight() * scale;
        float left = (getWidth() - drawWidth) * 0.5f;
        float top = (getHeight() - drawHeight) * 0.5f;
        cover.set(left, top, left + drawWidth, top + drawHeight);
    }

    private void startLoad() {
        // Set before execute, so a rejected task is not retried on every refresh; the rejection is
        // reported through loadFailed instead.
        loadAttempted = true;
        load = new LoadTask(this, assets);
        try {
            DECODER.execute(load);
        } catch (RejectedExecutionException e) {
            load.cancel();
            load = null;
            loadFailed = true;
        }
    }

    /**
     * Every public method calls this, so view state is only touched on the main thread.
     */
    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("scene requires main thread");
        }
    }

    /**
     * Holds the decoded pair under its own lock until deliver hands it to the view. The weak
     * reference keeps a queued or running task from holding the view alive.
     */
    private static final class LoadTask implements Runnable {
        private final WeakReference<NordvalSceneView> owner;
        private final AssetManager assets;
        /**
         * Volatile because the worker reads it without the lock, between the two decodes and
         * between decode passes.
         */
        private volatile boolean cancelled;
        private Bitmap cold;
        private Bitmap warm;

        LoadTask(NordvalSceneView owner, AssetManager assets) {
            this.owner = new WeakReference<>(owner);
            this.assets = assets;
        }

        /**
         * Synchronized with the publishing block and with deliver, so each bitmap is either handed
         * over or recycled, never both.
         */
        synchronized void cancel() {
            cancelled = true;
            recycleUnpublished();
        }

        @Override
        public void run() {
            Bitmap nextCold = null;
            Bitmap nextWarm = null;
            try {
                if (cancelled) {
                    return;
                }
                nextCold = decode("nordval/scene-cold.webp");
                if (!cancelled) {
                    nextWarm = decode("nordval/scene-warm.webp");
                }
                // A missing warm bitmap, left null if cancelled after the cold decode, or a size
                // mismatch fails the whole pair.
                if (nextWarm == null || nextCold.getWidth() != nextWarm.getWidth()
                        || nextCold.getHeight() != nextWarm.getHeight()) {
                    throw new IOException("scene canvas mismatch");
                }
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
                recycle(nextCold);
                recycle(nextWarm);
                nextCold = null;
                nextWarm = null;
            }
            // Checking cancellation and storing the results under one lock means a concurrent
            // cancel either finds the fields to recycle or is seen here.
            synchronized (this) {
                if (cancelled) {
                    recycle(nextCold);
                    recycle(nextWarm);
                    return;
                }
                cold = nextCold;
                warm = nextWarm;
            }
            // post returns false when the main looper is quitting; cancel then recycles the stored
            // bitmaps.
            if (!MAIN.post(this::deliver)) {
                cancel();
            }
        }

        private synchronized void deliver() {
            NordvalSceneView target = owner.get();
            // The task is discarded when it was cancelled, the view has been collected or
            // detached, or a newer task has replaced it.
            if (cancelled || target == null || !target.attached || target.load != this) {
                recycleUnpublished();
                return;
            }
            target.load = null;
            target.cold = cold;
            target.warm = warm;
            target.loadFailed = cold == null || warm == null;
            // Clearing the task's fields transfers ownership, so a later cancel cannot recycle
            // bitmaps the view is drawing.
            cold = null;
            warm = null;
            target.fitCover();
            target.refresh(true);
        }

        private Bitmap decode(String path) throws IOException {
            // The first pass reads only dimensions to choose a sample size. The stream is then
            // reopened because that pass consumed it.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = assets.open(path, AssetManager.ACCESS_STREAMING)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            int sampleSize = NordvalAnimationPolicy.sampleSize(bounds.outWidth, bounds.outHeight);
            // Checking here skips the expensive full decode after a cancel.
            if (cancelled) {
                throw new IOException("scene cancelled");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            // inScaled false stops density scaling from resizing the image after sampling.
            options.inScaled = false;
            Bitmap bitmap;
            try (InputStream input = assets.open(path, AssetManager.ACCESS_STREAMING)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) {
                throw new IOException("scene unavailable");
            }
            // An oversized result is recycled before throwing, so the failure path holds no
            // reference to it.
            if (Math.min(bitmap.getWidth(), bitmap.getHeight()) > NordvalAnimationPolicy.MAX_SHORT_EDGE
                    || Math.max(bitmap.getWidth(), bitmap.getHeight()) > NordvalAnimationPolicy.MAX_LONG_EDGE
                    || bitmap.getAllocationByteCount() > 8_294_400) {
                recycle(bitmap);
                throw new IOException("scene bitmap bound");
            }
            return bitmap;
        }

        /**
         * Both callers hold the task's lock, so this never races with publication in run.
         */
        private void recycleUnpublished() {
            recycle(cold);
            recycle(warm);
            cold = null;
            warm = null;
        }

        private static void recycle(Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
