/*
 * Wraps a shared OKHttpUtil with three asynchronous GET helpers that differ only in the URL they
 * build. resolveJson turns OkHttp's callback into a NetCallback: it reads the body fully as a
 * string and passes it on without parsing, and it forwards failures with their exception. Both
 * paths skip a null callback.
 */
package com.garveto.upg;

import com.garveto.nplibrary.net.OKHttpUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class NetUtil {
    private static OKHttpUtil okHttpUtil = OKHttpUtil.getInstance();

    public static void getLastFirmware(String chipName, NetCallback callback) {
        // Spaces are removed from the chip name, so "A B" queries the name "AB".
        String path = "http://updates.example/app_upload/index.php/home/index/getfirmware?name=" + chipName.replace(" ", "");
        okHttpUtil.asyncGetRequest(path, resolveJson(callback));
    }

    public static void requestUpdateAppConfig(NetCallback callback) {
        String path = "http://updates.example/app_upload/index.php/home/index/getfirmware?name=PMApp";
        okHttpUtil.asyncGetRequest(path, resolveJson(callback));
    }

    public static void requestByGET(String path, NetCallback callback) {
        okHttpUtil.asyncGetRequest(path, resolveJson(callback));
    }

    private static Callback resolveJson(final NetCallback callback) {
        return new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Only a non-null exception reaches the callback.
                if (e != null) {
                    e.printStackTrace();
                    // Every failure is forwarded, also one whose exception has no message.
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads the whole body into memory and closes it, and it throws
                // IOException if the connection drops while reading.
                final String strData = response.body().string();
                if (callback != null)
                    callback.onResponse(strData);
            }
        };
    }
}
