package ui;

import com.galbedex.app.R;

/** Theme attributes used as a view's default style. */
public abstract class Attrs {
    public static final int outlinedButtonStyle = R.attr.materialButtonOutlinedStyle;
}
