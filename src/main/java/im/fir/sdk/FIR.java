/*
 * Public entry point of the SDK. init checks the general key, then runs a one-time setup per
 * process: it keeps a weak reference to the context, sends the activation and opening reports,
 * installs the crash handler and creates the map of custom values. The other static methods read
 * that shared state, so they need a successful init first; before it, mContext and globalMap are
 * null. Custom values are added to crash reports built by CrashUtil. Manual crash reports are
 * written to the crashLog directory and uploaded when a later init creates the crash handler.
 */
package im.fir.sdk;

import android.content.Context;
import android.util.Log;

import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.crash.CrashHandler;
import im.fir.sdk.data.ApiClient;
import im.fir.sdk.utils.CrashUtil;
import im.fir.sdk.utils.LogUtil;
import im.fir.sdk.utils.Md5Util;
import im.fir.sdk.utils.PreferenceUtil;
import im.fir.sdk.utils.SystemUtil;
import im.fir.sdk.version.AppVersion;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FIR {

    private static CrashHandler handler;

    /**
     * Custom key/value pairs added to crash reports; null until the first successful init.
     */
    private static Map globalMap;

    /**
     * Weak, so the SDK does not keep the context alive; get() can return null once the context is
     * collected.
     */
    private static WeakReference<Context> mContext;

    /**
     * Read from the manifest meta-data on the first init unless the caller set it earlier; it must
     * pass the 32-character check in initSdk.
     */
    public static String GENERAL_KEY;

    public static String SDK_VERSION = "1.3.5";

    /**
     * Set by the first successful initSdk and by OpeningCallback; it guards the one-time setup in
     * initSdk.
     */
    static boolean ALREADY_INIT = false;

    public static String OID;

    public static void init(Context ctx) {
        if (!initSdk(ctx)) {
            LogUtil.error("init sdk error");
            return;
        }
    }

    /**
     * 检查当前app是否有版本更新,结果在callback的onSuccess中返回
     */
    public static void checkForUpdateInFIR(String apiToken, final VersionCheckCallback callback) {
        // Needs a successful init first, because mContext is only assigned there.
        Context ctx = mContext.get();
        AppVersion versionCheck = new AppVersion();
        String packageName = SystemUtil.getAppInfo(ctx).getString("package_Name");
        versionCheck.checkFIRVersion(ctx, packageName, apiToken, callback);
    }

    /**
     * 检查app在应用市场上的最新版本,结果在callback的onSuccess中返回
     */
    public static void checkForUpdateInAppStore(final VersionCheckCallback callback) {
        Context ctx = mContext.get();
        AppVersion versionCheck = new AppVersion();
        String packageName = SystemUtil.getAppInfo(ctx).getString("package_Name");
        versionCheck.checkStoreVersion(ctx, packageName, callback);
    }

    private static boolean initSdk(Context ctx) {
        try {
            // A key assigned before init takes precedence over the meta-data value.
            if(FIR.GENERAL_KEY == null) {
                FIR.GENERAL_KEY = SystemUtil.getMetaData(ctx, "BUG_HD_SDK_GENERAL_KEY");
            }
            // Rejects a missing key, an empty key or the placeholder text.
            if(GENERAL_KEY == null || GENERAL_KEY.equals("") || GENERAL_KEY.equals("YOUR_GENERAL_KEY")) {
                LogUtil.error("Please enter your general_key,init error!");
                return false;
            }

            if (null == GENERAL_KEY) {
                LogUtil.error("Please enter your general_key,init error!");
                return false;
            }

            boolean isValidGeneralKey = false;
            // A valid key has 32 characters, and its second half must equal characters 16 to 31 of
            // Md5Util.md5(firstHalf + "block"). For a key F+L made of two 16-character halves, it
            // is accepted only when L equals md5(F + "block").substring(16, 32). Any other length
            // fails.
            if (GENERAL_KEY.length() == 32) {
                String preKey = GENERAL_KEY.substring(0, 16);
                String lastKey = GENERAL_KEY.substring(16, 32);
                String _lastKey = Md5Util.md5(preKey + "block").substring(16, 32);
                if (lastKey.equals(_lastKey)) isValidGeneralKey = true;
            }

            if (!isValidGeneralKey) {
                LogUtil.error("invaild general_key,init error!");
                return false;
            }

            if (!ALREADY_INIT) {
                ALREADY_INIT = true;
                // mContext must be set before sendRequest, which reads it back through
                // mContext.get().
                mContext = new WeakReference<>(ctx);
                sendRequest(GENERAL_KEY);
                // The CrashHandler constructor also uploads crash files saved by earlier runs.
                handler = new CrashHandler(ctx);
                globalMap = new HashMap();

            }
            return true;
        } catch (Exception e) {
            Log.e("FIR", "Init crashkit sdk error,please check your config!");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 添加自定义参数，今后的崩溃日志中会带上这些参数
     */
    public static void addCustomizeValue(String key, String value) {
        try {
            // A null value is stored as the string "null". A call before init, while globalMap is
            // null, throws inside the try and only prints the stack trace.
            if (value == null) {
                value = "null";
            }
            globalMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除自定义参数
     */
    public static void removeCustomizeValue(String key) {
        // Needs a successful init first, because globalMap is null until then.
        if (key != null && globalMap.keySet().contains(key)) {
            getCustomizeValue().remove(key);
        }
    }

    /**
     * 删除所有的自定义参数
     */
    public static void removeAllCustomizeValue() {
        if (getCustomizeValue() != null) getCustomizeValue().clear();
    }

    /**
     * 获取所有自定义参数的map
     */
    public static Map getCustomizeValue() {
        return globalMap;
    }

    private static void sendRequest(String generalKey) {
        Context ctx = mContext.get();
        try {
            // Defaults to true, so activation is posted on each launch until ActivatedCallback
            // stores false after a successful post.
            boolean actived = PreferenceUtil.get(
                    ctx, generalKey, true);
            CrashHandler.manualCommit = true;

            // The activation report and the opening report of this launch share one request id.
            String requestId = UUID.randomUUID().toString();
            if (actived) {
                ApiClient.postActived(CrashUtil.buildActivatedReport(ctx, requestId),
                        new ActivatedCallback(ctx, generalKey));
            }
            // Resends opening reports that OpeningCallback saved after earlier failures, before
            // this launch's report is posted.
            CrashUtil.sendCounts(ctx);
            String jsonInfo = CrashUtil.buildOpeningReport(ctx, requestId);
            // If the post fails, OpeningCallback saves jsonInfo to the count directory so it can
            // be sent again later.
            ApiClient.postOpening(jsonInfo,new OpeningCallback(ctx, jsonInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调试模式，打印一些log，以便调试。
     * 支持动态开启和关闭
     */
    public static void setDebug(boolean isDebugged) {
        LogUtil.isDebug = isDebugged;
    }

    /**
     * 手动提交bug信息，需要在try{} catch{}中使用
     */
    public static void sendCrashManually(Throwable t) {
        Context ctx = mContext.get();
        CrashHandler.manualCommit = true;
        String requestId = UUID.randomUUID().toString();
        // The value 1 marks the report as manually committed.
        String crashInfo = CrashUtil.buildCrashReport(ctx, t, requestId, 1);
        LogUtil.debug("crash---> " + crashInfo);
        String path = ctx.getFilesDir() + "/crashLog/";
        //write2File
        CrashUtil.writeFile(path, requestId, crashInfo);
        CrashHandler.manualCommit = false;
    }

}
