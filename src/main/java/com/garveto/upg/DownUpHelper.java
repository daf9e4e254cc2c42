package com.garveto.upg;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Gives a copy of a client whose response bodies report to the listener as they are read.
 */
public class DownUpHelper {

    public static OkHttpClient download(OkHttpClient client, final ProgressResponse.ProgressResponseListener listener) {
        OkHttpClient result = client.clone();
        result.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressResponse(response.body(), listener)).build();
            }
        });
        return result;
    }
}
