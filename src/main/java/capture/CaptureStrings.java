/*
 * Exposes the capture screen's string ids as public constants: a recording label, and denial
 * messages for camera and audio permission. It also covers the camera-start and capture failures,
 * the capture and review hints, and the idle timer text.
 */
package capture;

import com.galbedex.app.R;

/**
 * Public constant aliases for the capture screen's string resource ids.
 */
public abstract class CaptureStrings {
    public static final int recording = R.string.recording;
    public static final int camera_permission_denied = R.string.camera_permission_denied;
    public static final int audio_permission_denied = R.string.audio_permission_denied;
    public static final int camera_start_failed = R.string.camera_start_failed;
    public static final int capture_failed = R.string.capture_failed;
    public static final int review_hint = R.string.review_hint;
    public static final int capture_hint = R.string.capture_hint;
    public static final int timer_idle = R.string.timer_idle;
}
