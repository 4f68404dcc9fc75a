// Stand-in for androidx.emoji2's EmojiTextView (emoji2-views is not served): a TextView that shows
// the text as the platform's fonts draw it.
package androidx.emoji2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiTextView extends TextView {
    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
