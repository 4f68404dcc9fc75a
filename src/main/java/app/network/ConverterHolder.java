package app.network;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import retrofit2.Converter;

/**
 * The fastjson converter shared by every Retrofit: JSONObject and public-field bodies out, typed
 * bodies in, honouring @JSONField.
 */
public enum ConverterHolder {
    INSTANCE;

    private final Converter.Factory factory = Retrofit2ConverterFactory.create();

    public Converter.Factory getFactory() {
        return factory;
    }
}
