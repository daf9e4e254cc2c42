/*
 * Sends GET requests through one OkHttpClient held by an eagerly built singleton. enqueue returns
 * at once, and OkHttp runs the callback later on its own thread. downLoad is the same GET under
 * another name.
 */
package com.garveto.nplibrary.net;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * One shared OkHttp client; every request is asynchronous and answers on OkHttp's thread.
 */
public class OKHttpUtil {
    private static OKHttpUtil okHttpUtil = new OKHttpUtil();
    private OkHttpClient client = new OkHttpClient();

    private OKHttpUtil() {
    }

    public static OKHttpUtil getInstance() {
        return okHttpUtil;
    }

    public void asyncGetRequest(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public void downLoad(String url, Callback callback) {
        asyncGetRequest(url, callback);
    }
}
