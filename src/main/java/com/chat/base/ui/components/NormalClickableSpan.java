/*
 * Gives a span of text a fixed colour and an optional underline through updateDrawState. A tap is
 * handed to the IClick given at construction.
 */
package com.chat.base.ui.components;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable stretch of message text in one colour, underlined or not.
 */
public class NormalClickableSpan extends ClickableSpan {
    public interface IClick {
        void onClick(View view);
    }

    private final boolean underline;
    private final int color;
    private final NormalClickableContent clickableContent;
    private final IClick click;

    public NormalClickableSpan(boolean underline, int color, NormalClickableContent clickableContent, IClick click) {
        this.underline = underline;
        this.color = color;
        this.clickableContent = clickableContent;
        this.click = click;
    }

    @Override
    public void onClick(View widget) {
        // The callback is called without a null check, so each span must be built with one.
        click.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }
}
