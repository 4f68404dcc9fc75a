/*
 * Re-exports the FontSizeView styleable array and the indices of its ten attributes from R. The
 * array is the argument to obtainStyledAttributes, and each index selects that attribute's slot in
 * the returned TypedArray.
 */
package uikit;

import com.galbedex.app.R;

/**
 * Public constant aliases for the font-size slider's styleable.
 */
public abstract class UiStyleables {
    /**
     * This field refers to the same array object as R.styleable.FontSizeView, so writing into it
     * changes both.
     */
    public static final int[] FontSizeView = R.styleable.FontSizeView;
    public static final int FontSizeView_lineColor = R.styleable.FontSizeView_lineColor;
    public static final int FontSizeView_thumbColor = R.styleable.FontSizeView_thumbColor;
    public static final int FontSizeView_strokeWidth = R.styleable.FontSizeView_strokeWidth;
    public static final int FontSizeView_thumbRadius = R.styleable.FontSizeView_thumbRadius;
    public static final int FontSizeView_stepCount = R.styleable.FontSizeView_stepCount;
    public static final int FontSizeView_textColor = R.styleable.FontSizeView_textColor;
    public static final int FontSizeView_smallTextSize = R.styleable.FontSizeView_smallTextSize;
    public static final int FontSizeView_captionTextSize = R.styleable.FontSizeView_captionTextSize;
    public static final int FontSizeView_largeTextSize = R.styleable.FontSizeView_largeTextSize;
    public static final int FontSizeView_defaultIndex = R.styleable.FontSizeView_defaultIndex;
}
