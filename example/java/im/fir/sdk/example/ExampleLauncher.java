package im.fir.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: Robolectric creates ExampleApplication from example/AndroidManifest.xml (mvn test -Pexample),
 * then this runs the main looper until both update checks have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; idle() runs the posted callbacks, where
        // answers is counted.
        for (int i = 0; i < 500 && ExampleApplication.answers < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails when either check has not finished in that time.
        assertEquals(2, ExampleApplication.answers);
    }
}
