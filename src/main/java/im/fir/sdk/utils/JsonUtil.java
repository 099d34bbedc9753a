/*
 * Converts a Bundle or a Map into a JSONObject.
 */
package im.fir.sdk.utils;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    public static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // A value that JSONObject rejects is printed and skipped, so the other keys of the
                // bundle are still converted.
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static JSONObject toJson(Map map) {
        return new JSONObject(map);
    }
}
