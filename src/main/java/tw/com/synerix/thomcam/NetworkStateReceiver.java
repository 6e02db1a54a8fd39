package tw.com.synerix.thomcam;

/**
 * Holds whether network changes are being followed; cleared while the phone's Wi-Fi is cycled.
 */
public class NetworkStateReceiver {
    public static boolean _IsActive = true;
}
