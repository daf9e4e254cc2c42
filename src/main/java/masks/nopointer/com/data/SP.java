/*
 * Stores one string under key value_ in the private preferences file pm and reads it back, giving
 * an empty string when nothing was saved. commit writes synchronously, and both calls log the
 * value.
 */
package masks.nopointer.com.data;

import android.content.Context;
import android.util.Log;

import masks.nopointer.com.App;

public class SP {
    private SP() {
    }

    public static void saveLastResult(String data) {
        Log.e("debug_save_pre",data+"====>");
        App.getApp().getSharedPreferences("pm", Context.MODE_PRIVATE).edit().putString("value_", data).commit();
    }

    public static String getLastResult() {
        String value= App.getApp().getSharedPreferences("pm", Context.MODE_PRIVATE).getString("value_", "");
        Log.e("debug_get_pre","====>"+value);
        return value;
    }
}
