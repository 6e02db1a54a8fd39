/*
 * Exercises the camera's advanced settings page the way a user reaches it: the single camera row
 * on MainActivity is tapped, then the second entry of its menu dialog, and the intent that fires
 * builds AdvancedSettingActivity. Each test waits for the page to fill in from the camera's reply.
 * It then works the spinners, buttons or dialogs, or changes the camera object in support.camera,
 * and checks the page, the toasts, the stored DeviceInfo and the camera's own fields. Statics that
 * a test can change are put back in tearDown, because they outlive the test instance.
 */
package tw.com.synerix.thomcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    /**
     * The camera id used for every lookup here, taken from TestSupport so it matches what start
     * registers.
     */
    private static final String UID = TestSupport.UID;
    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own support.main
     * and support.camera.
     */
    private final TestSupport support = new TestSupport();

    @Before
    public void setUp() throws Exception {
        // The events tests pass the count of events they then expect listed; these settings tests
        // pass 0 because they need none.
        support.start(0);
    }

    @After
    public void tearDown() {
        // Reset first so a test that turned debugger mode on cannot make the relay panel show in
        // the next test.
        DatabaseManager._SystemInfo._IsDebuggerMode = false;
        NetworkStateReceiver._IsActive = true;
        support.stop();
    }

    /** Camera row, then "Advanced Settings" in its menu, as a user opens the page. */
    private ActivityController<AdvancedSettingActivity> openSettings() throws Exception {
        ListView list = support.main.get().findViewById(R.id.cameraListView);
        // The camera list fills asynchronously, so a click made before its one row exists would
        // land on an empty list.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        list.performItemClick(null, 0, 0);
        // Index 1 is the settings entry; the events tests pick index 0 from the same menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The page is built from the intent MainActivity actually fired, so it gets the same
        // extras a real launch would.
        Intent intent = shadowOf(support.main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(AdvancedSettingActivity.class, intent).setup();
    }

    private ActivityController<AdvancedSettingActivity> openShownSettings() throws Exception {
        ActivityController<AdvancedSettingActivity> controller = openSettings();
        AdvancedSettingActivity page = controller.get();
        // The page counts as shown only when both text fields hold the camera's values; tests that
        // then read or set spinners rely on this.
        TestSupport.waitFor(() -> text(page, R.id.txtDeviceModel).equals("STANDIN-CAM")
                && text(page, R.id.txtNetMask).equals("255.0.0.0"), 5000);
        // A reply still on its way would build the panels again and undo a test's selections.
        Thread.sleep(50);
        // Under Robolectric the main looper runs only when idled, so this runs any rebuild a late
        // reply posted before the test makes its selections.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(AdvancedSettingActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(AdvancedSettingActivity page, int id) {
        return page.findViewById(id);
    }

    /** Fills the two fields of the latest dialog and presses its OK. */
    private static void fillDialog(String first, String second) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken as a ViewGroup whose first two children are EditTexts,
        // filled in the order callers pass: old and new security code, or network name and
        // password.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText(first);
        ((EditText) form.getChildAt(1)).setText(second);
        // Clicking the positive button runs the dialog's OK listener directly, with no touch
        // events involved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Closes the start screen and launches it again; it connects with what is stored. */
    private void restartApp() throws Exception {
        // The old start screen is fully destroyed, so the new one is a fresh instance that must
        // connect again from the stored devices.
        support.main.pause().stop().destroy();
        support.main = Robolectric.buildActivity(MainActivity.class).setup();
        // Up to 10 s for a live client for UID, so the steps that follow reach a connected camera.
        TestSupport.waitFor(() -> CameraSet.GetMetaClient(UID) != null && CameraSet.GetMetaClient(UID).IsAlive(), 10000);
    }

    @Test
    public void showsCameraQualityStoredIntervalAndDeviceInfo() throws Exception {
        // The video quality spinner shows quality minus one: quality 2 here is expected at
        // position 1, and quality 1 later at position 0.
        support.camera.Get(UID).quality = 2;
        DeviceInfo dev = DatabaseManager.Get(UID, 0);
        // The stored interval maps to the spinner position with no offset: 2 is expected at
        // position 2.
        dev.TpnsInterval = 2;
        DatabaseManager.Save(dev);

        ActivityController<AdvancedSettingActivity> controller = openShownSettings();
        AdvancedSettingActivity page = controller.get();

        assertEquals(1, spinner(page, R.id.spinVideoQuality).getSelectedItemPosition());
        assertEquals(2, spinner(page, R.id.spinTPNSInterval).getSelectedItemPosition());
        assertEquals("127.0.0.1", text(page, R.id.txtIpAddress));
        assertEquals("127.0.0.1", text(page, R.id.txtGatewayAddress));
        // With debugger mode off, the relay panel must stay hidden.
        assertEquals(View.GONE, page.findViewById(R.id.panelForceRLYModeSetting).getVisibility());

        // Back on the page after it was stopped, it asks the camera again.
        support.camera.Get(UID).quality = 1;
        // The restart cycle makes the page query the camera again, so the changed quality 1 must
        // show up as position 0.
        controller.pause().stop().restart().resume();
        TestSupport.waitFor(() -> spinner(page, R.id.spinVideoQuality).getSelectedItemPosition() == 0, 5000);
        assertFalse(page.isFinishing());
    }

    @Test
    public void closesWithToastOnlyWhenNoReplyCameWithin10Seconds() throws Exception {
        // This first page has already had its reply, so stopping the camera afterwards must not
        // close it.
        AdvancedSettingActivity answered = openShownSettings().get();
        support.camera.Stop();
        AdvancedSettingActivity unanswered = openSettings().get();

        // The 12 s limit leaves room beyond the page's 10-second wait for a reply.
        TestSupport.waitFor(unanswered::isFinishing, 12000);
        assertEquals("The camera did not answer", ShadowToast.getTextOfLatestToast());
        assertFalse(answered.isFinishing());
    }

    @Test
    public void okSendsChangedQualityAndStoresIntervalAcrossRestart() throws Exception {
        ActivityController<AdvancedSettingActivity> controller = openShownSettings();
        AdvancedSettingActivity page = controller.get();
        // Position 1 means quality 2, and position 3 means interval 3.
        spinner(page, R.id.spinVideoQuality).setSelection(1);
        spinner(page, R.id.spinTPNSInterval).setSelection(3);
        page.findViewById(R.id.btnOK).performClick();
        // OK closes the page at once; the change is sent and confirmed afterwards, as the toast
        // wait shows.
        assertTrue(page.isFinishing());
        controller.pause().stop();

        TestSupport.waitFor(() -> "Camera settings saved".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(2, support.camera.Get(UID).quality);

        // The interval must survive a restart of the app, which proves it was stored rather than
        // only held by the page.
        restartApp();
        AdvancedSettingActivity again = openShownSettings().get();
        assertEquals(1, spinner(again, R.id.spinVideoQuality).getSelectedItemPosition());
        assertEquals(3, spinner(again, R.id.spinTPNSInterval).getSelectedItemPosition());
    }

    @Test
    public void cancelAndBackDiscardChanges() throws Exception {
        AdvancedSettingActivity page = openShownSettings().get();
        spinner(page, R.id.spinVideoQuality).setSelection(1);
        spinner(page, R.id.spinTPNSInterval).setSelection(3);
        page.findViewById(R.id.btnCancel).performClick();
        assertTrue(page.isFinishing());

        page = openShownSettings().get();
        // Both spinners are back at 0 because the camera's quality is still 1 and no interval was
        // stored.
        assertEquals(0, spinner(page, R.id.spinVideoQuality).getSelectedItemPosition());
        assertEquals(0, spinner(page, R.id.spinTPNSInterval).getSelectedItemPosition());
        spinner(page, R.id.spinVideoQuality).setSelection(1);
        spinner(page, R.id.spinTPNSInterval).setSelection(3);
        // Only the key-down event is dispatched; the page must finish on that alone.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        page = openShownSettings().get();
        assertEquals(0, spinner(page, R.id.spinVideoQuality).getSelectedItemPosition());
        // Neither Cancel nor Back may write the interval or send the quality.
        assertEquals(0, DatabaseManager.Get(UID, 0).TpnsInterval);
        assertEquals(1, support.camera.Get(UID).quality);
    }

    @Test
    public void debuggerModeForcedRelayReconnectsInRelayMode() throws Exception {
        // Debugger mode is set before the page opens; with it on, the relay panel must be visible.
        DatabaseManager._SystemInfo._IsDebuggerMode = true;
        ActivityController<AdvancedSettingActivity> controller = openShownSettings();
        AdvancedSettingActivity page = controller.get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.panelForceRLYModeSetting).getVisibility());
        Spinner relay = spinner(page, R.id.spinForceRLYMode);
        // Position 1 is selected at first; choosing position 0 and pressing OK is what this test
        // expects to end in a relay connection.
        assertEquals(1, relay.getSelectedItemPosition());

        relay.setSelection(0);
        page.findViewById(R.id.btnOK).performClick();
        controller.pause().stop();

        ListView list = support.main.get().findViewById(R.id.cameraListView);
        // Each camera row reads as the UID, a newline, then the connection status.
        TestSupport.waitFor(() -> list.getAdapter().getItem(0).equals(UID + "\nOnline (relay)"), 5000);
    }

    @Test
    public void securityCodeChangesOnlyWithTheRightOldCode() throws Exception {
        AdvancedSettingActivity page = openShownSettings().get();
        page.findViewById(R.id.btnModifySecurityCode).performClick();
        // With a wrong old code the camera keeps its password; the failure toast may take up to 8
        // s.
        fillDialog("wrong", "654321");
        TestSupport.waitFor(() -> "The security code was not changed".equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertEquals(TestSupport.PASSWORD, support.camera.Get(UID).password);

        page.findViewById(R.id.btnModifySecurityCode).performClick();
        fillDialog(TestSupport.PASSWORD, "654321");
        TestSupport.waitFor(() -> "Security code changed".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("654321", support.camera.Get(UID).password);

        // The restart waits for a live client built from what is stored, while the camera now
        // expects the new code.
        restartApp();
    }

    @Test
    public void wifiDialogGivesCameraNewNetworkAndShowsStatus() throws Exception {
        AdvancedSettingActivity page = openShownSettings().get();
        page.findViewById(R.id.btnManageWiFiNetworks).performClick();
        // The dialog takes the network name first and its password second.
        fillDialog("HomeNet", "secret123");

        // The status must reach "Online (P2P)" once the camera is back on the new network, within
        // 10 s.
        TestSupport.waitFor(() -> text(page, R.id.txtWiFiStatus).equals("Online (P2P)"), 10000);
        assertEquals("HomeNet", support.camera.Get(UID).ssid);
        assertEquals("HomeNet", text(page, R.id.txtWiFiSSID));
    }
}
