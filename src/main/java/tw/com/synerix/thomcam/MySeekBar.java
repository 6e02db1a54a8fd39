/*
 * A SeekBar with nothing added; its two-argument constructor is the one layout inflation calls.
 */
package tw.com.synerix.thomcam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The playback position bar.
 */
public class MySeekBar extends SeekBar {
    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
