package tw.com.synerix.thomcam;

import com.torsavio.partial.IOTCPushMessageService2;

/**
 * The push service that the system starts: it hands each new token to the registration.
 */
public class PushMessageService extends IOTCPushMessageService2 {
    public PushMessageService() {
        super("tw.com.synerix.thomcam.PUSH_RESULT", MainActivity.class);
    }

    @Override
    public void onNewToken(String token) {
        _ServerURL = getString(R.string.tpns_server_url);
        RegistryGCM(this, getString(R.string.push_sender_id), token, getPackageName(), "");
    }
}
