package tw.com.synerix.thomcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.camera.CameraStandIn;

/**
 * Starts the camera stand-in and the app's start screen the way a user would have them: the
 * camera stored, MainActivity launched and the camera connected.
 */
public class TestSupport {
    public static final String UID = "CAMSTANDIN0001";
    public static final String UID_2 = "CAMSTANDIN0002";
    public static final String PASSWORD = "123456";

    public CameraStandIn camera;
    public ActivityController<MainActivity> main;

    /**
     * Starts a camera stand-in with the given number of events per camera, points the P2P
     * library at it, stores UID and launches MainActivity, and waits until it is connected.
     */
    public TestSupport start(int events) throws Exception {
        camera = CameraStandIn.Start(0, new String[] {UID, UID_2}, PASSWORD, events);
        System.setProperty("p2p.server", "localhost:" + camera.GetPort());
        DatabaseManager.Initial(org.robolectric.RuntimeEnvironment.getApplication());
        DeviceInfo dev = new DeviceInfo();
        dev.UID = UID;
        dev.Password = PASSWORD;
        DatabaseManager.Save(dev);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> CameraSet.GetMetaClient(UID) != null && CameraSet.GetMetaClient(UID).IsAlive(), 10000);
        return this;
    }

    public void stop() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (camera != null) {
            camera.Stop();
        }
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds; fails
     * after timeoutMs.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
