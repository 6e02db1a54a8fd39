// Stand-in for the P2P network library: a plain TCP client for the camera stand-in (stubs.camera.CameraStandIn).
// Every message is framed as int kind, int channel, int type, long pts, int length, byte[length] payload (big-endian);
// kinds 1 SEARCH, 2 LOGIN, 3 IOCTRL, 4 VIDEO, 5 AUDIO. It is a stand-in, not the real library.
package stubs.p2p;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PLib {
	/** Message kinds of the framing. */
	public static final int KIND_SEARCH = 1, KIND_LOGIN = 2, KIND_IOCTRL = 3, KIND_VIDEO = 4, KIND_AUDIO = 5;
	/** Largest payload accepted from the camera. */
	static final int MAX_PAYLOAD = 4 << 20;

	/** Every session still open, for DeInitialize. */
	static final Set<Session> _Sessions = ConcurrentHashMap.newKeySet();

	/** Receives what a session gets from the camera, on the session's reader thread. */
	public interface Listener {
		void OnIOCtrl(int ch, int type, byte[] data);

		void OnVideo(int ch, byte[] data, long pts);

		void OnAudio(int ch, byte[] data, long pts);

		void OnClosed();
	}

	/** The camera's host:port, from the System property p2p.server. */
	public static String Address() {
		return System.getProperty("p2p.server", "localhost:18600");
	}

	/** Nothing to set up: each session is its own socket. */
	public static boolean Initialize() {
		return true;
	}

	/** Closes every open session. */
	public static void DeInitialize() {
		for (Session s : _Sessions)
			s.Close();
	}

	/** The UIDs the camera answers, or none when it does not answer. */
	public static String[] SearchLan(int timeoutMs) {
		try (Socket socket = Open(timeoutMs)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			Write(out, KIND_SEARCH, 0, 0, 0, new byte[0]);
			Message m = Read(new DataInputStream(socket.getInputStream()));
			String text = new String(m.Data, StandardCharsets.UTF_8).trim();
			return m.Kind != KIND_SEARCH || text.isEmpty() ? new String[0] : text.split("\n");
		} catch (IOException e) {
			return new String[0];
		}
	}

	/** Connects and logs in; on acceptance a reader thread hands every message to listener. */
	public static Session Connect(String uid, String user, String password, boolean relay, int timeoutMs, Listener listener)
			throws IOException {
		Socket socket = Open(timeoutMs);
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String login = uid + "\n" + user + "\n" + password + "\n" + (relay ? "1" : "0");
			Write(out, KIND_LOGIN, 0, 0, 0, login.getBytes(StandardCharsets.UTF_8));
			Message m = Read(in);
			if (m.Kind != KIND_LOGIN || m.Type != 0)
				throw new IOException(m.Type == -2 ? "login refused: unknown UID " + uid
						: m.Type == -3 ? "login refused: wrong user or password" : "login refused (" + m.Type + ")");
			socket.setSoTimeout(0);
			Session s = new Session(socket, in, out, relay ? 1 : 0, listener);
			_Sessions.add(s);
			s._Reader.start();
			return s;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	/** One logged-in connection to the camera. */
	public static class Session {
		final Socket _Socket;
		final DataInputStream _In;
		final DataOutputStream _Out;
		final int _Mode;
		final Listener _Listener;
		final Thread _Reader;
		volatile boolean _Closed;

		Session(Socket socket, DataInputStream in, DataOutputStream out, int mode, Listener listener) {
			_Socket = socket;
			_In = in;
			_Out = out;
			_Mode = mode;
			_Listener = listener;
			_Reader = new Thread(this::ReadLoop, "P2PLib reader");
			_Reader.setDaemon(true);
		}

		public boolean IsAlive() {
			return !_Closed;
		}

		/** 0 P2P, 1 relay: what the login asked for. */
		public int Mode() {
			return _Mode;
		}

		/** Sends one IO control; false when closed or the write fails. */
		public boolean SendIOCtrl(int ch, int type, byte[] data) {
			if (_Closed)
				return false;
			try {
				synchronized (_Out) {
					Write(_Out, KIND_IOCTRL, ch, type, 0, data == null ? new byte[0] : data);
				}
				return true;
			} catch (IOException e) {
				Close();
				return false;
			}
		}

		/** Closes the socket; the reader thread then reports OnClosed. */
		public void Close() {
			_Closed = true;
			_Sessions.remove(this);
			try {
				_Socket.close();
			} catch (IOException e) {
			}
		}

		/** Hands each received message to the listener until the connection ends, then OnClosed once. */
		void ReadLoop() {
			try {
				while (!_Closed) {
					Message m = Read(_In);
					if (m.Kind == KIND_IOCTRL)
						_Listener.OnIOCtrl(m.Channel, m.Type, m.Data);
					else if (m.Kind == KIND_VIDEO)
						_Listener.OnVideo(m.Channel, m.Data, m.Pts);
					else if (m.Kind == KIND_AUDIO)
						_Listener.OnAudio(m.Channel, m.Data, m.Pts);
				}
			} catch (IOException e) {
			} finally {
				Close();
				_Listener.OnClosed();
			}
		}
	}

	/** One framed message; the camera stand-in uses the same framing. */
	public static class Message {
		public int Kind, Channel, Type;
		public long Pts;
		public byte[] Data;
	}

	/** A socket to Address(), connected within timeoutMs, reads timing out after it. */
	static Socket Open(int timeoutMs) throws IOException {
		String address = Address();
		int colon = address.lastIndexOf(':');
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))),
					Math.max(timeoutMs, 0));
			socket.setSoTimeout(Math.max(timeoutMs, 0));
			socket.setTcpNoDelay(true);
			return socket;
		} catch (IOException | RuntimeException e) {
			socket.close();
			throw e instanceof IOException ? (IOException) e : new IOException("bad p2p.server " + address, e);
		}
	}

	public static void Write(DataOutputStream out, int kind, int ch, int type, long pts, byte[] data) throws IOException {
		out.writeInt(kind);
		out.writeInt(ch);
		out.writeInt(type);
		out.writeLong(pts);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	public static Message Read(DataInputStream in) throws IOException {
		Message m = new Message();
		m.Kind = in.readInt();
		m.Channel = in.readInt();
		m.Type = in.readInt();
		m.Pts = in.readLong();
		int length = in.readInt();
		if (length < 0 || length > MAX_PAYLOAD)
			throw new EOFException("bad payload length " + length);
		m.Data = new byte[length];
		in.readFully(m.Data);
		return m;
	}
}
