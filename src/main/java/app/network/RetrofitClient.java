/*
 * Lazily builds one shared Retrofit instance and creates service proxies from it. The instance
 * uses ApiConfig.BASE_URL, the shared HTTP client, the shared converter and an RxJava3 call
 * adapter.
 */
package app.network;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

import com.chat.base.config.ApiConfig;

public class RetrofitClient {
    private volatile Retrofit retrofit;

    private RetrofitClient() {
    }

    public static RetrofitClient getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The holder class loads on the first getInstance call, and class initialization ensures
     * exactly one instance across threads.
     */
    private static abstract class Holder {
        static final RetrofitClient INSTANCE = new RetrofitClient();
    }

    //就是我们自己创建的一个Service类class
    public Object create(Class clazz) {
        return getRetrofit().create(clazz);
    }

    public Retrofit getRetrofit() {
        // Double-checked locking builds Retrofit once; the volatile field makes other threads see
        // a fully built instance.
        if (retrofit == null) {
            synchronized (RetrofitClient.class) {
                if (retrofit == null) retrofit = new Retrofit.Builder()
                        // 注意你的url一定要是”/”结束
                        .baseUrl(ApiConfig.BASE_URL)
                        .client(HttpClientProvider.getInstance().getClient())
                        .addConverterFactory(ConverterHolder.INSTANCE.getFactory())
                        // 观察者模式。对该接口可以采用RxJava框架
                        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        .build();
            }
        }
        return retrofit;
    }
}
