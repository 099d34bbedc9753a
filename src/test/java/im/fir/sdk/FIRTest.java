/*
 * Robolectric tests of the FIR SDK against a StubServer that the SDK reaches as its HTTPS proxy.
 * setUp resets FIR's static state, builds the releases JSON that the server answers update checks
 * from, and points the proxy properties at the server. tearDown stops the server and restores the
 * default uncaught-exception handler that init changes. Tests make progress by idling the main
 * looper in await until a condition holds. They check reports either as files under the app's
 * files directory (count, crashLog) or as bodies the server recorded by path.
 */
package im.fir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Request;

import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.utils.LogUtil;
import im.fir.sdk.utils.PreferenceUtil;
import im.fir.sdk.version.AppVersion;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FIRTest {

    /** The key in the test manifest: its last half is characters 16-31 of md5(first half + "block"). */
    static final String KEY = "0123456789abcdef02cbb4db17e4e627";

    /**
     * Package name of the app under test; the releases JSON keys its entries by it so that update
     * checks find them.
     */
    static final String PKG = "im.fir.sdk.test";

    Context ctx;
    StubServer stub;
    JSONObject releases;
    /**
     * Saved in setUp and put back in tearDown, because init installs its own process-wide default
     * handler and that change would otherwise leak into later tests.
     */
    Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void setUp() throws Exception {
        // FIR keeps its state in statics that outlive a test, so each test starts with no init, no
        // key and debug off.
        FIR.ALREADY_INIT = false;
        FIR.GENERAL_KEY = null;
        FIR.setDebug(false);
        ctx = RuntimeEnvironment.getApplication();
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The distribution entry needs api_token t0k and offers version "3"; the store entry
        // offers versionCode 4. The installed code must be 2, since 3 gives hasNewVersion true and
        // 2 gives false in updateCheckInFIR. Tests edit this object in place, and the server reads
        // it on every request.
        releases = new JSONObject("{\"appdist\":{\"" + PKG + "\":{\"api_token\":\"t0k\",\"version\":\"3\","
                + "\"versionShort\":\"1.2\",\"changelog\":\"fixes\",\"installUrl\":\"http://d/a.apk\"}},"
                + "\"store\":{\"" + PKG + "\":{\"versionCode\":4,\"versionName\":\"1.3\","
                + "\"changelog\":\"store fixes\",\"downloadUrl\":\"http://s/a.apk\"}}}");
        // Port 0 lets the system choose a free port, which is read back through port().
        stub = new StubServer(0, releases);
        proxyTo(stub.port());
    }

    @After
    public void tearDown() {
        stub.stop();
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    static void proxyTo(int port) {
        // Only the https properties are set, so only HTTPS connections go through the server, each
        // by a CONNECT tunnel.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round first runs whatever is posted to the main looper, where OkHttpRequest
        // delivers callbacks, and then sleeps so network threads can progress.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test when the rounds ran out before the condition held.
        assertTrue(done.getAsBoolean());
    }

    int received(String path) {
        // Gives 0 for a path the server never received.
        return stub.reports.getOrDefault(path, List.of()).size();
    }

    String[] files(String dir) {
        String[] names = new File(ctx.getFilesDir(), dir).list();
        // list() gives null while the directory does not exist yet, which counts as empty here.
        return names == null ? new String[0] : names;
    }

    JSONObject onlyFile(String dir) throws Exception {
        String[] names = files(dir);
        // Asserts exactly one file first, so a leftover or missing report fails here.
        assertEquals(1, names.length);
        return new JSONObject(new String(Files.readAllBytes(new File(ctx.getFilesDir(), dir + "/" + names[0]).toPath())));
    }

    /** A later start of the app: the SDK is initialised again in the same install. */
    void restart() {
        // Clears the flag, as setUp does, so that the next init runs again within the same test.
        FIR.ALREADY_INIT = false;
        FIR.init(ctx);
    }

    @Test
    public void initSendsActivationOnceAndOpeningEachStart() throws Exception {
        FIR.init(ctx);
        assertEquals(KEY, FIR.GENERAL_KEY);
        // Waits for one opening report and for the preference stored under the key to read false;
        // an absent preference reads true because of the default passed here.
        await(() -> received("/android_opening") == 1 && !PreferenceUtil.get(ctx, KEY, true));
        JSONObject activation = stub.reports.get("/android_actived").get(0);
        assertEquals(KEY, activation.getString("key"));
        assertEquals(PKG, activation.getJSONObject("app").getString("app_id"));

        // On the second start, opening goes out again and reaches 2, while activation stays at 1.
        restart();
        await(() -> received("/android_opening") == 2);
        assertEquals(1, received("/android_actived"));
    }

    @Test
    public void initRefusesPlaceholderOrMalformedKey() throws Exception {
        // For both a placeholder key and a malformed key, init must log "init sdk error", leave
        // ALREADY_INIT false and send nothing.
        for (String key : new String[] {"YOUR_GENERAL_KEY", "0123456789abcdef0000000000000000"}) {
            ShadowLog.clear();
            FIR.GENERAL_KEY = key;
            FIR.init(ctx);
            assertFalse(FIR.ALREADY_INIT);
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("init sdk error")));
        }
        // Gives any stray request time to arrive before asserting that none did.
        Thread.sleep(200);
        assertTrue(stub.reports.isEmpty());
    }

    @Test
    public void reportsKeptOfflineAreSentAtNextStart() throws Exception {
        FIR.init(ctx);
        FIR.sendCrashManually(new RuntimeException("saved"));
        await(() -> received("/android_opening") == 1);
        // With the server stopped, the next start cannot send, so its opening report must stay
        // behind as one file in count.
        stub.stop();
        restart();
        await(() -> files("count").length == 1);
        // Sleep, idle and sleep again so a failed send can return and run its callbacks; the saved
        // crash must still be on disk afterwards.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        assertEquals(1, files("crashLog").length);

        // A new server listens on a new port, so the proxy setting is updated too.
        stub = new StubServer(0, releases);
        proxyTo(stub.port());
        restart();
        // The new server's reports start empty. A count of 2 openings therefore means the one kept
        // offline plus this start's, and count must end up empty.
        await(() -> received("/android_opening") == 2 && files("count").length == 0);
        await(() -> received("/crashes") == 1 && files("crashLog").length == 0);
    }

    @Test
    public void uncaughtExceptionIsSavedThenSentAtNextStart() throws Exception {
        List<Throwable> earlier = new ArrayList<>();
        // Stands in as the earlier default handler; the SDK's handler must still pass the
        // exception on to it, so earlier ends with exactly one entry.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> earlier.add(e));
        FIR.init(ctx);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so after join the crash
        // file is already written.
        thread.join();
        assertEquals(1, earlier.size());
        JSONObject report = onlyFile("crashLog");
        // manual_commit is 0 for an uncaught crash, while sendCrashManually gives 1, as the next
        // test checks.
        assertEquals(0, report.getJSONObject("crash").getInt("manual_commit"));
        assertTrue(report.getJSONObject("crash").getString("title").contains("boom"));

        restart();
        // The saved crash is sent on the next start, and its file is removed after sending.
        await(() -> received("/crashes") == 1 && files("crashLog").length == 0);

        // the same report again: the collector answers that the request_id is repeated, and the file goes too
        new File(ctx.getFilesDir(), "crashLog").mkdirs();
        Files.write(new File(ctx.getFilesDir(), "crashLog/again").toPath(), report.toString().getBytes());
        restart();
        await(() -> files("crashLog").length == 0);
        assertEquals(1, received("/crashes"));
    }

    @Test
    public void manualCrashReportIsSentAtNextStart() throws Exception {
        FIR.init(ctx);
        FIR.sendCrashManually(new RuntimeException("handled"));
        // The report is already on disk when sendCrashManually returns, marked as manual.
        assertEquals(1, onlyFile("crashLog").getJSONObject("crash").getInt("manual_commit"));

        restart();
        await(() -> received("/crashes") == 1);
        assertEquals(1, stub.reports.get("/crashes").get(0).getJSONObject("crash").getInt("manual_commit"));
    }

    @Test
    public void customValuesTravelInCrashReports() throws Exception {
        FIR.init(ctx);
        FIR.addCustomizeValue("user", "u1");
        FIR.addCustomizeValue("screen", "home");
        // Removed before the crash, so it must be absent from customize.
        FIR.removeCustomizeValue("screen");
        FIR.sendCrashManually(new RuntimeException("one"));
        JSONObject customize = onlyFile("crashLog").getJSONObject("customize");
        assertEquals("u1", customize.getString("user"));
        assertFalse(customize.has("screen"));

        // Deletes the first report so that onlyFile sees only the second.
        new File(ctx.getFilesDir(), "crashLog/" + files("crashLog")[0]).delete();
        FIR.removeAllCustomizeValue();
        FIR.sendCrashManually(new RuntimeException("two"));
        // With no values left, the report has no customize key at all, not an empty object.
        assertFalse(onlyFile("crashLog").has("customize"));
    }

    /** Records what an update check called back, in order. */
    static final class Recorder extends VersionCheckCallback {
        /**
         * Callback names in arrival order; tests compare whole lists such as [start, success true,
         * finish].
         */
        final List<String> calls = new ArrayList<>();
        AppVersion version;

        public void onStart() {
            calls.add("start");
        }

        public void onSuccess(AppVersion appVersion, boolean hasNewVersion) {
            version = appVersion;
            calls.add("success " + hasNewVersion);
        }

        public void onFail(Request request, Exception e) {
            calls.add("fail");
        }

        public void onFinish() {
            calls.add("finish");
        }
    }

    /** Runs one update check and the main looper until it has finished. */
    Recorder check(Consumer<Recorder> call) throws Exception {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        // Every path ends in onFinish, success or failure, so this is the point to stop waiting.
        await(() -> recorder.calls.contains("finish"));
        return recorder;
    }

    Recorder checkInFIR(String token) throws Exception {
        return check(r -> FIR.checkForUpdateInFIR(token, r));
    }

    @Test
    public void updateCheckInFIR() throws Exception {
        FIR.init(ctx);
        Recorder newer = checkInFIR("t0k");
        assertEquals(List.of("start", "success true", "finish"), newer.calls);
        assertEquals("1.2", newer.version.getVersionName());
        assertEquals(3, newer.version.getVersionCode());
        assertEquals("fixes", newer.version.getChangeLog());
        assertEquals("http://d/a.apk", newer.version.getUpdateUrl());

        // Lowers the released code to 2, equal to the installed one, so hasNewVersion is false:
        // only a strictly greater code counts as new.
        releases.getJSONObject("appdist").getJSONObject(PKG).put("version", "2");
        assertEquals(List.of("start", "success false", "finish"), checkInFIR("t0k").calls);

        // A wrong token and then an unknown package each end in fail, with start and finish still
        // around it.
        assertEquals(List.of("start", "fail", "finish"), checkInFIR("wrong").calls);
        releases.getJSONObject("appdist").remove(PKG);
        assertEquals(List.of("start", "fail", "finish"), checkInFIR("t0k").calls);
    }

    @Test
    public void updateCheckInAppStore() throws Exception {
        FIR.init(ctx);
        // The store check sends no token and reads versionCode 4 as a number.
        Recorder newer = check(FIR::checkForUpdateInAppStore);
        assertEquals(List.of("start", "success true", "finish"), newer.calls);
        assertEquals("1.3", newer.version.getVersionName());
        assertEquals(4, newer.version.getVersionCode());
        assertEquals("store fixes", newer.version.getChangeLog());
        assertEquals("http://s/a.apk", newer.version.getUpdateUrl());

        releases.getJSONObject("store").remove(PKG);
        // With the package removed from the store, the check fails.
        assertEquals(List.of("start", "fail", "finish"), check(FIR::checkForUpdateInAppStore).calls);
    }

    @Test
    public void debugLogFollowsSetDebug() {
        FIR.setDebug(true);
        LogUtil.debug("shown");
        LogUtil.info("shown too");
        FIR.setDebug(false);
        LogUtil.debug("hidden");
        LogUtil.info("hidden too");
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag("FIR").forEach(l -> lines.add(l.type + " " + l.msg));
        // Only the two lines logged while debug was on appear, at Log.DEBUG and Log.INFO levels,
        // under the FIR tag.
        assertEquals(List.of(Log.DEBUG + " shown", Log.INFO + " shown too"), lines);
    }
}
