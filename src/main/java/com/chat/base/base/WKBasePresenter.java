package com.chat.base.base;

/**
 * A presenter of a WKBaseView.
 */
public interface WKBasePresenter {
    void showLoading();
}
