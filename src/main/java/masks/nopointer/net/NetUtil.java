/*
 * Static wrappers that issue asynchronous GET requests through one shared OKHttpUtil instance.
 * Most methods route the OkHttp callback through resolveJson, which reads the body as a string and
 * passes it to a NetCallback. getWeather instead hands the caller's OkHttp Callback straight
 * through.
 */
package masks.nopointer.net;

import com.garveto.nplibrary.net.OKHttpUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class NetUtil extends NetConfig
{

    private static OKHttpUtil okHttpUtil = OKHttpUtil.getInstance();

    public static void getWeather(String url, Callback callback)
    {
        okHttpUtil.asyncGetRequest(url, callback);
    }

    public static void getLastFirmware(final NetCallback callback)
    {
        final String url = "http://www.device-vendor.example/app_upload/index.php/home/index/getfirmware?name=PM25_01";

        okHttpUtil.asyncGetRequest(url, resolveJson(callback));
    }

    public static void requestUpdateAppConfig(final NetCallback callback)
    {

        final String url = "http://www.device-vendor.example/app_upload/index.php/home/Index/downapp?name=PMApp";

        okHttpUtil.asyncGetRequest(url, resolveJson(callback));
    }

    public static void requestByGET(String url, final NetCallback callback)
    {

        okHttpUtil.asyncGetRequest(url, resolveJson(callback));
    }


    /**
     * Delivers the whole body whatever the HTTP status, so callers also see error responses
     * through onResponse; both methods run on whatever thread OkHttp invokes them on.
     */
    private static Callback resolveJson(final NetCallback callback)
    {
        return new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                if (e != null)
                {
                    e.printStackTrace();
                }

                // A failure with a null exception is not forwarded, and a null callback drops
                // results silently.
                if (callback != null && e != null)
                    callback.onFailure(e);
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                String result = response.body().string();
                if (callback != null)
                    callback.onResponse(result);
            }
        };
    }
}
