/*
 * Adapts RxJava Observer callbacks into two abstract hooks: each emitted value goes to onSuccess,
 * and each error is converted by ApiErrorHandler into a code, message and error JSON handed to
 * onFail. A 401 code also tears down the signed-in session through endSession, after onFail has
 * run. Subscription and completion events are ignored.
 */
package app.network;

import android.text.TextUtils;

import com.chat.base.config.ConfigManager;
import com.chat.base.net.ResponseThrowable;
import com.xinbida.wukongim.WKIM;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import app.account.UserAccountManager;
import endpoint.EndpointManager;
import app.util.LocalDataCleaner;

public abstract class BaseObserver implements Observer {
    @Override
    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {

    }

    @Override
    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
        ApiErrorHandler handler = ApiErrorHandler.getInstance();
        ResponseThrowable t = handler.handleException(e);
        // When the handler yields null, neither onFail nor the session teardown runs, so the error
        // is dropped.
        if (t == null) return;
        String errorMessage = t.getMessage();
        // Null or empty message and error JSON become "" so onFail never receives null strings.
        if (TextUtils.isEmpty(errorMessage)) errorMessage = "";
        String errJson = t.getErrJson();
        if (TextUtils.isEmpty(errJson)) errJson = "";
        onFail(t.getCode(), errorMessage, errJson);
        // onFail runs before teardown, so a subclass still sees the 401 while login info is
        // present.
        if (t.getCode() == 401) {
            endSession();
        }
    }

    /** Ends the signed-in session; a 401 and the user's log-out both run it. */
    public static void endSession() {
        // The invalidation event fires before login info and config are cleared; the home view is
        // requested last.
        EndpointManager.getInstance().invoke("user_session_invalidated", null);
        UserAccountManager.getInstance().clearLoginInfo();
        ConfigManager.getInstance().clear();
        WKIM.getInstance().getConnectionManager().disconnect(true);
        LocalDataCleaner.getInstance().clean();
        EndpointManager.getInstance().invoke("main_show_home_view", 0);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onNext(@io.reactivex.rxjava3.annotations.NonNull Object value) {
        onSuccess(value);
    }


    protected abstract void onSuccess(Object object);

    protected abstract void onFail(int code, String msg, String errJson);

}
