package com.chat.base.views.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tip beside the contact list's side bar. No present code calls a member of it, so it is a
 * plain view until a caller needs more.
 */
public class QuickSideBarTipsView extends View {
    public QuickSideBarTipsView(Context context) {
        this(context, null);
    }

    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
