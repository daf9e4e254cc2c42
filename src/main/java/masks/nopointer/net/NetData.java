/*
 * Parses a response envelope of errorCode, remark and data, keeping data as its raw string form.
 */
package masks.nopointer.net;

import org.json.JSONException;
import org.json.JSONObject;

public class NetData
{
    public int errorCode = 0;
    public String remark = "";
    public String jsonArray = "[]";
    public static NetData parserFromJson(String json)
    {
        NetData netData = new NetData();
        try
        {
            JSONObject j = new JSONObject(json);
            netData.errorCode = j.getInt("errorCode");
            netData.remark = j.getString("remark");
            netData.jsonArray = j.getString("data");
        } catch (JSONException e)
        {
            e.printStackTrace();
            // Fields read before the failing key keep their values; only jsonArray is reset to an
            // empty array.
            netData.jsonArray = "[]";
        }
        return netData;
    }
}
