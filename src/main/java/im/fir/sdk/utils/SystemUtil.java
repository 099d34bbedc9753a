/*
 * Reads facts from the Android system for the SDK: a named meta-data value from the app's
 * manifest, the package name, device build fields and whether a network is connected. All of its
 * methods are static and keep no state between calls.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemUtil {

    /**
     * 读取app manifest中的meta-data
     */
    public static String getMetaData(Context ctx, String name) {
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; that case and a
            // missing name both give null. A non-string value such as a number is returned through
            // toString.
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Bundle getAppInfo(Context ctx) {
        Bundle info = new Bundle();
        info.putString("package_Name", ctx.getPackageName());
        return info;
    }

    public static JSONObject getDeviceInfo(Context ctx) throws JSONException {
        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("os_version", Build.VERSION.RELEASE);
        // SDK_INT is stored as a number, while the other fields are strings.
        device.put("sdk_int", Build.VERSION.SDK_INT);
        return device;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline, and
        // so does a missing connectivity service.
        return network != null && network.isConnected();
    }
}
