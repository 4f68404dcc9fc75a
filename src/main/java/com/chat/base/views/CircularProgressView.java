/*
 * Draws a half-transparent black ring as a track, then a white arc over it. The arc starts at
 * twelve o'clock, and its sweep follows a progress clamped to 0 to 100.
 */
package com.chat.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.ViewUtils;

/**
 * A ring that fills clockwise with a progress of 0 to 100.
 */
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ViewUtils.dpToPx(3));
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The track is drawn first, so the white arc lies on top of it.
        paint.setColor(Color.argb(0x80, 0, 0, 0));
        canvas.drawOval(oval, paint);
        paint.setColor(Color.WHITE);
        // An angle of -90 is twelve o'clock. Each point of progress adds 3.6°, so 50 sweeps 180°.
        canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
    }
}
