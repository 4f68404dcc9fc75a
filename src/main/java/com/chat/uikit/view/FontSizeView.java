package com.chat.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import uikit.UiColors;
import uikit.UiStrings;
import uikit.UiStyleables;

import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * custom slide font view
 */
public class FontSizeView extends View {
    private int viewHeight;

    private int viewWidth;
    private final int defaultColor = Color.rgb(33, 33, 33);
    private final List<Point> points = new ArrayList<>();
    private int lineColor = Color.BLACK;
    private int textColor = Color.BLACK;
    private int stepCount = 7;
    private int thumbRadius;
    private float thumbX = 0;
    private int smallTextSize = 14;
    private float smallLetterWidth;
    private float captionWidth;
    private float largeLetterWidth;
    private int captionTextSize = 16;
    private int largeTextSize = 28;
    private int stepWidth;
    private float centerY;
    private int defaultStrokeWidth;
    private int defaultThumbRadius;
    private int strokeWidth;
    private Paint linePaint;
    private Paint smallLetterPaint;
    private Paint largeLetterPaint;
    private Paint captionPaint;
    private int selectedIndex;
    public interface ChangeListener{
        void onIndexChanged(int index);
    }
    private ChangeListener changeListener;
    private int defaultIndex = 1;
    private Paint thumbPaint;
    private int thumbColor = Color.WHITE;

    public FontSizeView(Context context) {
        this(context,null);
    }

