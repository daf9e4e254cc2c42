/*
 * Checks whether a newer app version is published and reports it through UpdateCallback.
 * initUpdateSer stores the installed version and fetches the app's update config. It takes the
 * first entry of the data array and calls back only when that entry's major.minor is higher.
 * getUpdateCfgFile does the same comparison against a plain JSON object from any URL and reads the
 * stored version, so initUpdateSer must run first. Malformed JSON is only printed, so a failed
 * check produces no callback.
 */
package com.garveto.upg;

import android.content.Context;
import android.util.Log;

import com.garveto.upg.bean.AppVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeService {

    private static UpgradeService service = new UpgradeService();

    public static UpgradeService getService() {
        return service;
    }


    public interface UpdateCallback {
        void onNewVersionApp(AppVersion appVersion, UpdateBean bean);
    }

    private AppVersion localAppversion = null;

    public void initUpdateSer(final UpdateCallback updateCallback, Context context) {
        // A version name without a dot makes AppVersion.parser throw here, before any request is
        // sent.
        localAppversion = AppVersion.parser(AppVersion.getVersionName(context));
        NetUtil.requestUpdateAppConfig(new NetCallback() {
            @Override
            public void onResponse(String result) {
                super.onResponse(result);
                try {
                    JSONObject jobj = new JSONObject(result);
                    JSONArray array = jobj.getJSONArray("data");
                    // An empty data array means no published version, so nothing is reported.
                    if (array.length() > 0) {
                        JSONObject resultjson = array.getJSONObject(0);
                        // Example: installed 1.9 against config 2.0 passes because the major is
                        // higher. Installed 1.9 against config 1.10 also passes, because the minor
                        // parts compare as numbers.
                        if (AppVersion.enableUpdate(localAppversion, AppVersion.parser(resultjson.getString("version")))) {
                            // The whole entry is passed to Gson, so its download_url and size
                            // fields fill the UpdateBean.
                            if (updateCallback != null)
                                updateCallback.onNewVersionApp(AppVersion.parser(resultjson.getString("version")), UpdateBean.parser(resultjson.toString()));
                            Log.e("debug_onResponse", "有新版本 提示升级");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Expects the response itself to be the version object rather than a data array.
     */
    private void getUpdateCfgFile(String path, final UpdateCallback updateCallback) {
        NetUtil.requestByGET(path, new NetCallback() {
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e("debug_onFailure", String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(String result) {
                super.onResponse(result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (AppVersion.enableUpdate(localAppversion, AppVersion.parser(json.getString("version")))) {
                        if (updateCallback != null)
                            updateCallback.onNewVersionApp(AppVersion.parser(json.getString("version")), UpdateBean.parser(json.toString()));
                        Log.e("debug_onResponse", "有新版本 要升级了");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
