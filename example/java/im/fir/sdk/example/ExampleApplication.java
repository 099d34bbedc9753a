/*
 * Demo Application whose onCreate turns on SDK debug logging, starts the SDK, tags reports with a
 * custom value, starts two update checks and hands one caught exception to the SDK. The
 * distribution check sends an api token and the app store check sends none. Both checks report
 * through a LoggingCallback, whose onFinish raises the static answers counter that ExampleLauncher
 * polls until it reaches 2.
 */
package im.fir.sdk.example;

import android.app.Application;
import android.util.Log;

import com.squareup.okhttp.Request;

import im.fir.sdk.FIR;
import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.version.AppVersion;

/**
 * An example app: starts the SDK the way the README tells an app to.
 */
public class ExampleApplication extends Application {

    /** How many update checks have answered. */
    static int answers = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before init, so the debug and info output gated by LogUtil is already on while
        // init runs.
        FIR.setDebug(true);
        FIR.init(this);
        FIR.addCustomizeValue("channel", "example");
        FIR.checkForUpdateInFIR("example-api-token", new LoggingCallback("distribution"));
        FIR.checkForUpdateInAppStore(new LoggingCallback("store"));
        try {
            // Always throws, which gives a real exception for sendCrashManually to report.
            Integer.parseInt("not a number");
        } catch (NumberFormatException e) {
            FIR.sendCrashManually(e);
        }
    }

    static final class LoggingCallback extends VersionCheckCallback {

        final String source;

        LoggingCallback(String source) {
            this.source = source;
        }

        @Override
        public void onSuccess(AppVersion version, boolean hasNewVersion) {
            // version is the AppVersion the check filled in, and hasNewVersion tells whether its
            // code is above the installed one.
            Log.i("Example", source + ": hasNewVersion=" + hasNewVersion + " " + version.getVersionName()
                    + " (" + version.getVersionCode() + ") \"" + version.getChangeLog() + "\" " + version.getUpdateUrl());
        }

        @Override
        public void onFail(Request request, Exception e) {
            Log.e("Example", source + ": update check failed: " + e);
        }

        @Override
        public void onFinish() {
            // Counted in onFinish rather than in onSuccess or onFail, so a failed check still
            // counts toward the two answers the launcher waits for.
            answers++;
        }
    }
}
