package tw.com.synerix.thomcam;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;

/**
 * Chooses the time window and the channel that the event list shows next.
 */
public class SearchEventActivity extends AppCompatActivity {
    /** The window in ms; the event list sets the last day when it is created. */
    public static long _StartTime = 0, _EndTime = 0;
    /** Zero-based channel, or -1 for every channel. */
    public static int _Channel = -1;

    /** Hours before now that each entry of R.array.search_window starts at. */
    private static final int[] WINDOW_HOURS = {1, 6, 12, 24};

    private Spinner spinWindow, spinChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.search_event);

            spinWindow = findViewById(R.id.spinSearchWindow);
            spinWindow.setAdapter(ArrayAdapter.createFromResource(this, R.array.search_window, R.layout.spinner_item));
            spinWindow.setSelection(WINDOW_HOURS.length - 1);
            spinChannel = findViewById(R.id.spinSearchChannel);
            spinChannel.setAdapter(ArrayAdapter.createFromResource(this, R.array.search_channel, R.layout.spinner_item));
            spinChannel.setSelection(_Channel + 1);

            findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _EndTime = System.currentTimeMillis();
                    _StartTime = _EndTime - WINDOW_HOURS[spinWindow.getSelectedItemPosition()] * 3600 * 1000L;
                    // Entry 0 is every channel, entry n is channel n - 1.
                    _Channel = spinChannel.getSelectedItemPosition() - 1;
                    finish();
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }
}
