package com.chat.base.views.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The letter side bar of the contact list. No present code calls a member of it, so it is a plain
 * view until a caller needs more.
 */
public class QuickSideBarView extends View {
    public QuickSideBarView(Context context) {
        this(context, null);
    }

    public QuickSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
