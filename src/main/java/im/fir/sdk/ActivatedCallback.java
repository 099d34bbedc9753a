/*
 * Records a successful activation report by storing false under the general key. FIR.sendRequest
 * reads that flag and skips the activation post on later launches. A failure stores nothing, so
 * activation is posted again next time.
 */
package im.fir.sdk;

import android.content.Context;

import com.squareup.okhttp.Request;

import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.utils.PreferenceUtil;

final class ActivatedCallback extends FIRResultCallback {

    final Context context;
    final String generalKey;

    ActivatedCallback(Context context, String generalKey) {
        this.context = context;
        this.generalKey = generalKey;
    }

    public final void onFailure(Request request, Exception ex) {}

    public final void onSuccess(String data) {
        PreferenceUtil.put(
                context, generalKey, false);
    }
}
