/*
 * Draws a round check box whose look comes from one progress value between 0 and 1. setChecked
 * sets that value at once or runs a 200 ms animator toward it, and onDraw reads it on every frame.
 * The unchecked layer shows while progress is below 1, and the checked layer while it is above 0,
 * so both show together during an animation. Each setter only stores its value and calls
 * invalidate, so the next draw picks up the change.
 */
package com.chat.base.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.util.ViewUtils;

/**
 * A round check box. Checked, it shows a check mark in the check colour, on a disc in the
 * background colour when the background is drawn. Unchecked, it shows the "not selected" drawable
 * if one is set, else a ring in the border colour when it has a border. A change can animate.
 */
public class CheckBox extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable noSelectDrawable;
    private boolean drawBackground;
    private boolean hasBorder;
    /**
     * Defaults to 2 dp, rounded up to whole px; it is the width of the border ring and of both
     * check-mark strokes.
     */
    private int strokeWidth = ViewUtils.dpToPxCeil(2.0f);
    private int borderColor = Color.LTGRAY;
    private int backgroundColor = Color.DKGRAY;
    private int checkColor = Color.WHITE;
    /** The diameter in dp. */
    private int size = 24;
    /** 0 shows the unchecked state, 1 the checked one. */
    private float progress;
    private ValueAnimator animator;

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setNoSelectDrawable(Context context, int drawableRes) {
        noSelectDrawable = ContextCompat.getDrawable(context, drawableRes);
        invalidate();
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
        invalidate();
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
        invalidate();
    }

    /** In px. */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    /** The diameter in dp. */
    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setColor(int backgroundColor, int checkColor) {
        this.backgroundColor = backgroundColor;
        this.checkColor = checkColor;
        invalidate();
    }

    public void setChecked(boolean checked, boolean animated) {
        // A running animator is stopped first; otherwise it would keep writing progress while the
        // new change runs.
        if (animator != null) {
            animator.cancel();
        }
        float target = checked ? 1f : 0f;
        if (!animated) {
            progress = target;
            invalidate();
            return;
        }
        // Starting from the current progress lets a reversed change continue from where it is:
        // unchecking at 0.4 animates 0.4 to 0, not 1 to 0.
        animator = ValueAnimator.ofFloat(progress, target).setDuration(200);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The diameter is size in px, capped by the view's smaller side, and then halved. For
        // example, with 24 dp at density 2 (48 px) in a 40 x 60 view, the radius is 20.
        float radius = Math.min(ViewUtils.dpToPxCeil(size), Math.min(getWidth(), getHeight())) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(strokeWidth);
        if (progress < 1f) {
            if (noSelectDrawable != null) {
                noSelectDrawable.setBounds((int) (cx - radius), (int) (cy - radius), (int) (cx + radius), (int) (cy + radius));
                noSelectDrawable.draw(canvas);
            } else if (hasBorder) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(borderColor);
                // A stroke is centred on its path, so pulling the ring in by half the stroke keeps
                // it inside the radius.
                canvas.drawCircle(cx, cy, radius - strokeWidth / 2f, paint);
            }
        }
        if (progress > 0f) {
            if (drawBackground) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(backgroundColor);
                // The disc grows from the centre with progress, reaching the full radius at 1.
                canvas.drawCircle(cx, cy, radius * progress, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(checkColor);
            // Alpha is set after the colour because setColor also replaces the alpha. At progress
            // 0.5 the alpha is 127.
            paint.setAlpha((int) (255 * progress));
            // The mark fits inside half the radius. It runs from (-r, 0) down to (-0.25r, 0.7r),
            // then up to (r, -0.6r), measured from the centre with y growing downward.
            float r = radius * 0.5f;
            canvas.drawLine(cx - r, cy, cx - r * 0.25f, cy + r * 0.7f, paint);
            canvas.drawLine(cx - r * 0.25f, cy + r * 0.7f, cx + r, cy - r * 0.6f, paint);
        }
    }
}
