package com.chat.base.ui.components;

/**
 * What a clickable span in a message stands for: its kind and its text.
 */
public class NormalClickableContent {
    public enum NormalClickableTypes {
        Other
    }

    public final NormalClickableTypes type;
    public final String content;

    public NormalClickableContent(NormalClickableTypes type, String content) {
        this.type = type;
        this.content = content;
    }
}
