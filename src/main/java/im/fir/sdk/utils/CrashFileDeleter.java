/*
 * Deletes one uploaded crash report, crashLog/<fileName> under the app files directory, but only
 * when it exists as a regular file. CrashSendCallback runs it on its own thread.
 */
package im.fir.sdk.utils;

import android.content.Context;

import java.io.File;

final class CrashFileDeleter implements Runnable {

    final Context context;
    final String fileName;

    CrashFileDeleter(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public final void run() {
        String path = context.getApplicationContext().getFilesDir() + "/crashLog/" + fileName;
        LogUtil.info(path);
        File crashFile = new File(path);
        if (crashFile.exists() && crashFile.isFile()) crashFile.delete();
    }
}