    /**
     * Returns the first point within half a step of x and stores its index in selectedIndex as a
     * side effect. On null, selectedIndex keeps its previous value. The half step uses integer
     * division, so stepWidth 91 gives a window of 45.
     */
    private Point findPointNear(float x) {
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            if (Math.abs(point.x - x) < stepWidth / 2) {
                selectedIndex = i;
                return point;
            }
        }
        return null;
    }


    /**
     * The dp defaults are computed before the attributes are read, because readAttribute uses them
     * as fallbacks. The paints are built afterwards so they pick up the attribute values. The
     * three text sizes are treated as sp.
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {

        textColor = ContextCompat.getColor(context,UiColors.font_size_text);
        defaultStrokeWidth = ViewUtils.dpToPxCeil(2.0f);
        defaultThumbRadius = ViewUtils.dpToPxCeil(35.0f);
        // The 2dp and 35dp defaults are only fallbacks inside readAttribute, which runs just for
        // attributes that are set. Without a thumbRadius attribute, thumbRadius stays 0.
        strokeWidth = ViewUtils.dpToPxCeil(1.0f);

        TypedArray a = context.obtainStyledAttributes(attributeSet, UiStyleables.FontSizeView);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            readAttribute(a.getIndex(i),a);
        }
        a.recycle();

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(strokeWidth);

        smallLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallLetterPaint.setColor(textColor);
        smallLetterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        smallLetterPaint.setTextSize(ViewUtils.spToPx(smallTextSize));

        smallLetterWidth =  smallLetterPaint.measureText("A");


        largeLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeLetterPaint.setColor(textColor);
        largeLetterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        largeLetterPaint.setTextSize(ViewUtils.spToPx(largeTextSize));

        largeLetterWidth = largeLetterPaint.measureText("A");

        captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        captionPaint.setColor(textColor);
        captionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        captionPaint.setTextSize(ViewUtils.spToPx(captionTextSize));

        captionWidth = captionPaint.measureText(context.getString(UiStrings.font_size_caption_sample));

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(thumbColor);
        thumbPaint.setStyle(Paint.Style.FILL);
        // Shadow layers on shapes are drawn only in software on older hardware-accelerated API
        // levels, so without this the thumb shadow would not show there.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        thumbPaint.setShadowLayer(2.0f,0.0f,0.0f,Color.rgb(33, 33, 33));
    }

    /**
     * Handles one styleable index and ignores any unknown index. The stepCount fallback of 5
     * differs from the field default of 7.
     */
    private void readAttribute(int i,TypedArray tar) {
        if (i == UiStyleables.FontSizeView_lineColor) {
            lineColor = tar.getColor(i, defaultColor);
        }else if (i == UiStyleables.FontSizeView_thumbColor) {
            thumbColor = tar.getColor(i, Color.WHITE);
        } else if (i == UiStyleables.FontSizeView_strokeWidth) {
            strokeWidth = tar.getDimensionPixelSize(i, defaultStrokeWidth);
        } else if (i == UiStyleables.FontSizeView_thumbRadius) {
            thumbRadius = tar.getDimensionPixelSize(i, defaultThumbRadius);
        } else if (i == UiStyleables.FontSizeView_stepCount) {
            stepCount = tar.getInteger(i, 5);
        } else if (i == UiStyleables.FontSizeView_textColor) {
            textColor = tar.getColor(i, textColor);
        } else if (i == UiStyleables.FontSizeView_smallTextSize) {
            smallTextSize = tar.getInteger(i, smallTextSize);
        } else if (i == UiStyleables.FontSizeView_captionTextSize) {
            captionTextSize = tar.getInteger(i, captionTextSize);
        }else if (i == UiStyleables.FontSizeView_largeTextSize) {
            largeTextSize = tar.getInteger(i, largeTextSize);
        }else if (i == UiStyleables.FontSizeView_defaultIndex) {
            defaultIndex = tar.getInteger(i, defaultIndex);
        }
    }

    public FontSizeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initAttributes(context,attributeSet);

    }

    /**
     * Relies on onSizeChanged having filled points. Labels sit 50px above the track at the first,
     * second and last point, and ticks extend 20px above and below it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("A",points.get(0).x - smallLetterWidth / 2,viewHeight / 2 - 50,smallLetterPaint);
        canvas.drawText(getContext().getString(UiStrings.font_size_caption),points.get(1).x - captionWidth / 2,viewHeight / 2 - 50,captionPaint);
        canvas.drawText("A",points.get(points.size() - 1).x - largeLetterWidth / 2,viewHeight / 2 - 50,largeLetterPaint);
        canvas.drawLine(points.get(0).x,viewHeight / 2,points.get(points.size() - 1).x,viewHeight / 2,linePaint);

        for (Point point : points) {
            canvas.drawLine(point.x + 1,viewHeight / 2 - 20,point.x + 1,viewHeight / 2 + 20,linePaint);
        }

        // Clamping writes back to thumbX, keeping it in [thumbRadius, viewWidth - thumbRadius] so
        // the circle is never cut off at the edges.
        if(thumbX < thumbRadius){
            thumbX = thumbRadius;
        }

        if(thumbX > viewWidth - thumbRadius){
            thumbX = viewWidth - thumbRadius;
        }

        canvas.drawCircle(thumbX + 1,centerY,thumbRadius,thumbPaint);

    }

    /**
     * stepCount intervals give stepCount + 1 points. Example: width 700, thumbRadius 35, stepCount
     * 7 gives stepWidth 90 and points at 35, 125, ... 665, where 665 is 700 - 35. defaultIndex
     * must lie in 0..stepCount.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
        centerY = h / 2;
        stepWidth = (viewWidth - thumbRadius * 2) / stepCount;

        points.clear();
        for (int i = 0; i <= stepCount; i++) {
            Point point = new Point(thumbRadius + stepWidth * i, viewHeight / 2);
            points.add(point);
        }

        // Every size change moves the thumb back to defaultIndex and discards any dragged
        // position.
        thumbX = points.get(defaultIndex).x;
    }

    /**
     * The thumb follows the finger on down and move, and snaps to a point on up. The listener gets
     * selectedIndex even when no point matched, which then repeats the previous index. Returning
     * true keeps the move and up events coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        thumbX = event.getX();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Point point = findPointNear(thumbX);
                if(point != null) {
                    thumbX = points.get(selectedIndex).x;
                    invalidate();
                }
                if(changeListener != null){
                    changeListener.onIndexChanged(selectedIndex);
                }
                break;
        }
        return true;

    }

    public void setChangeCallbackListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Only stores the index, and the thumb moves there at the next onSizeChanged. The listener is
     * told immediately.
     */
    public void setDefaultPosition(int defaultPosition) {
        this.defaultIndex = defaultPosition;
        if(changeListener != null){
            changeListener.onIndexChanged(defaultPosition);
        }
        invalidate();
    }
}
