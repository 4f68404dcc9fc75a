package com.chat.base.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKMsgBgType;

import app.util.ViewUtils;

/**
 * The outline round a chat row's content. Its corners on the sender's side are tight where the
 * bubble joins the one before or after it from the same sender.
 */
public class BubbleLayout extends FrameLayout {
    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the outline for the bubble's place in its run, the sender's side, and the outline width in dp. */
    public void setOutline(WKMsgBgType bgType, WKChatIteMsgFromType from, int strokeDp) {
        float wide = ViewUtils.dpToPx(12);
        float tight = ViewUtils.dpToPx(4);
        float top = bgType == WKMsgBgType.middle || bgType == WKMsgBgType.bottom ? tight : wide;
        float bottom = bgType == WKMsgBgType.middle || bgType == WKMsgBgType.top ? tight : wide;
        boolean send = from == WKChatIteMsgFromType.SEND;
        // Corners: top-left, top-right, bottom-right, bottom-left, two radii each.
        float tl = send ? wide : top, tr = send ? top : wide, br = send ? bottom : wide, bl = send ? wide : bottom;
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        outline.setStroke(ViewUtils.dpToPxCeil(strokeDp), send ? Color.rgb(0x9E, 0xC1, 0xF7) : Color.rgb(0xDA, 0xDC, 0xE0));
        setBackground(outline);
    }
}
