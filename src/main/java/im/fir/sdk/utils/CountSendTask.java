/*
 * Reads saved opening reports from the count directory on a background thread. onPostExecute then
 * posts each report with a CountSendCallback keyed by its file name.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import im.fir.sdk.data.ApiClient;

import java.util.HashMap;

final class CountSendTask extends AsyncTask<Object, Object, Object> {

    final Context context;

    CountSendTask(Context context) {
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return CrashUtil.readCounts(context);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Keys are file names and values are file contents, as built by CrashUtil.readCounts; an
        // empty or missing directory posts nothing.
        HashMap counts = (HashMap) result;
        for (Object key : counts.keySet()) {
            String count = (String) counts.get(key);
            LogUtil.debug(count);
            try {
                ApiClient.postOpening(
                        count, new CountSendCallback(this, (String) key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPostExecute(result);
    }
}
