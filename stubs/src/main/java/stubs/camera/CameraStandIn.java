// Stand-in for the network camera: a separate program that serves the framing of stubs.p2p.P2PLib over TCP and answers
// the IO controls of com.torsavio.cloud.P2PCommand from its own state (settings, event list, record playback).
// It is a stand-in, not a real camera. Usage: CameraStandIn port uid[,uid...] password events
package stubs.camera;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PCommand.Packet;
import com.torsavio.cloud.P2PCommand.STimeDay;

import stubs.p2p.P2PLib.Message;

import static stubs.p2p.P2PLib.KIND_AUDIO;
import static stubs.p2p.P2PLib.KIND_IOCTRL;
import static stubs.p2p.P2PLib.KIND_LOGIN;
import static stubs.p2p.P2PLib.KIND_SEARCH;
import static stubs.p2p.P2PLib.KIND_VIDEO;
import static stubs.p2p.P2PLib.Read;
import static stubs.p2p.P2PLib.Write;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class CameraStandIn {
	/** The camera clock runs at UTC+8. */
	public static final long CLOCK_OFFSET_MS = 8 * 3600_000L;
	static final int CHANNELS = 2, RECORD_MS = 4000, FRAME_MS = 200, MAX_ENTRIES = 160;
	/** Made-up device facts of the 817 reply. */
	static final String MODEL = "STANDIN-CAM";
	static final int VERSION = 0x01020304, TX_VERSION = 0x03010A00, TOTAL_MB = 30000, FREE_MB = 12000;
	/** JPEG frames by frame number, made once. */
	static final Map<Integer, byte[]> _Frames = new ConcurrentHashMap<>();

	final ServerSocket _Server;
	final Map<String, Camera> _Cameras = new LinkedHashMap<>();
	final Set<Socket> _Sockets = ConcurrentHashMap.newKeySet();
	final Thread _Acceptor;

	/** One recorded event. */
	static class Event {
		final byte[] Time; // STimeDay on the camera wall clock
		final long Wall, Utc; // Wall: the fields of Time as UTC millis
		final int Channel; // one-based

		Event(long utc, int channel) {
			Utc = utc;
			Wall = utc + CLOCK_OFFSET_MS;
			Time = STimeDay.parseContent(Wall);
			Channel = channel;
		}
	}

	/** The state of one camera; every access holds its lock. */
	public static class Camera {
		public String password;
		public byte quality = 1;
		public String ssid = "StandInAP";
		final List<Event> _Events = new ArrayList<>(); // oldest first
		final List<Session.Playback> _Plays = new ArrayList<>();

		/** events evenly over the 20 hours before now, whole seconds, channels alternating 1, 2. */
		Camera(String password, int events) {
			this.password = password;
			long now = System.currentTimeMillis() / 1000, span = 20 * 3600;
			for (int i = 0; i < events; i++)
				_Events.add(new Event((now - span + i * span / events) * 1000, 1 + i % CHANNELS));
		}

		public synchronized int EventCount() {
			return _Events.size();
		}

		/** The event on that one-based channel recorded at that wall-clock time, or null. */
		synchronized Event Find(int channel, long wall) {
			for (Event e : _Events)
				if (e.Channel == channel && e.Wall == wall)
					return e;
			return null;
		}
	}

	/** Starts serving on port (0 = any free port) for the given cameras. */
	public static CameraStandIn Start(int port, String[] uids, String password, int events) throws IOException {
		return new CameraStandIn(port, uids, password, events);
	}

	CameraStandIn(int port, String[] uids, String password, int events) throws IOException {
		for (String uid : uids)
			_Cameras.put(uid, new Camera(password, events));
		_Server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		_Acceptor = new Thread(this::AcceptLoop, "CameraStandIn accept");
		_Acceptor.setDaemon(true);
		_Acceptor.start();
	}

	public int GetPort() {
		return _Server.getLocalPort();
	}

	public Camera Get(String uid) {
		return _Cameras.get(uid);
	}

	/** Closes the server and every connection; their threads stop their playbacks. */
	public void Stop() {
		Close(_Server);
		try {
			// A blocked accept keeps the port answering until it returns.
			_Acceptor.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket s : _Sockets)
			Close(s);
	}

	void AcceptLoop() {
		while (!_Server.isClosed()) {
			try {
				Socket s = _Server.accept();
				s.setTcpNoDelay(true);
				_Sockets.add(s);
				Thread t = new Thread(() -> Serve(s), "CameraStandIn session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!_Server.isClosed())
					Log("accept failed: " + e);
			}
		}
	}

	/** Answers a SEARCH, or a LOGIN followed by IO controls until the connection ends. */
	void Serve(Socket socket) {
		Session session = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			Message m = Read(in);
			if (m.Kind == KIND_SEARCH) {
				Write(out, KIND_SEARCH, 0, 0, 0, String.join("\n", _Cameras.keySet()).getBytes(StandardCharsets.UTF_8));
			} else if (m.Kind == KIND_LOGIN) {
				String[] login = (new String(m.Data, StandardCharsets.UTF_8) + "\n\n\n").split("\n", -1);
				Camera cam = _Cameras.get(login[0]);
				int result;
				if (cam == null)
					result = -2;
				else
					synchronized (cam) {
						result = "admin".equals(login[1]) && cam.password.equals(login[2]) ? 0 : -3;
					}
				Log("login " + login[0] + " mode " + login[3] + ": " + result);
				Write(out, KIND_LOGIN, 0, result, 0, new byte[0]);
				if (result == 0) {
					session = new Session(socket, out, cam);
					while (true) {
						m = Read(in);
						if (m.Kind == KIND_IOCTRL)
							session.OnIOCtrl(m.Channel, m.Type, m.Data);
					}
				}
			}
		} catch (IOException e) {
		} finally {
			if (session != null)
				session.StopPlay();
			_Sockets.remove(socket);
			Close(socket);
		}
	}

	/** One logged-in connection to a camera. */
	static class Session {
		final Socket _Socket;
		final DataOutputStream _Out;
		final Camera _Cam;
		Playback _Play; // used on the reader thread only

		Session(Socket socket, DataOutputStream out, Camera cam) {
			_Socket = socket;
			_Out = out;
			_Cam = cam;
		}

		void Send(int kind, int ch, int type, long pts, byte[] data) throws IOException {
			synchronized (_Out) {
				Write(_Out, kind, ch, type, pts, data);
			}
		}

		/** Answers one IO control with request + 1 on the request's channel. */
		void OnIOCtrl(int ch, int type, byte[] request) throws IOException {
			byte[] d = Arrays.copyOf(request, Math.max(request.length, 64)), r;
			switch (type) {
			case P2PCommand.IOTYPE_GETSTREAMCTRL_REQ:
				r = Ints(8, Packet.byteArrayToInt_Little(d, 0));
				synchronized (_Cam) {
					r[4] = _Cam.quality;
				}
				break;
			case P2PCommand.IOTYPE_SETSTREAMCTRL_REQ:
				synchronized (_Cam) {
					_Cam.quality = d[4];
				}
				r = Ints(4, 0);
				break;
			case P2PCommand.IOTYPE_DEVINFO_REQ:
				r = Ints(48, 0, 0, 0, 0, 0, 0, 0, 0, VERSION, TX_VERSION, TOTAL_MB, FREE_MB);
				Packet.stringToBytes(MODEL, r, 0, 32);
				break;
			case P2PCommand.IOTYPE_NETINFO_REQ:
				r = Ints(52, ch);
				String ip = _Socket.getLocalAddress().getHostAddress();
				Packet.stringToBytes(ip, r, 4, 16);
				Packet.stringToBytes(ip, r, 20, 16);
				Packet.stringToBytes("255.0.0.0", r, 36, 16);
				break;
			case P2PCommand.IOTYPE_LISTEVENT_REQ:
				r = ListEvents(d);
				break;
			case P2PCommand.IOTYPE_RECORD_PLAYCONTROL_REQ:
				PlayControl(ch, d);
				return;
			case P2PCommand.IOTYPE_DELETE_RECORD_REQ:
				synchronized (_Cam) {
					Event e = _Cam.Find(Packet.byteArrayToInt_Little(d, 0) + 1, Wall(d, 4));
					r = Ints(4, e != null && _Cam._Events.remove(e) ? 0 : -1);
				}
				break;
			case P2PCommand.IOTYPE_SETPASSWORD_REQ:
				synchronized (_Cam) {
					boolean ok = _Cam.password.equals(Text(d, 0, 32));
					if (ok)
						_Cam.password = Text(d, 32, 32);
					r = Ints(4, ok ? 0 : -1);
				}
				break;
			case P2PCommand.IOTYPE_SETWIFI_REQ:
				synchronized (_Cam) {
					_Cam.ssid = Text(d, 0, 32);
				}
				r = Ints(4, 0);
				break;
			default:
				Log("ignored IO control " + type + " (" + request.length + " bytes) on channel " + ch);
				return;
			}
			Send(KIND_IOCTRL, ch, type + 1, 0, r);
		}

		/** 793: the events of the window, newest first; only the played one while another session plays. */
		byte[] ListEvents(byte[] d) {
			int ch = Packet.byteArrayToInt_Little(d, 0);
			long start = Wall(d, 4), end = Wall(d, 12);
			List<Event> found = new ArrayList<>();
			int endflag = 1;
			synchronized (_Cam) {
				for (Playback p : _Cam._Plays)
					if (p.Owner() != this) {
						found.add(p._Event);
						endflag = 2;
						break;
					}
				for (int i = _Cam._Events.size() - 1; i >= 0 && endflag == 1; i--) {
					Event e = _Cam._Events.get(i);
					if ((ch < 0 || e.Channel == ch + 1) && start <= e.Wall && e.Wall <= end)
						found.add(e);
				}
			}
			int count = Math.min(found.size(), MAX_ENTRIES);
			byte[] r = Ints(12 + count * P2PCommand.EVENT_ENTRY_SIZE, ch, found.size());
			r[8] = (byte) endflag;
			r[9] = (byte) count;
			for (int i = 0; i < count; i++) {
				Event e = found.get(i);
				int at = 12 + i * P2PCommand.EVENT_ENTRY_SIZE;
				System.arraycopy(e.Time, 0, r, at, 8);
				r[at + 8] = (byte) e.Channel;
				r[at + 9] = 1; // event type
				r[at + 10] = 0; // status
				Packet.longToByteArray_Little(e.Utc, r, at + 12);
			}
			return r;
		}

		/** 794: START, PAUSE or STOP a record playback; answers 795 [command][result][duration]. */
		void PlayControl(int ch, byte[] d) throws IOException {
			int play = Packet.byteArrayToInt_Little(d, 0), command = Packet.byteArrayToInt_Little(d, 4);
			int result = 0, duration = 0;
			Playback started = null;
			if (command == P2PCommand.PLAYCONTROL_START) {
				Event e = _Cam.Find(play + 1, Wall(d, 12));
				if (e == null)
					result = -1;
				else {
					StopPlay();
					started = _Play = new Playback(e, play);
					synchronized (_Cam) {
						_Cam._Plays.add(started);
					}
					result = play;
					duration = RECORD_MS;
				}
			} else if (command == P2PCommand.PLAYCONTROL_PAUSE)
				result = _Play != null && _Play.TogglePause() ? 0 : -1;
			else if (command == P2PCommand.PLAYCONTROL_STOP)
				StopPlay();
			else
				Log("ignored play command " + command);
			Send(KIND_IOCTRL, ch, P2PCommand.IOTYPE_RECORD_PLAYCONTROL_RESP, 0, Ints(12, command, result, duration));
			if (started != null)
				started.start();
		}

		/** Ends the running playback, if any. */
		void StopPlay() {
			if (_Play != null)
				_Play.End();
			_Play = null;
		}

		/** Sends a frame and a tone chunk every 200 ms of one record, then 795 END. */
		class Playback extends Thread {
			final Event _Event;
			final int _Ch;
			boolean _Paused, _Ended;

			Playback(Event event, int ch) {
				super("CameraStandIn playback");
				setDaemon(true);
				_Event = event;
				_Ch = ch;
			}

			Session Owner() {
				return Session.this;
			}

			/** Toggles pause; false when the playback is over. */
			synchronized boolean TogglePause() {
				if (_Ended)
					return false;
				_Paused = !_Paused;
				notifyAll();
				return true;
			}

			/** Stops sending and leaves the camera's list of playbacks. */
			void End() {
				synchronized (this) {
					_Ended = true;
					notifyAll();
				}
				interrupt();
				synchronized (_Cam) {
					_Cam._Plays.remove(this);
				}
			}

			@Override
			public void run() {
				try {
					for (int pts = 0; pts <= RECORD_MS; pts += FRAME_MS) {
						synchronized (this) {
							while (_Paused && !_Ended)
								wait();
							if (_Ended)
								return;
							Send(KIND_VIDEO, _Ch, 0, pts, Frame(pts / FRAME_MS));
							Send(KIND_AUDIO, _Ch, 0, pts, Tone(pts / FRAME_MS));
						}
						if (pts < RECORD_MS)
							Thread.sleep(FRAME_MS);
					}
					synchronized (this) {
						if (!_Ended)
							Send(KIND_IOCTRL, _Ch, P2PCommand.IOTYPE_RECORD_PLAYCONTROL_RESP, 0,
									Ints(12, P2PCommand.PLAYCONTROL_END, _Ch, RECORD_MS));
					}
				} catch (InterruptedException | IOException e) {
				} finally {
					End();
				}
			}
		}
	}

	/** A JPEG 320x240 showing the frame number, made once per number. */
	static byte[] Frame(int n) {
		return _Frames.computeIfAbsent(n, k -> {
			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(20, 40, 80));
			g.fillRect(0, 0, 320, 240);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
			g.drawString("FRAME " + k, 60, 130);
			g.fillRect(0, 220, Math.min(320, 16 * k), 20);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "jpg", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		});
	}

	/** Chunk n of a 440 Hz tone: 1600 samples of 8 kHz 16-bit mono little-endian PCM. */
	static byte[] Tone(int n) {
		byte[] pcm = new byte[3200];
		for (int i = 0; i < 1600; i++) {
			short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * (n * 1600 + i) / 8000.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	/** size zero bytes with the given little-endian ints from the start. */
	static byte[] Ints(int size, int... values) {
		byte[] r = new byte[size];
		for (int i = 0; i < values.length; i++)
			Packet.intToByteArray_Little(values[i], r, 4 * i);
		return r;
	}

	/** The STimeDay at offset as UTC millis of its fields. */
	static long Wall(byte[] d, int offset) {
		return new STimeDay(Arrays.copyOfRange(d, offset, offset + 8)).getTimeInMillis(true);
	}

	/** The zero-filled UTF-8 text of a field. */
	static String Text(byte[] d, int offset, int size) {
		int n = 0;
		while (n < size && d[offset + n] != 0)
			n++;
		return new String(d, offset, n, StandardCharsets.UTF_8);
	}

	static void Close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	static void Log(String text) {
		System.out.println("CameraStandIn: " + text);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: CameraStandIn port uid[,uid...] password events");
			System.exit(2);
		}
		CameraStandIn c = Start(Integer.parseInt(args[0]), args[1].split(","), args[2], Integer.parseInt(args[3]));
		Log("listening on " + c.GetPort() + " for " + args[1] + " with " + args[3] + " events each");
		c._Acceptor.join();
	}
}
