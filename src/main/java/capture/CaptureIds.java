/*
 * Exposes the capture screen's view ids as public constants: a live preview, and a review area
 * with photo and video views. It also covers the capture and review control groups, the timer and
 * hint texts, and the torch, camera switch, shutter, close, retake and confirm buttons.
 */
package capture;

import com.galbedex.app.R;

/**
 * Public constant aliases for the capture screen's view ids.
 */
public abstract class CaptureIds {
    public static final int preview_view = R.id.preview_view;
    public static final int review_container = R.id.review_container;
    public static final int photo_view = R.id.photo_view;
    public static final int video_view = R.id.video_view;
    public static final int capture_controls = R.id.capture_controls;
    public static final int review_controls = R.id.review_controls;
    public static final int timer_text = R.id.timer_text;
    public static final int hint_text = R.id.hint_text;
    public static final int torch_button = R.id.torch_button;
    public static final int switch_camera_button = R.id.switch_camera_button;
    public static final int shutter_button = R.id.shutter_button;
    public static final int close_button = R.id.close_button;
    public static final int retake_button = R.id.retake_button;
    public static final int confirm_button = R.id.confirm_button;
}
