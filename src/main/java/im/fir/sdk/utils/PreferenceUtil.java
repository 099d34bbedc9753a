/*
 * Reads and writes boolean flags in the app-private preferences file fir_sdk.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK保存在SharedPreferences中的标记
 */
public final class PreferenceUtil {

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences("fir_sdk", Context.MODE_PRIVATE);
    }

    public static boolean get(Context ctx, String key, boolean defaultValue) {
        return preferences(ctx).getBoolean(key, defaultValue);
    }

    public static void put(Context ctx, String key, boolean value) {
        // apply writes to disk in the background, but a get made right after it already sees the
        // new value, because the in-memory copy changes at once.
        preferences(ctx).edit().putBoolean(key, value).apply();
    }
}
