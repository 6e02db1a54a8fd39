package tw.com.synerix.thomcam;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.cameraListView));
        AdvancedSettingActivity a = Robolectric.buildActivity(AdvancedSettingActivity.class, new Intent().putExtra("dev_uid", "X")).create().get();
        assertNotNull(a.findViewById(R.id.btnOK));
    }
}
