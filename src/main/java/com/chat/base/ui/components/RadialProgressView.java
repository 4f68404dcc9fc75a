/*
 * Draws a 270° arc that turns once per second. It is driven by the uptime clock rather than an
 * animator: each draw works out the angle from the clock and asks for the next frame, so it
 * redraws for as long as it is drawn.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.util.ViewUtils;

/**
 * A turning arc that shows work in progress, setSize dp across.
 */
public class RadialProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int size = 40;

    public RadialProgressView(Context context) {
        this(context, null);
    }

    public RadialProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ViewUtils.dpToPx(3));
        paint.setColor(Color.GRAY);
    }

    public void setSize(int size) {
        this.size = size;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored, so the view is always a square of size dp,
        // rounded up to px.
        int px = ViewUtils.dpToPxCeil(size);
        setMeasuredDimension(px, px);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the full stroke width, so the stroke stays inside the view's
        // bounds.
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The remainder of the clock divided by 1000, times 0.36, gives a start angle from 0 to
        // just under 360°. At 250 ms the arc starts at 90°.
        canvas.drawArc(oval, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270, false, paint);
        postInvalidateOnAnimation();
    }
}
