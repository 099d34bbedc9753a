/*
 * From Honeycomb on, runs the AsyncTask on the shared thread pool, where plain execute would run
 * tasks one at a time. Older releases use execute.
 */
package im.fir.sdk.utils;

import android.os.AsyncTask;
import android.os.Build;

public final class AsyncTaskCompat {

    public static void executeTask(AsyncTask task, Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
