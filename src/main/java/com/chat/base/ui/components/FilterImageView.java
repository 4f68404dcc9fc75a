/*
 * Clips the image to a rounded rectangle the size of the view. The corner radius is set in dp and
 * turned into px on each draw, and the clip is set before ImageView draws, so all of the picture
 * falls inside it.
 */
package com.chat.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util.ViewUtils;

/**
 * An image clipped to rounded corners, setAllCorners dp each.
 */
public class FilterImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private int cornerDp;

    public FilterImageView(Context context) {
        this(context, null);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllCorners(int radiusDp) {
        cornerDp = radiusDp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of 0 gives a plain rectangle and no visible rounding.
        float r = ViewUtils.dpToPx(cornerDp);
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, r, r, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
