package app.model;

/**
 * One icon of the icon grid: its image, the image shown while checked (0 for none) and its state.
 */
public class IconItem {
    public int iconRes;
    public int checkedIconRes;
    public boolean isChecked;
    public boolean isDisabled;
}
