package capture;

import com.galbedex.app.R;

/**
 * Public constant alias for the capture screen's layout resource id.
 */
public abstract class CaptureLayouts {
    public static final int activity_enterprise_capture = R.layout.activity_enterprise_capture;
}
