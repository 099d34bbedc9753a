/*
 * Sends HTTP requests built with Builder through one shared OkHttp client and reports back on the
 * main thread. send posts onStart to the main looper and then enqueues the call. OkHttp answers on
 * its own thread, and deliver posts either onSuccess with the body or onFailure, each followed by
 * onFinish, to the same looper. Because the onStart post is queued before the call starts and all
 * posts share one FIFO queue, a callback sees onStart first and onFinish last.
 */
package okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import im.fir.sdk.callback.FIRResultCallback;

import java.io.IOException;

/**
 * SDK的HTTP请求：通过共用的OkHttp客户端异步发送，在主线程回调FIRResultCallback
 */
public final class OkHttpRequest {

    /**
     * Shared by every request, so its connections and threads are reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static void send(final Request request, final FIRResultCallback callback) {
        // A new Handler per request, but each one posts to the main looper, so none of the
        // callbacks runs on OkHttp's threads.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onStart(request);
            }
        });
        CLIENT.newCall(request).enqueue(new Callback() {
            public void onFailure(Request failed, IOException e) {
                deliver(mainHandler, callback, failed, null, e);
            }

            public void onResponse(Response response) {
                try {
                    // The body is read even for an error status so it can go into the exception.
                    // For example, a 401 answer becomes onFailure with IOException "HTTP 401: "
                    // followed by the body.
                    String body = response.body().string();
                    deliver(mainHandler, callback, request, body, response.isSuccessful()
                            ? null : new IOException("HTTP " + response.code() + ": " + body));
                } catch (IOException e) {
                    // Reading the body failed, so only the failure is delivered.
                    deliver(mainHandler, callback, request, null, e);
                }
            }
        });
    }

    private static void deliver(Handler mainHandler, final FIRResultCallback callback,
                                final Request request, final String body, final Exception e) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Exactly one of onSuccess and onFailure runs, chosen by whether e is null, and
                // onFinish runs after either.
                if (e == null) {
                    callback.onSuccess(body);
                } else {
                    callback.onFailure(request, e);
                }
                callback.onFinish();
            }
        });
    }

    public static final class Builder {

        private final Request.Builder builder = new Request.Builder();

        /**
         * Only post uses content; get ignores it.
         */
        private String content;

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder addHeader(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public void post(FIRResultCallback callback) {
            // Sends content as the request body with the JSON media type, UTF-8.
            send(builder.post(RequestBody.create(JSON, content)).build(), callback);
        }

        public void get(FIRResultCallback callback) {
            send(builder.get().build(), callback);
        }
    }
}
