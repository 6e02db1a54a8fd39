/*
 * Keeps one process-wide, static list of P2P camera clients, one per uid. Initial records the
 * channel count and readies the P2P library, so it should run before CreateCamera, which reads
 * that count when it builds a client. CreateCamera reuses or creates the client for a uid and
 * starts it on a background thread. Lookups return a client or its P2PTunnel by index or uid, and
 * Clear, Remove and Finish close clients. Some paths lock the list and others read it without the
 * lock.
 */
package com.torsavio.partial;

import android.app.Activity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraSet {
	public final static int _DefaultMaxChannelCount = 4;
	private final static int _DefaultConnectTimeOut = 10000;

	private static final CameraSet _Instance = new CameraSet();
	/**
	 * Stays 1 until Initial runs; changing it later affects only clients created afterwards.
	 */
	private static int _MaxChannelCount = 1;

	private static ArrayList<MetaClient.Client> _Clients = new ArrayList<MetaClient.Client>();

	private CameraSet() {
	};

	public static void Initial() {
		try {
			// Defaults are mode 0, one video channel and a 2000 ms wait for the library.
			int mode = 0;
			int maxVideoChannel = 1;
			int timeout = 2000;

			Initial(mode, maxVideoChannel, timeout);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	public static void Initial(int p2pMode, int maxChannel, int timeout) {
		try {
			_MaxChannelCount = maxChannel;

			// Any open connections are stopped after the library is ready, so each Initial starts
			// from none.
			P2PTunnel.WaitForP2PLibReady(timeout, p2pMode);
			P2PTunnel.StopAllConnection();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	public static void DeInitial() {
		try {
			P2PTunnel.StopAllConnection();
			P2PTunnel.DeInit();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	public static void Finish() {
		try {
			// Java monitors are reentrant, so Clear can take the same lock again inside this
			// block.
			synchronized (_Clients) {
				try {
					Clear();
					DeInitial();
				} catch (Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	public static void Clear() {
		try {
			synchronized (_Clients) {
				try {
					// If one Close throws, the remaining clients are not closed and the list is
					// not cleared.
					for (int i = 0; i < _Clients.size(); i++) {
						_Clients.get(i).Close();
					}

					_Clients.clear();
				} catch (Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	public static void Remove(final String uid, final int ch) {
		try {
			// ch is not used; the whole client for the uid is removed and closed.
			int i = GetMetaClientIndex(uid);
			if (i >= 0) {
				MetaClient.Client _c = _Clients.remove(i);
				_c.Close();
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	public static int GetClientSize() {
		int _result = 0;

		try {
			_result = _Clients.size();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}

	public static JSONArray SearchByLan(int timeout) {
		try {
			return P2PTunnel.SearchByLan(timeout);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	private static int GetMetaClientIndex(String uid) {
		int _result = -1;

		try {
			if (uid.length() < 0) {
				return _result;
			}

			synchronized (_Clients) {
				for (int p = 0; p < _Clients.size(); p++) {
					MetaClient.Client _c = _Clients.get(p);
					if (_c == null) {
						continue;
					}

					// A tunnel that is not a P2PTunnel throws here; the exception is caught and -1
					// is returned, since any match would already have ended the loop.
					P2PTunnel _t = (P2PTunnel) _c.GetTunnel();
					if (_t == null) {
						continue;
					}

					JSONObject _info = _t.GetInformation();
					// An empty uid matches a tunnel whose information has no "uid".
					if ((_info.optString("uid", "")).equals(uid) == true) {
						_result = p;
						break;
					}
				}

				// The miss is logged only for a non-empty uid and a non-empty list.
				if (uid.length() > 0 && _Clients.size() > 0 && _result < 0) {
					Tools.Log.Print(3, "Found camera FAIL : " + uid);
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}

	public static MetaClient.Client GetMetaClient(int i) {
		MetaClient.Client _c = null;

		try {
			if (i >= 0 && i < _Clients.size()) {
				synchronized (_Clients) {
					_c = _Clients.get(i);
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _c;
	}

	public static MetaClient.Client GetMetaClient(String uid) {
		MetaClient.Client _result = null;

		try {
			int _i = GetMetaClientIndex(uid);
			if (_i >= 0) {
				// The index is used after GetMetaClientIndex has released the lock.
				_result = _Clients.get(_i);
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}

	public static P2PTunnel GetTunnel(int i) {
		try {
			MetaClient.Client _c = GetMetaClient(i);
			if (_c != null) {
				return (P2PTunnel) _c.GetTunnel();
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	public static P2PTunnel GetTunnel(MetaClient.Client _in) {
		try {
			if (_in != null) {
				synchronized (_Clients) {
					return (P2PTunnel) _in.GetTunnel();
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	public static P2PTunnel GetTunnel(String uid) {
		try {
			MetaClient.Client _c = GetMetaClient(uid);
			return GetTunnel(_c);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	public static boolean CreateCamera(final Activity activity, final String _uid, final int _ch, final String _user,
			final String _pass) {
		boolean _result = false;

		try {
			// A client already listed under this uid is reused; if creation returns null nothing
			// is added, the thread below finds no client, and false is returned.
			MetaClient.Client _c = GetMetaClient(_uid);
			if (_c == null) {
				_c = MetaClient.CreateP2PClient(activity, _uid, _MaxChannelCount, _user, _pass,
						_DefaultConnectTimeOut, null);
				if (_c != null) {
					_Clients.add(_c);
				}
			}

			// The client is started only if it is not alive, then channel _ch is opened when _ch
			// is nonzero and the start connected. For example, a first call with uid "X" and ch 2
			// starts the client and opens channel 2; a repeat call while it is alive starts
			// nothing.
			Thread _t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Tools.Log.Print(2, "ResetCamera ---------> " + _uid);
						MetaClient.Client _c = GetMetaClient(_uid);
						if (_c != null) {
							if (_c.IsAlive() != true) {
								_c.Start();

								if (_c.IsAlive() && _ch != 0) {
									P2PTunnel _t = (P2PTunnel) _c.GetTunnel();
									_t.OpenChannel(_ch);
								}
							}
						}
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
					}
				}
			});
			_t.start();

			// True means a client exists for the uid, not that it has connected.
			if (_c != null) {
				_result = true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}
}
