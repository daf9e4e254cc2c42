/*
 * Default network callbacks that only log; subclasses override them and may call super to keep the
 * logging.
 */
package masks.nopointer.net;

import android.util.Log;

public class NetCallback
{
    public void onFailure(Exception e)
    {
        Log.e("debug_onFailure", String.valueOf(e.getMessage()));
    }

    public void onResponse(String t)
    {
        Log.i("debug_onResponse_string", t.toString());
    }

}
