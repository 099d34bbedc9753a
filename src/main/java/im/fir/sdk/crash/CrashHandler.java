/*
 * Installs itself as the process's default uncaught-exception handler and keeps the previous
 * handler. The constructor first uploads crash files left by earlier runs. When a thread dies, it
 * builds a JSON crash report and writes it to crashLog/<request id> in the app files directory,
 * where a later start uploads it. It then passes the exception to the previous handler, so the
 * normal crash handling still runs.
 */
package im.fir.sdk.crash;

import android.content.Context;
import android.util.Log;

import im.fir.sdk.utils.CrashUtil;
import im.fir.sdk.utils.LogUtil;

import java.util.UUID;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    public static boolean manualCommit = false;

    public CrashHandler(Context ctx) {
        context = ctx;
        CrashUtil.sendCrashLogs(context);
        // Read before the swap so the previous handler can be chained.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public final void uncaughtException(Thread thread, Throwable ex) {
        CrashHandler.manualCommit = false;
        try {
            if (ex != null) {
                String requestId = UUID.randomUUID().toString();
                String crashInfo;
                if (manualCommit) {
                    crashInfo = CrashUtil.buildCrashReport(context, ex, requestId, 1);
                } else {
                    crashInfo = CrashUtil.buildCrashReport(context, ex, requestId, 0);
                }
                String path = context.getFilesDir() + "/crashLog/";
                //write2File
                LogUtil.debug("crash---> " + crashInfo);
                CrashUtil.writeFile(path, requestId, crashInfo);
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            } else {
                Log.e("CRASHKIT", "FirCrashHandler is disable,please check.");
            }
        } catch (Throwable throwable) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
