/*
 * Handles the server reply to an uploaded crash file. The file named by key is deleted on a new
 * thread when the reply has status "ok" or its errors field says the request id was repeated.
 * Other replies, bodies that are not JSON and failed requests keep the file, so it is uploaded
 * again at the next start.
 */
package im.fir.sdk.utils;

import android.content.Context;

import com.squareup.okhttp.Request;

import im.fir.sdk.callback.FIRResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashSendCallback extends FIRResultCallback {

    final Context context;
    final String key;

    CrashSendCallback(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    public final void onFailure(Request request, Exception ex) {
        // not delivered: the file stays, and is sent again at the next start
    }

    public final void onSuccess(String data) {
        try {
            JSONObject retJson = new JSONObject(data);
            LogUtil.info("send crash success" + data);
            if (retJson.has("status") && retJson.getString("status").equals("ok")) {
                new Thread(new CrashFileDeleter(context, key)).start();
            } else if (retJson.has("errors") && retJson.getString("errors").equals("request_id repeated")) {
                new Thread(new CrashFileDeleter(context, key)).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
