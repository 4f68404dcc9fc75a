package com.chat.base.base;

/**
 * What every screen that a presenter drives can show.
 */
public interface WKBaseView {
    void showError(String msg);

    void hideLoading();
}
