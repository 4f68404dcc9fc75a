package app.util;

/**
 * The size a chat picture is shown at: its shape kept, fitted into 180dp square, never under 60dp
 * a side; an unknown size shows the square.
 */
public class ImageSizeCalc {
    private static final ImageSizeCalc INSTANCE = new ImageSizeCalc();

    public static ImageSizeCalc getInstance() {
        return INSTANCE;
    }

    /** {width, height} in px. */
    public int[] calc(int width, int height) {
        int max = ViewUtils.dpToPxCeil(180);
        int min = ViewUtils.dpToPxCeil(60);
        if (width <= 0 || height <= 0) {
            return new int[]{max, max};
        }
        float scale = Math.min((float) max / width, (float) max / height);
        return new int[]{Math.max(min, Math.round(width * scale)), Math.max(min, Math.round(height * scale))};
    }
}
