/*
 * Shows a pill-shaped connect button: a custom glass drawable wrapped in a ripple sits behind a
 * single-line label whose left padding clears a power glyph. render copies a NordvalUiState into
 * the label text, the drawable's connected colour scheme, the enabled state, the alpha and the
 * content description. Touches animate a slight press scale unless reduced motion is set or system
 * animators are off, and detaching cancels any running scale animation. Accessibility services see
 * one Button node, because the label is hidden from them and descendants cannot take focus.
 */
package com.torsanex.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsanex.app.R;

/** Glass-pill connect button with a power glyph; accessibility is exposed on the button itself. */
public final class NordvalConnectButton extends FrameLayout {

    private final TextView label;
    private final GlassDrawable glass;
    private boolean reducedMotion;

    public NordvalConnectButton(Context context) { this(context, null); }

    public NordvalConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setClipChildren(false);
        float dp = getResources().getDisplayMetrics().density;
        glass = new GlassDrawable(dp);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(28f * dp);
        // The white mask's 28dp radius clips the ripple to roughly the pill, which GlassDrawable
        // draws with a 27dp radius inside its inset rect.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x237D919C), glass, mask));

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFFE9EFF2);
        label.setTypeface(getResources().getFont(R.font.manrope));
        label.setTextSize(14f);
        label.setLetterSpacing(0.22f);
        // The spoken text comes from the content description set in render, so hiding the label
        // keeps it from being read twice.
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setMaxLines(1);
        // 42dp of padding keeps text right of the glyph circle, which is centred 32dp past the
        // drawable's 2dp inset with a 22dp radius.
        label.setPadding((int) (42f * dp), 0, 0, 0);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void render(NordvalUiState state) {
        label.setText(state.button);
        // connected must be set before refreshShaders, because the gradients capture their colours
        // when built; invalidateSelf then redraws with them.
        glass.connected = state.protectedConnection;
        glass.refreshShaders();
        glass.invalidateSelf();
        setEnabled(state.buttonEnabled);
        setAlpha(state.buttonEnabled ? 1f : 0.65f);
        // While busy, a waiting suffix is appended to the spoken description.
        setContentDescription(state.buttonAccessibility + (state.busy ? ", ожидайте" : ""));
    }

    public void setReducedMotion(boolean value) {
        // Turning reduced motion on cancels any running press animation and restores scale 1, so
        // the button is not left shrunk mid-press.
        reducedMotion = value;
        if (value) animate().cancel();
        if (value) {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scaling runs only when enabled, reduced motion is off and the system animator setting
        // allows it; the event always reaches super, so clicks still work.
        if (isEnabled() && !reducedMotion && ValueAnimator.areAnimatorsEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                animate().scaleX(0.985f).scaleY(0.985f).setDuration(100).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                animate().scaleX(1f).scaleY(1f).setDuration(180).start();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Haptic feedback sits in performClick, so it also fires for clicks that do not come from
        // touch.
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        return super.performClick();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Button.class.getName());
    }

    @Override
    protected void onDetachedFromWindow() {
        animate().cancel();
        super.onDetachedFromWindow();
    }

    private static final class GlassDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF arc = new RectF();
        private final float dp;
        /**
         * These stay null until bounds give a positive inset height, and draw skips everything
         * until then.
         */
        private Shader fill, border, glint;
        boolean connected;

        GlassDrawable(float dp) { this.dp = dp; }

        @Override protected void onBoundsChange(Rect bounds) {
            // Insets are 2dp on the sides and 3dp top and bottom. For example, 200x56dp bounds
            // give a 196x50dp rect, which leaves room for the 5dp halo stroke centred on its edge.
            rect.set(bounds.left + 2f * dp, bounds.top + 3f * dp, bounds.right - 2f * dp, bounds.bottom - 3f * dp);
            refreshShaders();
        }

        void refreshShaders() {
            // If the bounds are 6dp tall or less, the inset height is not positive, so no shaders
            // are built and nothing is drawn.
            if (rect.height() <= 0) return;
            fill = new LinearGradient(0, rect.top, 0, rect.bottom,
                    connected ? new int[]{0xD326211C, 0xCA101114, 0xD2211C17}
                            : new int[]{0xDC29343C, 0xCE111A22, 0xE027333D}, null, Shader.TileMode.CLAMP);
            border = new LinearGradient(0, rect.top, 0, rect.bottom,
                    connected ? new int[]{0xFFE5B784, 0xAA826343, 0xFFECD0AC}
                            : new int[]{0xFFE0E6E8, 0x776D7F8C, 0xFFC6D2D9}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP);
            // The glint is transparent except for one horizontal highlight that peaks at 54% of
            // the width and fades out by 42% and 62%.
            glint = new LinearGradient(rect.left, 0, rect.right, 0,
                    new int[]{0, 0, connected ? 0xFFFCE0BA : 0xFFC8E1EF, 0, 0},
                    new float[]{0, 0.42f, 0.54f, 0.62f, 1}, Shader.TileMode.CLAMP);
        }

        @Override public void draw(Canvas canvas) {
            if (fill == null) return;
            float r = 27f * dp;
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f * dp);
            paint.setColor(connected ? 0x18EFB16D : 0x097F9FB6);
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(fill);
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.1f * dp);
            paint.setShader(border);
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setShader(glint);
            paint.setStrokeWidth(1.9f * dp);
            // The glint strokes run only along the straight top and bottom edges, between the
            // corner arcs.
            canvas.drawLine(rect.left + r, rect.top, rect.right - r, rect.top, paint);
            canvas.drawLine(rect.left + r, rect.bottom, rect.right - r, rect.bottom, paint);

            float cx = rect.left + 32f * dp;
            float cy = rect.centerY();
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(connected ? 0x263E3024 : 0x2038424D);
            canvas.drawCircle(cx, cy, 22f * dp, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.8f * dp);
            paint.setColor(connected ? 0x687E664E : 0x505E6B75);
            canvas.drawCircle(cx, cy, 22f * dp, paint);
            paint.setStrokeWidth(1.8f * dp);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(connected ? 0xFFFFDAB0 : 0xFFEAF0F3);
            arc.set(cx - 8f * dp, cy - 8f * dp, cx + 8f * dp, cy + 8f * dp);
            // A sweep of 276 degrees starting at -48 leaves an 84-degree gap centred on the top
            // (-90, since y grows downward). The stem below rises through that gap.
            canvas.drawArc(arc, -48f, 276f, false, paint);
            canvas.drawLine(cx, cy - 10f * dp, cx, cy - 1f * dp, paint);
            // The paint is shared across draws, so the round cap is reset.
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        /**
         * Alpha from the drawable API is ignored; render fades a disabled button through the
         * view's own alpha instead.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
