/*
 * Holds the download URL and size that Gson reads from the update config; fields missing from the
 * JSON keep their defaults.
 */
package com.garveto.upg;

import com.google.gson.Gson;

public class UpdateBean {
    public String download_url = "";
    /**
     * Kept as text because it may contain commas, which AppUpdateUtil removes before using it as
     * the byte count for progress.
     */
    public String size = "8248481";

    public static UpdateBean parser(String data) {
        return new Gson().fromJson(data, UpdateBean.class);
    }

    @Override
    public String toString() {
        return "UpdateBean{" +
                "download_url='" + download_url + '\'' +
                ", size='" + size + '\'' +
                '}';
    }
}
