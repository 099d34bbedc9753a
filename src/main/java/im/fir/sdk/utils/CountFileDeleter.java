/*
 * Runnable that deletes one named file from the count folder under the app's files directory;
 * delete's result is ignored, so a missing file causes no error.
 */
package im.fir.sdk.utils;

import android.content.Context;

import java.io.File;

/**
 * 删除已发送的启动统计文件
 */
final class CountFileDeleter implements Runnable {

    final Context context;
    final String fileName;

    CountFileDeleter(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public final void run() {
        new File(context.getApplicationContext().getFilesDir() + "/count/" + fileName).delete();
    }
}
