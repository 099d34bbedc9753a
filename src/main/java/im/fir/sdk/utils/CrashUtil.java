/*
 * Builds the SDK's JSON reports and moves saved reports to the server. Crash reports are written
 * to crashLog/<request id>, and OpeningCallback saves unsent opening reports in count/, both under
 * the app files directory. sendCrashLogs and sendCounts read those files and post each one; the
 * callbacks delete a file only after the server accepts it. The three builders share one envelope:
 * app and device info, ts in epoch seconds, the general key, the request id and a signature. Crash
 * reports add a crash section and any custom values. Each builder returns null if JSON building or
 * the package lookup fails.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import im.fir.sdk.FIR;
import im.fir.sdk.data.ApiClient;
import im.fir.sdk.module.AppInfo;
import im.fir.sdk.module.CrashInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashUtil {

    /**
     * Without a network nothing is read, and the files stay for a later call.
     */
    public static void sendCrashLogs(Context ctx) {
        if (!SystemUtil.isNetworkAvailable(ctx)) {
            LogUtil.log("CrashUtil", "please check your network");
            return;
        }
        Map<String, String> crashes = readCrashLogs(ctx);
        // Each file is posted on its own, keyed by its name, so CrashSendCallback deletes only
        // that file.
        for (String fileName : crashes.keySet()) {
            String crashInfo = crashes.get(fileName);
            LogUtil.debug(crashInfo);
            try {

                ApiClient.postCrash(crashInfo, new CrashSendCallback(ctx, fileName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void sendCounts(Context ctx) {
        if (!SystemUtil.isNetworkAvailable(ctx)) {
            LogUtil.log("CrashUtil", "please check your network");
            return;
        }
        // The count files are read on a background thread inside CountSendTask.
        AsyncTaskCompat.executeTask(new CountSendTask(ctx));
    }

    /**
     * Appends crashStr to path + fileName, so path must end with a separator. For example,
     * ("/files/crashLog/", "id1", s) writes /files/crashLog/id1. Missing directories are created,
     * and write errors are printed rather than thrown.
     */
    public static void writeFile(String path, String fileName, String crashStr) {
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String realPath = path + fileName;
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(
                        new FileOutputStream(realPath, true));
                byte[] data = crashStr.getBytes();
                out.write(data);
                out.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception e) {
            LogUtil.error("an error occured while writing file... " + e);
        }
    }

    /**
     * Renders the full stack trace, causes included, as printStackTrace prints it.
     */
    private static String stackTraceOf(Throwable tr) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        tr.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * Maps each file name in crashLog to its UTF-8 content. A missing or empty directory gives an
     * empty map, and a file that fails to open or read is left out.
     */
    private static HashMap<String, String> readCrashLogs(Context context) {
        HashMap<String, String> crashes = new HashMap<>();
        String crashPath = context.getFilesDir() + "/crashLog";
        File crashesDir = new File(crashPath);
        File[] fileList;
        if ((crashesDir.exists()) && ((fileList = crashesDir.listFiles()).length > 0))
            for (int i = 0; i < fileList.length; i++) {
                String fName = fileList[i].getName();
                try (FileInputStream fInputStream = new FileInputStream(crashPath + "/" + fName)) {
                    DataInputStream inStream = new DataInputStream(fInputStream);
                    // The buffer is sized from available() so the whole file fits in one read.
                    byte[] fileContent = new byte[inStream.available()];
                    inStream.read(fileContent);
                    String crashStr = new String(fileContent, "UTF-8");
                    crashes.put(fName, crashStr);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        return crashes;
    }

    /**
     * Does the same as readCrashLogs for the count directory, returning a raw map of file name to
     * content for CountSendTask.
     */
    static HashMap readCounts(Context context) {
        HashMap crashes = new HashMap();
        String countPath = context.getFilesDir() + "/count";
        File crashesDir = new File(countPath);
        File[] fileList;
        if ((crashesDir.exists()) && ((fileList = crashesDir.listFiles()).length > 0))
            for (int i = 0; i < fileList.length; i++) {
                String fName = fileList[i].getName();
                try (FileInputStream fInputStream = new FileInputStream(countPath + "/" + fName)) {
                    DataInputStream inStream = new DataInputStream(fInputStream);
                    byte[] fileContent = new byte[inStream.available()];
                    inStream.read(fileContent);
                    String crashStr = new String(fileContent, "UTF-8");
                    crashes.put(fName, crashStr);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        return crashes;
    }

    public static String buildCrashReport(Context ctx, Throwable ex, String requestId, int manual) {
        try {
            JSONObject deviceInfo = SystemUtil.getDeviceInfo(ctx);
            PackageInfo pkgInfo = null;
            // Each build overwrites the shared AppInfo fields with the package name, versionCode
            // and versionName of the current package.
            AppInfo.appId = ctx.getPackageName();
            pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            AppInfo.build = new StringBuilder().append(pkgInfo.versionCode).toString();
            AppInfo.version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            JSONObject app = AppInfo.toJson();

            String stackMessage = stackTraceOf(ex);
            String[] causedBy = null;
            if (stackMessage.contains("\\r\\n")) {
                causedBy = stackMessage.split("\\r\\n");
            } else if (stackMessage.contains("\\n")) {
                causedBy = stackMessage.split("\\n");
            } else {
                causedBy = stackMessage.split("\\n\\tat");
            }
            StringBuilder build = new StringBuilder();
            // Only the first five pieces of the split trace feed the hash, so it depends on the
            // top of the trace plus the app version. For example, pieces P1..P8 give
            // md5(P1+P2+P3+P4+P5 + build + version).
            for (int i = 0; i < 5 && i < causedBy.length; i++) {
                build.append(causedBy[i]);
            }
            JSONObject crash = new JSONObject();
            // The crash section is omitted only when manual is -1; FIR and CrashHandler pass 1 or
            // 0.
            if (manual != -1) {
                CrashInfo.md5 = Md5Util.md5(build.toString() + AppInfo.build + AppInfo.version);
                CrashInfo.title = ex.toString();
                CrashInfo.stack = stackMessage;
                CrashInfo.manualCommit = manual;
                Bundle crashInfo = new Bundle();
                crashInfo.putString("title", CrashInfo.title);
                crashInfo.putString("md5", CrashInfo.md5);
                crashInfo.putInt("manual_commit", CrashInfo.manualCommit);
                crashInfo.putString("stack", CrashInfo.stack);
                crash.put("crash", JsonUtil.toJson(crashInfo));
            }
            // The ts value is in seconds and is also the value passed to SignUtil below, so both
            // come from one clock reading.
            long curTime = System.currentTimeMillis() / 1000;
            JSONObject customize = customizeJson();
            // Custom values are added only when the map converts to a non-empty object.
            if (customize != null && customize.length() > 0) {
                crash.put("customize", customize);
            }
            crash.put("app", app);
            crash.put("device", deviceInfo);
            crash.put("ts", String.valueOf(curTime));
            crash.put("key", FIR.GENERAL_KEY);
            crash.put("request_id", requestId);
            // SignUtil computes the signature from ts and the general key.
            crash.put("sign", SignUtil.sign(String.valueOf(curTime), FIR.GENERAL_KEY));
            return crash.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when JSON building or the package lookup has thrown.
        return null;
    }

    /**
     * Converts FIR's custom-value map to JSON and returns null if the conversion throws.
     */
    private static JSONObject customizeJson() {
        JSONObject customizeJson = null;
        try {
            customizeJson = JsonUtil.toJson(FIR.getCustomizeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customizeJson;
    }

    /**
     * Activation report: the shared envelope without a crash section or custom values, posted on
     * each launch until a post succeeds.
     */
    public static String buildActivatedReport(Context ctx, String requestId) {
        try {
            JSONObject deviceInfo = SystemUtil.getDeviceInfo(ctx);
            PackageInfo pkgInfo = null;
            AppInfo.appId = ctx.getPackageName();
            pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            AppInfo.build = new StringBuilder().append(pkgInfo.versionCode).toString();
            AppInfo.version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            JSONObject app = AppInfo.toJson();

            long curTime = System.currentTimeMillis() / 1000;
            JSONObject crash = new JSONObject();
            crash.put("app", app);
            crash.put("device", deviceInfo);
            crash.put("ts", String.valueOf(curTime));
            crash.put("key", FIR.GENERAL_KEY);
            crash.put("request_id", requestId);
            crash.put("sign", SignUtil.sign(String.valueOf(curTime), FIR.GENERAL_KEY));
            LogUtil.debug(crash.toString());
            return crash.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The body is the same as the activation report. FIR.sendRequest gives both reports the same
     * request id and posts them to different endpoints.
     */
    public static String buildOpeningReport(Context ctx, String requestId) {
        try {
            JSONObject deviceInfo = SystemUtil.getDeviceInfo(ctx);
            PackageInfo pkgInfo = null;
            AppInfo.appId = ctx.getPackageName();
            pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            AppInfo.build = new StringBuilder().append(pkgInfo.versionCode).toString();
            AppInfo.version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            JSONObject app = AppInfo.toJson();

            long curTime = System.currentTimeMillis() / 1000;
            JSONObject crash = new JSONObject();
            crash.put("app", app);
            crash.put("device", deviceInfo);
            crash.put("ts", String.valueOf(curTime));
            crash.put("key", FIR.GENERAL_KEY);
            crash.put("request_id", requestId);
            crash.put("sign", SignUtil.sign(String.valueOf(curTime), FIR.GENERAL_KEY));
            LogUtil.debug(crash.toString());
            return crash.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
