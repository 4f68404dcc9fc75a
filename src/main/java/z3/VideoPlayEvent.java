package z3;

import android.app.Activity;
import android.view.View;

/**
 * The "play_video" event: the video to play, its cover and title, and the screen and view it was
 * tapped in.
 */
public class VideoPlayEvent {
    public final Activity activity;
    public final View view;
    public final String title;
    public final String url;
    public final String coverUrl;

    public VideoPlayEvent(Activity activity, View view, String title, String url, String coverUrl) {
        this.activity = activity;
        this.view = view;
        this.title = title;
        this.url = url;
        this.coverUrl = coverUrl;
    }
}
