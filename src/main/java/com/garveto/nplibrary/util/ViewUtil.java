package com.garveto.nplibrary.util;

import android.content.Context;

/**
 * View helpers; BaseController hands in each screen as it is created.
 */
public class ViewUtil {
    private static Context context;

    private ViewUtil() {
    }

    public static void initContext(Context context) {
        ViewUtil.context = context;
    }
}
