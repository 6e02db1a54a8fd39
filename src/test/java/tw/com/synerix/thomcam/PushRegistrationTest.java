/*
 * Robolectric tests for push registration against a local push server, which records a token for
 * each phone UDID and an interval for each camera UID mapped to that phone. The registration state
 * lives in static fields of IOTCPushMessageService2 and in the shared GooglePushManager, so setUp
 * and tearDown clear it and each test starts unregistered. Several tests clear the in-memory
 * fields and then call ReadProperties, which shows that a value was written to storage and not
 * only held in memory. Anything that sets _ServerURL from the resource is followed by
 * PointAtServer, so requests reach the test server's port.
 */
package tw.com.synerix.thomcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.GooglePushManager;
import com.torsavio.partial.IOTCPushMessageService2;
import com.torsavio.partial.IOTCPushMessageService2.ThreadTPNS;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.push.PushServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private static final String PACKAGE = "tw.com.synerix.thomcam";

    private final TestSupport support = new TestSupport();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared manager's _IsRegistered flag and _DeviceMapped map are what the tests poll, so
     * setUp resets both.
     */
    private final GooglePushManager push = GooglePushManager.sharedGooglePushManager();
    private PushServerStandIn server;
    private String udid;

    @Before
    public void setUp() {
        ForgetRegistration();
        push._IsRegistered = false;
        push._DeviceMapped.clear();
        // Port 0 lets the server take any free port; PointAtServer reads that port back.
        server = PushServerStandIn.Start(0);
        // The phone's UDID is the key the server files tokens and camera intervals under.
        udid = com.torsavio.cloud.Tools.GetDeviceUDID(app);
    }

    @After
    public void tearDown() {
        support.stop();
        server.Stop();
        ForgetRegistration();
    }

    private static void ForgetRegistration() {
        IOTCPushMessageService2._GCMToken = "";
        IOTCPushMessageService2._UDID = "";
        IOTCPushMessageService2._SenderID = "";
        IOTCPushMessageService2._PackageName = "";
        IOTCPushMessageService2._Parent = null;
    }

    private void PointAtServer() {
        // Swaps the resource's port for the server's port; with port 40123, "…:8888/…" becomes
        // "…:40123/…". A URL without ":8888/" is left unchanged.
        IOTCPushMessageService2._ServerURL = app.getString(R.string.tpns_server_url).replace(":8888/", ":" + server.GetPort() + "/");
    }

    /**
     * Registers the given token with the test server and waits for the manager to report success.
     */
    private void Register(String token) throws InterruptedException {
        PointAtServer();
        IOTCPushMessageService2.RegistryGCM(app, "0", token, PACKAGE, "");
        TestSupport.waitFor(() -> push._IsRegistered, 10000);
    }

    @Test
    public void serviceStartsInForegroundAndItsNewTokenRegistersThePhone() throws Exception {
        PushMessageService service = Robolectric.buildService(PushMessageService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The foreground notification's content intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onNewToken("TOKEN-NEW");
        PointAtServer();
        // A new token on its own must reach the server under this phone's UDID; the wait allows up
        // to 15 s.
        TestSupport.waitFor(() -> "TOKEN-NEW".equals(server.Token(udid)) && push._IsRegistered, 15000);
        IOTCPushMessageService2.UpdateLastPushTime(1700000000L);

        // Clearing and reloading shows that the token, UDID, package, sender ID and last push time
        // were all persisted; the time comes back as the string "1700000000".
        ForgetRegistration();
        IOTCPushMessageService2.ReadProperties(app);
        assertEquals("TOKEN-NEW", IOTCPushMessageService2._GCMToken);
        assertEquals(udid, IOTCPushMessageService2._UDID);
        assertEquals(PACKAGE, IOTCPushMessageService2._PackageName);
        assertEquals(service.getString(R.string.push_sender_id), IOTCPushMessageService2._SenderID);
        assertEquals("1700000000", IOTCPushMessageService2.GetLastPushTime());
    }

    @Test
    public void camerasAddedSavedAndRemovedOnTheStartScreenAreMappedOnTheServer() throws Exception {
        // A token is registered first so that added cameras can be mapped; start(0) gives the
        // cameras no events.
        Register("TOKEN-MAP");
        support.start(0);
        // Starting the activity sets _ServerURL back to the resource value, so it is pointed at
        // the test server again.
        PointAtServer();
        MainActivity main = support.main.get();

        main.findViewById(R.id.btnAddCamera).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(add).getView();
        ((EditText) form.getChildAt(0)).setText(TestSupport.UID_2);
        ((EditText) form.getChildAt(1)).setText(TestSupport.PASSWORD);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Adding UID_2 maps it on the server with interval 0 and marks it mapped in the manager.
        TestSupport.waitFor(() -> Integer.valueOf(0).equals(server.Interval(udid, TestSupport.UID_2))
                && Boolean.TRUE.equals(push._DeviceMapped.get(TestSupport.UID_2)), 10000);

        DeviceInfo dev = DatabaseManager.Get(TestSupport.UID_2, 0);
        dev.TpnsInterval = 30;
        // Saving a changed TpnsInterval sends the new value, 30, to the server.
        MainActivity.UpdateDevice(dev);
        TestSupport.waitFor(() -> Integer.valueOf(30).equals(server.Interval(udid, TestSupport.UID_2)), 10000);

        ListView list = main.findViewById(R.id.cameraListView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        // The order of rows is not fixed here, so the UID_2 row is found by its text prefix.
        int row = String.valueOf(list.getAdapter().getItem(0)).startsWith(TestSupport.UID_2 + "\n") ? 0 : 1;
        list.performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal through menu entry 2 and its confirmation deletes the mapping, leaving no
        // interval for UID_2.
        TestSupport.waitFor(() -> server.Interval(udid, TestSupport.UID_2) == null, 10000);
    }

    @Test
    public void refusedRegistrationReportsFailAndClearsTheStoredToken() throws Exception {
        // With the server stopped the registration request fails; the flag is set to true first so
        // the wait can see it turn false.
        server.Stop();
        push._IsRegistered = true;
        PointAtServer();
        IOTCPushMessageService2.RegistryGCM(app, "0", "TOKEN-REFUSED", PACKAGE, "");
        TestSupport.waitFor(() -> !push._IsRegistered, 15000);
        // The failed token is cleared in memory and, as the reload shows, in storage too.
        assertEquals("", IOTCPushMessageService2._GCMToken);

        ForgetRegistration();
        IOTCPushMessageService2.ReadProperties(app);
        assertEquals("", IOTCPushMessageService2._GCMToken);
    }

    @Test
    public void syncSendsTheCurrentTokenAndIsAnswered() throws Exception {
        Register("TOKEN-OLD");
        AtomicReference<String> answer = new AtomicReference<>();
        // Registration results are broadcast under the action _ServiceName, with a "result" extra
        // starting with "success".
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer.set(intent.getStringExtra("result"));
            }
        }, new IntentFilter(IOTCPushMessageService2._ServiceName), Context.RECEIVER_NOT_EXPORTED);

        // Changing the in-memory token after registering shows that the sync sends the current
        // token and not the one stored on the server.
        IOTCPushMessageService2._GCMToken = "TOKEN-SYNC";
        new ThreadTPNS(app, udid, 0, ThreadTPNS.reg_SyncRegistryDevice).start();
        TestSupport.waitFor(() -> answer.get() != null && answer.get().startsWith("success"), 10000);
        assertEquals("TOKEN-SYNC", server.Token(udid));
    }
}
