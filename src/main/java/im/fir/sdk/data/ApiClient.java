/*
 * Sends the SDK's HTTP requests through OkHttpRequest, and each request carries the SDK version
 * header. The three post methods send a JSON payload to fixed collector endpoints and report
 * through the given FIRResultCallback. fetchLatestVersion issues a GET for the latest version of a
 * package.
 */
package im.fir.sdk.data;

import android.text.TextUtils;

import im.fir.sdk.FIR;
import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.utils.LogUtil;

import okhttp.request.OkHttpRequest;

public final class ApiClient {

    /**
     * Shared by the post methods; the callback receives the outcome.
     */
    private static void post(String url, String payload, FIRResultCallback callback) {
        new OkHttpRequest.Builder()
                .url(url)
                .addHeader("HTTP_FIR_SDK_VERSION", FIR.SDK_VERSION)
                .content(payload)
                .post(callback);
    }

    public static void postCrash(String payload, FIRResultCallback callback) {
        post("https://collector.crashkit.example/crashes", payload, callback);
    }

    public static void postActived(String payload, FIRResultCallback callback) {
        post("https://collector.crashkit.example/android_actived", payload, callback);
    }

    public static void postOpening(String payload, FIRResultCallback callback) {
        post("https://collector.crashkit.example/android_opening", payload, callback);
    }

    public static void fetchLatestVersion(FIRResultCallback callback, final String packageName, final String token, int mode) {
        String remoteAddr = "";
        // Mode 0 builds the latest-version address with type=android and adds api_token only when
        // a token is given. Mode 1 builds the store address from the package name. Any other mode
        // leaves the address empty.
        switch (mode) {
            case 0:
                if (!TextUtils.isEmpty(token)) {
                    // %1s formats packageName as a plain string; for example, "com.demo" with no
                    // token yields .../latest/com.demo?type=android.
                    remoteAddr = String.format("https://api.appdist.example/apps/latest/%1s", packageName) + "?api_token="
                            + token + "&type=android";
                } else {
                    remoteAddr = String.format("https://api.appdist.example/apps/latest/%1s", packageName) + "?type=android";
                }
                // the api token is masked before logging
                LogUtil.debug(TextUtils.isEmpty(token) ? remoteAddr : remoteAddr.replace(token, "***"));
                break;
            case 1:
                remoteAddr = String.format("https://apps.wandoujia.com/api/v1/apps/%s", packageName);
                break;
        }
        new OkHttpRequest.Builder()
                .url(remoteAddr)
                .addHeader("HTTP_FIR_SDK_VERSION", FIR.SDK_VERSION)
                .get(callback);
    }

}
