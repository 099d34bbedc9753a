/*
 * Static holder for app identity. CrashUtil's report builders fill these fields from the package
 * manager just before toJson turns them into the report's app object. hadOpeningCalc defaults to
 * "1".
 */
package im.fir.sdk.module;

import android.os.Bundle;

import im.fir.sdk.utils.JsonUtil;

import org.json.JSONObject;

public final class AppInfo {
    public static String appName;
    public static String appId;
    public static String version;
    public static String build;
    public static String hadOpeningCalc = "1";

    public static JSONObject toJson() {
        Bundle map = new Bundle();
        map.putString("app_name", appName);
        map.putString("build", build);
        map.putString("version", version);
        map.putString("app_id", appId);
        map.putString("had_opening_calc", hadOpeningCalc);
        return JsonUtil.toJson(map);
    }
}
