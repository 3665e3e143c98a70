package com.dalravik.music4shared;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets every entry of the map as a header of each request.
 */
public class NetInterceptor implements Interceptor {

    private final TreeMap<String, String> headers;

    public NetInterceptor(TreeMap<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }
}
