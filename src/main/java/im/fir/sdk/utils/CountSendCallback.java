/*
 * Handles the server reply to an opening report resent from the count directory. The file named by
 * key is handed to CountFileDeleter on a new thread in two cases: the reply has status "ok", or
 * its errors field says the request id was repeated. Any other reply, a body that is not JSON or a
 * failed request keeps the file for the next start.
 */
package im.fir.sdk.utils;

import com.squareup.okhttp.Request;

import im.fir.sdk.callback.FIRResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class CountSendCallback extends FIRResultCallback {
    final CountSendTask task;
    final String key;

    CountSendCallback(CountSendTask task, String key) {
        this.task = task;
        this.key = key;
    }

    @Override
    public final void onFailure(Request request, Exception ex) {
        // not delivered: the file stays, and is sent again at the next start
    }

    public final void onSuccess(String data) {
        try {
            JSONObject retJson = new JSONObject(data);
            LogUtil.info("send crash success" + data);
            if (retJson.has("status") && retJson.getString("status").equals("ok")) {
                new Thread(new CountFileDeleter(task.context, key)).start();
            } else if (retJson.has("errors") && retJson.getString("errors").equals("request_id repeated")) {
                new Thread(new CountFileDeleter(task.context, key)).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
