package com.torsavio.cloud;

import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.p2p.P2PLib;

/**
 * A session with one camera, reached by its UID through the P2P library: IO controls both ways,
 * and the camera's video and audio handed to the bound callbacks.
 */
public class P2PTunnel extends AbstractObject.ITunnel implements P2PLib.Listener {
	/**
	 * Receives the IO controls that the camera sends.
	 */
	public static abstract class ICommandCallback {
		public abstract void OnData(int _cmd, int _ch, byte[] _payload);
	}

	public static final int MODE_OFFLINE = -1;
	public static final int MODE_P2P = 0;
	public static final int MODE_RELAY = 1;

	private static final ArrayList<P2PTunnel> _Tunnels = new ArrayList<P2PTunnel>();

	private final String _UID;
	private final String _User;
	private String _Pass;
	private final int _MaxChannel;
	private final int _TimeOut;

	private P2PLib.Session _Session = null;
	private volatile boolean _Connecting = false;
	private boolean _ForceRLYMode = false;
	private final HashSet<Integer> _Channels = new HashSet<Integer>();

	private AbstractObject.IVideoDataCallback _VideoCallback = null;
	private AbstractObject.IAudioDataCallback _AudioCallback = null;
	private ICommandCallback _CommandCallback = null;
	private boolean _AllCommand = false;
	/** Reply types that a request is waiting for, with the reply once it arrives. */
	private final HashMap<Integer, byte[][]> _Waiting = new HashMap<Integer, byte[][]>();
	/** Reply types of the commands sent and not yet answered. */
	private final HashSet<Integer> _Pending = new HashSet<Integer>();

	private int _BufferSize = 0;
	private int _VideoBufferTime = 0;
	private boolean _AVInOneStream = false;
	private boolean _VideoForceDecode = false;

	private int _FPSCalcInterval = 1000;
	private long _FrameCount = 0, _FailFrameCount = 0;
	private long _CalcStart = 0, _CalcFrames = 0, _CalcBytes = 0;
	private int _FPS = 0;
	private long _BPS = 0;

	public P2PTunnel(String uid, String user, String pass, int maxChannel, int timeout) {
		_UID = uid;
		_User = user;
		_Pass = pass;
		_MaxChannel = maxChannel;
		_TimeOut = timeout;
		synchronized (_Tunnels) {
			_Tunnels.add(this);
		}
	}

	public static boolean WaitForP2PLibReady(int timeout, int mode) {
		return P2PLib.Initialize();
	}

	public static void StopAllConnection() {
		synchronized (_Tunnels) {
			for (P2PTunnel t : _Tunnels) {
				t.Stop();
			}
		}
	}

	public static void DeInit() {
		P2PLib.DeInitialize();
	}

