// Stand-in for the DVR maker's tw.com.marssemi.dvr.DVRVideoListener (used by
// com.torsavio.cloud.WifiAPTunnel). This is a stand-in, not the vendor library.
package tw.com.marssemi.dvr;

public interface DVRVideoListener {
	void dataReceived(byte[] data);

	void statusChanged(int err);
}
