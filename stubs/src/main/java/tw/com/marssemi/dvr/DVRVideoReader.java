// Stand-in for the DVR maker's tw.com.marssemi.dvr.DVRVideoReader (used by
// com.torsavio.cloud.WifiAPTunnel): reads raw bytes from url:port over TCP.
// This is a stand-in, not the vendor library.
package tw.com.marssemi.dvr;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class DVRVideoReader {
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;

	private final String url;
	private final int port;
	private volatile DVRVideoListener listener;
	private volatile Socket socket;
	private volatile boolean stopped;
	private Thread thread;

	public DVRVideoReader(String url, int port) {
		this.url = url;
		this.port = port;
	}

	public void setDVRVideoListener(DVRVideoListener listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		if (thread != null) return;
		thread = new Thread(this::run, "DVRVideoReader");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		Thread t;
		synchronized (this) {
			stopped = true;
			t = thread;
		}
		close();
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void run() {
		try {
			Socket s = new Socket();
			socket = s;
			if (stopped) return;
			s.connect(new InetSocketAddress(url, port), 5000);
			status(STATUS_CONNECTED);
			InputStream in = s.getInputStream();
			byte[] buf = new byte[64 * 1024];
			int n;
			while (!stopped && (n = in.read(buf)) >= 0) {
				DVRVideoListener l = listener;
				if (n > 0 && l != null) l.dataReceived(Arrays.copyOf(buf, n));
			}
		} catch (IOException ex) {
			// connection refused, failed or closed by stop()
		} finally {
			close();
			status(STATUS_DISCONNECTED);
		}
	}

	private void status(int status) {
		DVRVideoListener l = listener;
		if (l != null) l.statusChanged(status);
	}

	private void close() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ex) {
				// ignored
			}
		}
	}
}
