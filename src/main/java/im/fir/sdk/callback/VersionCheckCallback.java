/*
 * Callback for version checks made through AppVersion. Every method is empty, so callers override
 * only the outcomes they need.
 */
package im.fir.sdk.callback;

import com.squareup.okhttp.Request;

import im.fir.sdk.version.AppVersion;

/**
 * 版本检查的接口
 */
public abstract class VersionCheckCallback {

    /**
     * check版本的回调
     */
    public void onSuccess(AppVersion appVersion, boolean hasNewVersion) {

    }

    /**
     * 如果获取版本时失败将执行此回调
     */
    public void onFail(Request request, Exception e) {

    }

    public void onStart() {

    }

    public void onFinish() {

    }
}