	/**
	 * The cameras that answer on the LAN, each as {"uid": ...}.
	 */
	public static JSONArray SearchByLan(int timeout) {
		JSONArray result = new JSONArray();

		try {
			for (String uid : P2PLib.SearchLan(timeout)) {
				result.put(new JSONObject().put("uid", uid));
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return result;
	}

	public JSONObject GetInformation() {
		JSONObject info = new JSONObject();

		try {
			info.put("uid", _UID);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return info;
	}

	/**
	 * Connects, in relay mode when forced, and waits for the answer. True when the session is up.
	 */
	@Override
	public synchronized boolean Start() {
		try {
			if (IsAlive()) {
				return true;
			}

			_Connecting = true;
			_Channels.clear();
			_Session = P2PLib.Connect(_UID, _User, _Pass, _ForceRLYMode, _TimeOut, this);
			Tools.Log.Print(2, "P2PTunnel connected : " + _UID + " mode " + _Session.Mode());
		} catch (Exception ex) {
			_Session = null;
			Tools.Log.Print(3, "P2PTunnel connect FAIL : " + _UID + " " + ex.getMessage());
		} finally {
			_Connecting = false;
		}

		return IsAlive();
	}

	@Override
	public boolean Stop() {
		try {
			P2PLib.Session s = _Session;
			_Session = null;
			if (s != null) {
				s.Close();
			}
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}

	/**
	 * Closes the session and clears its channels and statistics.
	 */
	public void Release() {
		Stop();
		synchronized (this) {
			_Channels.clear();
			_FrameCount = _FailFrameCount = _CalcFrames = _CalcBytes = _BPS = _FPS = 0;
		}
	}

	@Override
	public boolean IsAlive() {
		P2PLib.Session s = _Session;
		return s != null && s.IsAlive();
	}

	/**
	 * Channel 0 is the session itself; other channels count once opened.
	 */
	public boolean IsConnected(int ch) {
		synchronized (_Channels) {
			return IsAlive() && (ch == 0 || _Channels.contains(ch));
		}
	}

	public boolean OpenChannel(int ch) {
		synchronized (_Channels) {
			if (!IsAlive() || ch < 0 || ch >= Math.max(_MaxChannel, 1)) {
				return false;
			}
			_Channels.add(ch);
			return true;
		}
	}

	/**
	 * MODE_P2P or MODE_RELAY while connected, else MODE_OFFLINE.
	 */
	public int GetConnectMode() {
		P2PLib.Session s = _Session;
		return (s != null && s.IsAlive()) ? s.Mode() : MODE_OFFLINE;
	}

	public boolean IsConnecting() {
		return _Connecting;
	}

	public void SetForceRLYMode(boolean on) {
		_ForceRLYMode = on;
	}

	public boolean GetForceRLYMode() {
		return _ForceRLYMode;
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback videoCallback) {
		_VideoCallback = videoCallback;
		return true;
	}

	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback audioCallback) {
		_AudioCallback = audioCallback;
		return true;
	}

	@Override
	public Object GetBindingObject() {
		return _Session;
	}

	@Override
	public void CloseTCPService() {
	}

	/**
	 * The callback gets the replies to the commands sent, and with StartAllCommandCallback also
	 * what the camera sends on its own.
	 */
	public void SetGetCommandCallback(ICommandCallback callback) {
		_CommandCallback = callback;
	}

	public void StartAllCommandCallback() {
		_AllCommand = true;
	}

	public void StopAllCommandCallback() {
		_AllCommand = false;
	}

	/**
	 * Sends the IO control and waits up to wait ms for its reply. True when the reply arrived.
	 */
	public boolean SendCommand(int ch, int type, byte[] data, int wait) {
		return Request(ch, type, data, wait) != null;
	}

	/**
	 * Sends the IO control and returns the payload of its reply (type + 1), or null when none
	 * arrived within timeout ms.
	 */
	public byte[] Request(int ch, int type, byte[] data, int timeout) {
		byte[][] slot = new byte[1][];

		try {
			P2PLib.Session s = _Session;
			if (s == null) {
				return null;
			}
			synchronized (_Waiting) {
				_Waiting.put(type + 1, slot);
				_Pending.add(type + 1);
			}
			if (!s.SendIOCtrl(ch, type, data)) {
				return null;
			}
			synchronized (slot) {
				long end = System.currentTimeMillis() + timeout;
				while (slot[0] == null && System.currentTimeMillis() < end) {
					slot.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		} finally {
			synchronized (_Waiting) {
				_Waiting.remove(type + 1, slot);
			}
		}

		return slot[0];
	}

	@Override
	public void OnIOCtrl(int ch, int type, byte[] data) {
		boolean reply;
		synchronized (_Waiting) {
			byte[][] slot = _Waiting.remove(type);
			if (slot != null) {
				synchronized (slot) {
					slot[0] = data;
					slot.notifyAll();
				}
			}
			reply = _Pending.remove(type);
		}

		ICommandCallback cb = _CommandCallback;
		if (cb != null && (reply || _AllCommand)) {
			cb.OnData(type, ch, data);
		}
	}

	@Override
	public void OnVideo(int ch, byte[] data, long pts) {
		synchronized (this) {
			_FrameCount++;
			_CalcFrames++;
			_CalcBytes += data.length;
			long now = System.currentTimeMillis();
			if (_CalcStart == 0) {
				_CalcStart = now;
			} else if (now - _CalcStart >= _FPSCalcInterval) {
				_FPS = (int) (_CalcFrames * 1000 / (now - _CalcStart));
				_BPS = _CalcBytes * 8 * 1000 / (now - _CalcStart);
				_CalcStart = now;
				_CalcFrames = _CalcBytes = 0;
			}
		}

		AbstractObject.IVideoDataCallback cb = _VideoCallback;
		if (cb != null) {
			cb.OnRawData(ch, 0, data, data.length, pts);
		}
	}

	@Override
	public void OnAudio(int ch, byte[] data, long pts) {
		AbstractObject.IAudioDataCallback cb = _AudioCallback;
		if (cb != null) {
			cb.OnRawData(ch, 0, data, data.length, pts);
		}
	}

	@Override
	public void OnClosed() {
		Tools.Log.Print(2, "P2PTunnel closed : " + _UID);
	}

	/**
	 * Counts a frame that arrived but could not be decoded.
	 */
	synchronized void CountFailFrame() {
		_FailFrameCount++;
	}

	public synchronized long GetFrameCount() {
		return _FrameCount;
	}

	public synchronized long GetFailFrameCount() {
		return _FailFrameCount;
	}

	/**
	 * Frames per second over the last SetFPSCalcInterval.
	 */
	public synchronized int GetFPS() {
		return _FPS;
	}

	/**
	 * Bits per second over the last SetFPSCalcInterval.
	 */
	public synchronized long GetBPS() {
		return _BPS;
	}

	public synchronized void SetFPSCalcInterval(int ms) {
		_FPSCalcInterval = ms;
		_CalcStart = 0;
		_CalcFrames = _CalcBytes = 0;
	}

	public void SetBufferSize(int size) {
		_BufferSize = size;
	}

	public void SetVideoBufferTime(int ms) {
		_VideoBufferTime = ms;
	}

	public void SetAVInOneStream(boolean on) {
		_AVInOneStream = on;
	}

	public void SetVideoForceDecode(boolean on) {
		_VideoForceDecode = on;
	}

	/**
	 * The camera's events in [start, end] ms, given as the camera's wall clock, newest first, as
	 * JSON: channel (one-based), event, status, time_buffer (Base64 STimeDay), utctime and
	 * localtime (ms), endflag. Null when the camera did not answer within timeout ms.
	 */
	public JSONArray GetEventList(int ch, long start, long end, int event, int status, int type, int timeout) {
		try {
			byte[] req = new byte[24];
			P2PCommand.Packet.intToByteArray_Little(ch, req, 0);
			System.arraycopy(P2PCommand.STimeDay.parseContent(start), 0, req, 4, 8);
			System.arraycopy(P2PCommand.STimeDay.parseContent(end), 0, req, 12, 8);
			req[20] = (byte) event;
			req[21] = (byte) status;

			byte[] resp = Request(ch, P2PCommand.IOTYPE_LISTEVENT_REQ, req, timeout);
			if (resp == null) {
				return null;
			}

			// [ch int][total int][endflag][count][2 pad], then the entries
			int endflag = resp[8];
			int count = resp[9] & 0xFF;
			JSONArray result = new JSONArray();
			for (int i = 0; i < count; i++) {
				int off = 12 + i * P2PCommand.EVENT_ENTRY_SIZE;
				byte[] time = new byte[8];
				System.arraycopy(resp, off, time, 0, 8);
				JSONObject e = new JSONObject();
				e.put("channel", resp[off + 8]);
				e.put("event", resp[off + 9]);
				e.put("status", resp[off + 10]);
				e.put("time_buffer", Base64.encodeToString(time, Base64.NO_WRAP));
				e.put("utctime", P2PCommand.Packet.byteArrayToLong_Little(resp, off + 12));
				e.put("localtime", new P2PCommand.STimeDay(time).getTimeInMillis(true));
				e.put("endflag", endflag);
				result.put(e);
			}
			return result;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	/**
	 * Deletes the recording of channel ch at time. True when the camera removed it.
	 */
	public boolean DeletePlayback(int ch, P2PCommand.STimeDay time, int type, int timeout) {
		byte[] req = new byte[12];
		P2PCommand.Packet.intToByteArray_Little(ch, req, 0);
		System.arraycopy(time.mBuf, 0, req, 4, 8);
		byte[] resp = Request(ch, P2PCommand.IOTYPE_DELETE_RECORD_REQ, req, timeout);
		return resp != null && P2PCommand.Packet.byteArrayToInt_Little(resp, 0) == 0;
	}

	/**
	 * The camera's model, version, device_ipaddr, gateway_ipaddr and netmask, or null when it
	 * did not answer.
	 */
	public JSONObject GetDeviceInfo(int ch, int timeout) {
		try {
			byte[] dev = Request(ch, P2PCommand.IOTYPE_DEVINFO_REQ, new byte[64], timeout);
			byte[] net = Request(ch, P2PCommand.IOTYPE_NETINFO_REQ, new byte[64], timeout);
			if (dev == null || net == null) {
				return null;
			}

			JSONObject info = new JSONObject();
			info.put("model", Tools.ExtTrim(java.util.Arrays.copyOfRange(dev, 0, 32)));
			info.put("version", P2PCommand.Packet.byteArrayToInt_Little(dev, 32));
			info.put("device_ipaddr", Tools.ExtTrim(java.util.Arrays.copyOfRange(net, 4, 20)));
			info.put("gateway_ipaddr", Tools.ExtTrim(java.util.Arrays.copyOfRange(net, 20, 36)));
			info.put("netmask", Tools.ExtTrim(java.util.Arrays.copyOfRange(net, 36, 52)));
			return info;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	/**
	 * Gives the camera a new Wi-Fi network. True when it accepted.
	 */
	public boolean SetWifi(String ssid, String password, int mode, int enctype, int timeout) {
		byte[] req = new byte[68];
		P2PCommand.Packet.stringToBytes(ssid, req, 0, 32);
		P2PCommand.Packet.stringToBytes(password, req, 32, 32);
		req[64] = (byte) mode;
		req[65] = (byte) enctype;
		byte[] resp = Request(0, P2PCommand.IOTYPE_SETWIFI_REQ, req, timeout);
		return resp != null && P2PCommand.Packet.byteArrayToInt_Little(resp, 0) == 0;
	}

	/**
	 * Changes the camera's security code; later connections use the new one. True when the camera
	 * accepted.
	 */
	public boolean SetPassword(String oldPass, String newPass, int timeout) {
		byte[] req = new byte[64];
		P2PCommand.Packet.stringToBytes(oldPass, req, 0, 32);
		P2PCommand.Packet.stringToBytes(newPass, req, 32, 32);
		byte[] resp = Request(0, P2PCommand.IOTYPE_SETPASSWORD_REQ, req, timeout);
		if (resp != null && P2PCommand.Packet.byteArrayToInt_Little(resp, 0) == 0) {
			_Pass = newPass;
			return true;
		}
		return false;
	}
}
