/*
 * Holds the newest released version of the app and fetches it from one of two sources. Each check
 * method hands ApiClient.fetchLatestVersion a VersionResultCallback tagged with mode 0
 * (distribution service, with api token) or mode 1 (app store). When the answer succeeds, the
 * callback parses the JSON into this same object's fields and compares the versionCode with the
 * installed one. It then passes the object and the outcome to the caller's VersionCheckCallback.
 * Each parse overwrites the fields.
 */
package im.fir.sdk.version;

import android.content.Context;

import com.squareup.okhttp.Request;

import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.data.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app的最新版本，从fir或应用市场的回答中解析
 */
public final class AppVersion {

    /**
     * These fields stay null or 0 until a parse has run.
     */
    private String versionName;
    private int versionCode;
    private String changeLog;
    private String updateUrl;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * 从fir检查最新版本
     */
    public void checkFIRVersion(Context ctx, String packageName, String apiToken, VersionCheckCallback callback) {
        ApiClient.fetchLatestVersion(new VersionResultCallback(ctx, callback, 0), packageName, apiToken, 0);
    }

    /**
     * 从应用市场检查最新版本
     */
    public void checkStoreVersion(Context ctx, String packageName, VersionCheckCallback callback) {
        ApiClient.fetchLatestVersion(new VersionResultCallback(ctx, callback, 1), packageName, null, 1);
    }

    private void parse(JSONObject json, int mode) throws JSONException {
        if (mode == 0) {
            // The distribution answer carries version as a string, so it is parsed here. For
            // example, {"version":"3","versionShort":"1.2"} gives code 3 and name "1.2". A
            // non-numeric string throws NumberFormatException, which onSuccess turns into onFail.
            versionCode = Integer.parseInt(json.getString("version"));
            versionName = json.getString("versionShort");
            // optString gives an empty string when changelog is missing, while every getString or
            // getInt here throws JSONException on a missing key.
            changeLog = json.optString("changelog");
            updateUrl = json.getString("installUrl");
        } else {
            versionCode = json.getInt("versionCode");
            versionName = json.getString("versionName");
            changeLog = json.optString("changelog");
            updateUrl = json.getString("downloadUrl");
        }
    }

    private final class VersionResultCallback extends FIRResultCallback {

        final Context context;
        final VersionCheckCallback callback;
        final int mode;
        /**
         * Kept from onStart so that a parse failure in onSuccess can still hand onFail the
         * request; it stays null if onStart never ran.
         */
        Request request;

        VersionResultCallback(Context context, VersionCheckCallback callback, int mode) {
            this.context = context;
            this.callback = callback;
            this.mode = mode;
        }

        public final void onStart(Request request) {
            this.request = request;
            callback.onStart();
        }

        public final void onFailure(Request request, Exception ex) {
            callback.onFail(request, ex);
        }

        public final void onSuccess(String data) {
            boolean hasNewVersion;
            try {
                parse(new JSONObject(data), mode);
                // A newer version requires a strictly greater code. For example, a fetched 3
                // against an installed 2 gives true, and a fetched 2 against an installed 2 gives
                // false.
                hasNewVersion = versionCode > context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                callback.onFail(request, e);
                return;
            }
            // Placed outside the try, so an exception thrown by the caller's own onSuccess is not
            // turned into onFail.
            callback.onSuccess(AppVersion.this, hasNewVersion);
        }

        public final void onFinish() {
            callback.onFinish();
        }
    }
}
