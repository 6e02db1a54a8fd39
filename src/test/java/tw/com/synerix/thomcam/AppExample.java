package tw.com.synerix.thomcam;

import android.widget.ListView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the running stand-ins (see README): the cameras found
 * on the LAN are stored with the security code in the system property "camera.password", then
 * MainActivity is launched and its camera list printed. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        DatabaseManager.Initial(RuntimeEnvironment.getApplication());
        JSONArray found = P2PTunnel.SearchByLan(3000);
        for (int i = 0; i < found.length(); i++) {
            DeviceInfo dev = new DeviceInfo();
            dev.UID = found.getJSONObject(i).getString("uid");
            dev.Password = System.getProperty("camera.password", "123456");
            DatabaseManager.Save(dev);
        }

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.cameraListView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == found.length()
                && !list.getAdapter().getItem(found.length() - 1).toString().endsWith("Connecting"), 15000);
        TestSupport.waitFor(() -> true, 2000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i).toString().replace('\n', ' '));
        }
        main.pause().stop().destroy();
    }
}
