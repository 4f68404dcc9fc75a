/*
 * Paints a rounded rectangle in one colour behind each line the span covers. It uses the line's
 * own top and bottom, and reaches padding px past the line's left and right ends.
 */
package com.chat.base.ui.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineBackgroundSpan;

/**
 * A rounded background, in one colour, behind each line the span covers, reaching padding px past
 * the line's ends.
 */
public class RoundedBackgroundSpan implements LineBackgroundSpan {
    private final int color;
    private final int radius;
    private final int padding;
    private final RectF rect = new RectF();

    public RoundedBackgroundSpan(int color, int radius, int padding) {
        this.color = color;
        this.radius = radius;
        this.padding = padding;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        // The paint is the one the text is drawn with, so its colour is restored after the
        // background is painted.
        int old = paint.getColor();
        paint.setColor(color);
        rect.set(left - padding, top, right + padding, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(old);
    }
}
