package tw.com.synerix.thomcam;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final TestSupport support = new TestSupport();

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void listsStoredCameraAsConnected() throws Exception {
        support.start(10);
        ListView list = support.main.get().findViewById(R.id.cameraListView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1
                && list.getAdapter().getItem(0).equals(TestSupport.UID + "\nOnline (P2P)"), 5000);
    }
}
