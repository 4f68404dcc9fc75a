/*
 * A singleton, reachable only through INSTANCE because the constructor is private. It posts a
 * search request through SearchApi and passes the outcome to a Kotlin Function3 callback.
 */
package search;

import com.chat.base.base.WKBaseModel;
import com.chat.base.entity.GlobalSearchReq;
import com.chat.base.entity.GlobalSearchResult;

import app.network.SimpleResultCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Message search on the server; the answer is (200, "", the page) or (code, message, null).
 */
public final class GlobalSearchModel extends WKBaseModel {
    public static final GlobalSearchModel INSTANCE = new GlobalSearchModel();

    private GlobalSearchModel() {
    }

    public void search(GlobalSearchReq req, Function3<Integer, String, GlobalSearchResult, Unit> callback) {
        request(createService(SearchApi.class).search(req), new SimpleResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // The Unit returned by the callback is discarded.
                callback.invoke(200, "", (GlobalSearchResult) data);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.invoke(code, msg, null);
            }
        });
    }
}
