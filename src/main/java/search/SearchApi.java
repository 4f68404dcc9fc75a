package search;

import com.chat.base.entity.GlobalSearchReq;
import com.chat.base.entity.GlobalSearchResult;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The search endpoint, relative to the API base.
 */
interface SearchApi {
    @POST("search/global")
    Observable<GlobalSearchResult> search(@Body GlobalSearchReq req);
}
