package tw.com.synerix.thomcam;

import com.torsavio.cloud.P2PCommand;

/**
 * One recorded event of a camera, as listed by EventFragmentOld and played by PlaybackActivity.
 */
public class AlertEvent {
    public String title = "";
    /** One-based channel, as the camera reports it. */
    public int channelDisplay;
    /** Zero-based channel. */
    public int channel;
    public int event;
    public int status;
    /** The camera's wall-clock time of the event. */
    public P2PCommand.STimeDay eventTime;
    public long eventUTCTime;
    public long eventLocalTime;
    /** The phone's time zone offset in ms. */
    public int timeOffset;
    public boolean hadPlayed = false;
}
