/*
 * Robolectric tests that drive the start screen against a local camera server, which TestSupport
 * starts with two known UIDs and one password, and where it stores the first UID and launches
 * MainActivity. Rows of the camera list read as the UID, a newline and a status such as "Online
 * (P2P)" or "Offline", so the tests poll the row text with waitFor until a connection attempt
 * settles. Each test calls support.start first, and tearDown stops the activity and the server, so
 * nothing stays running into the next test.
 */
package tw.com.synerix.thomcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.IOTCPushMessageService2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and server
     * through this field.
     */
    private final TestSupport support = new TestSupport();

    @After
    public void tearDown() {
        support.stop();
    }

    private ListView cameraList() {
        return support.main.get().findViewById(R.id.cameraListView);
    }

    /**
     * The count is checked first so getItem is not asked for a row that does not exist yet while
     * the list is still being filled; waitFor polls this repeatedly.
     */
    private boolean rowIs(int position, String text) {
        return cameraList().getAdapter().getCount() > position && cameraList().getAdapter().getItem(position).equals(text);
    }

    /** Clicks the camera's row, then the menu entry. */
    private void chooseFromMenu(int row, int entry) {
        // A null view is passed with the row used as both position and id; the click opens the
        // row's menu dialog, which then becomes the latest alert dialog.
        cameraList().performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    @Test
    public void startListsStoredCameraAsConnectedAndPointsPushAtItsSetting() throws Exception {
        // The server gives each camera 10 events; start returns once the stored UID's client is
        // alive.
        support.start(10);
        TestSupport.waitFor(() -> rowIs(0, TestSupport.UID + "\nOnline (P2P)"), 5000);
        // Once started, the push server URL equals the app's tpns_server_url string.
        assertEquals(support.main.get().getString(R.string.tpns_server_url), IOTCPushMessageService2._ServerURL);
    }

    @Test
    public void addsCameraPickedFromLanSearchAndConnectsIt() throws Exception {
        support.start(10);
        support.main.get().findViewById(R.id.btnAddCamera).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(add).getView();
        // The neutral button runs a LAN search; its result opens a new dialog, which the wait
        // detects as a change of the latest dialog.
        add.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != add, 5000);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        // The server answers a search with both of its UIDs, so the result list has 2 entries and
        // entry 1 is UID_2.
        assertEquals(2, found.getListView().getAdapter().getCount());
        shadowOf(found).clickOnItem(1);
        // Picking a search result fills the form's first field with that UID; the second field
        // takes the password.
        assertEquals(TestSupport.UID_2, ((EditText) form.getChildAt(0)).getText().toString());
        ((EditText) form.getChildAt(1)).setText(TestSupport.PASSWORD);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The new camera lands below the stored one, at row 1.
        TestSupport.waitFor(() -> rowIs(1, TestSupport.UID_2 + "\nOnline (P2P)"), 10000);
        assertEquals(TestSupport.PASSWORD, DatabaseManager.Get(TestSupport.UID_2, 0).Password);
    }

    @Test
    public void cameraWithWrongPasswordShowsOffline() throws Exception {
        support.start(10);
        DeviceInfo dev = new DeviceInfo();
        dev.UID = TestSupport.UID_2;
        dev.Password = "wrong";
        DatabaseManager.Save(dev);
        // The server refuses the login because the password does not match, so the row settles on
        // Offline and the client is not alive.
        CameraSet.CreateCamera(support.main.get(), dev.UID, 0, dev.User, dev.Password);
        TestSupport.waitFor(() -> rowIs(1, TestSupport.UID_2 + "\nOffline"), 10000);
        assertFalse(CameraSet.GetMetaClient(TestSupport.UID_2).IsAlive());
    }

    @Test
    public void menuOpensEventsAndSettingsWithTheCamerasExtras() throws Exception {
        support.start(10);
        TestSupport.waitFor(() -> rowIs(0, TestSupport.UID + "\nOnline (P2P)"), 5000);
        // Menu entry 0 starts EventListActivity; the -1 default makes the channel check fail when
        // the extra is missing.
        chooseFromMenu(0, 0);
        Intent events = shadowOf(support.main.get()).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(TestSupport.UID, events.getStringExtra("dev_uid"));
        assertEquals(0, events.getIntExtra("camera_channel", -1));
        // Menu entry 1 starts AdvancedSettingActivity with the same UID extra.
        chooseFromMenu(0, 1);
        Intent settings = shadowOf(support.main.get()).getNextStartedActivity();
        assertEquals(AdvancedSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(TestSupport.UID, settings.getStringExtra("dev_uid"));
    }

    @Test
    public void removingCameraAfterConfirmDropsClientAndRecord() throws Exception {
        support.start(10);
        TestSupport.waitFor(() -> rowIs(0, TestSupport.UID + "\nOnline (P2P)"), 5000);
        // Menu entry 2 asks for confirmation, and the positive button of that second dialog
        // performs the removal.
        chooseFromMenu(0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // An empty list shows the row is gone; then both the client and the stored record must be
        // gone too.
        TestSupport.waitFor(() -> cameraList().getAdapter().getCount() == 0, 5000);
        assertNull(CameraSet.GetMetaClient(TestSupport.UID));
        assertNull(DatabaseManager.Get(TestSupport.UID, 0));
    }
}
