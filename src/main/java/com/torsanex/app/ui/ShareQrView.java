/*
 * A view that draws the invitation-page QR code in black on white. The landing URL is validated
 * against the build's enrollment origin and encoded once in the constructor, so an invalid URL
 * makes construction throw rather than drawing.
 */
package com.torsanex.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.common.BitMatrix;
import com.torsanex.app.BuildConfig;
import com.torsanex.app.R;

public final class ShareQrView extends View {
    private final BitMatrix matrix;
    private final Paint ink = new Paint();

    public ShareQrView(Context context, String landingUrl) {
        super(context);
        matrix = ShareQrCode.createLanding(
                BuildConfig.ENROLLMENT_URL, landingUrl);
        ink.setColor(0xff000000);
        setContentDescription(context.getString(R.string.share_qr_description));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 272 dp, converted to pixels. Height is capped at the resolved
        // width to keep the code square where the parent allows it.
        int preferred = Math.round(272f * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(Math.min(preferred, width), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xffffffff);
        // The cell size is the shorter side divided by the module count, rounded down and at least
        // 1. An 816-pixel view with a 29-module matrix gives 28-pixel cells and 2-pixel centering
        // offsets. A view smaller than the matrix gives negative offsets, and the edges get
        // clipped.
        int cell = Math.max(1, Math.min(getWidth(), getHeight()) / matrix.getWidth());
        int x0 = (getWidth() - matrix.getWidth() * cell) / 2;
        int y0 = (getHeight() - matrix.getHeight() * cell) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    canvas.drawRect(x0 + x * cell, y0 + y * cell,
                            x0 + (x + 1) * cell, y0 + (y + 1) * cell, ink);
                }
            }
        }
    }
}
