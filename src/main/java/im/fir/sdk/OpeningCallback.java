/*
 * Handles the response to an opening report, and both outcomes set FIR.ALREADY_INIT. On failure,
 * the payload is appended to a file in the count directory named by the current epoch seconds. At
 * a later start, CountSendTask reads that directory and posts the payload again.
 */
package im.fir.sdk;

import android.content.Context;

import com.squareup.okhttp.Request;

import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class OpeningCallback extends FIRResultCallback {

    final Context context;
    final String payload;

    OpeningCallback(Context context, String payload) {
        this.context = context;
        this.payload = payload;
    }

    public final void onFailure(Request request, Exception ex) {
        FIR.ALREADY_INIT = true;
        // The name is in seconds, so two failures within the same second append both payloads to
        // one file.
        long ts = System.currentTimeMillis() / 1000;
        try {
            String path = context.getFilesDir() + "/count/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String fileName = path + ts;
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(
                        new FileOutputStream(fileName, true));
                byte[] data = payload.getBytes();
                out.write(data);
                out.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    // close can throw an IOException here; the outer catch prints it and logs an
                    // error.
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("an error occured while writing file... " + e);
        }
    }

    public final void onSuccess(String data) {
        FIR.ALREADY_INIT = true;
    }

}
