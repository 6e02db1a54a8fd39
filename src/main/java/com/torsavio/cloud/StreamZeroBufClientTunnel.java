package com.torsavio.cloud;

import android.app.Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reads a raw TCP byte stream, splits it into units that each begin with the 00 00 00 01 start
 * code, and passes every complete unit to the bound video callback.
 */
public class StreamZeroBufClientTunnel extends AbstractObject.ITunnel {
	private Activity _Parent = null;
	private AbstractObject.IVideoDataCallback _VideoCallback = null;

	private Socket _Client = null;

	private String _ServerName;
	private int _ServerPort;

	private int _TimeOut = 30 * 1000;
	// One thread at a time writes the commands, in the order they were sent.
	private final ExecutorService _Sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public StreamZeroBufClientTunnel(Activity iparent, String serverHost, int serverPort) {
		try {
			_Parent = iparent;

			_ServerName = serverHost;
			_ServerPort = serverPort;

			Tools.Log.Print(2, "Set Server TCP Host : " + _ServerName + " / " + _ServerPort);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback videoCallback) {
		_VideoCallback = videoCallback;

		Tools.Log.Print(2, "BindVideoCallback Success");

		return true;
	}

	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback audioCallback) {
		return true;
	}

	@Override
	public boolean Start() {
		boolean _result = false;

		try {
			if (_Client == null) {
				// The socket is made here, so a Stop before the connector runs closes it.
				_Client = new Socket();
				// try to connect to TCP server
				Thread _connector = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							_Client.connect(new InetSocketAddress(_ServerName, _ServerPort));

							_Client.setReceiveBufferSize(32768);

							_Client.setTcpNoDelay(true);
							// The arguments are relative weights (connection time, latency,
							// bandwidth), not times or sizes.
							_Client.setPerformancePreferences(1000, 15, 512 * 1024);
							// 0x10 asks for the low-delay IP type of service.
							_Client.setTrafficClass(0x10);

							byte[] _Buf = new byte[32768];
							byte[] _Video = new byte[512 * 1024];
							ByteBuffer _videoBuf = ByteBuffer.allocate(512 * 1024);
							// The last bytes of a read that may begin a start code are moved to the
							// front of _Buf and searched again with the next read.
							int _kept = 0;

							InputStream _input = _Client.getInputStream();
							Tools.Log.Print(2, "Local TCP Host : " + Tools.GetLocalIPv4Address() + " / "
									+ _Client.getPort());
							// A failed read or end of stream, as after Stop, ends the loop.
							while (true) {
			    				int _cutted = 0;

			    				int _inLen = 0;

			    				try {
				    				_inLen = _input.read(_Buf, _kept, _Buf.length - _kept);
			    				} catch (Exception ex) {
			    					_inLen = -1;
			    				}
								if (_inLen <= 0) {
									break;
								}
								_inLen += _kept;

								// Each start code (00 00 00 01) in the block ends the unit before it;
								// _from is where the search goes on.
								int _from = 0;
								do {
									_cutted = _inLen;
									for (int i = _from; i <= _inLen - 4 && _cutted == _inLen; i++) {
										if (_Buf[i] == 0 && _Buf[i + 1] == 0 && _Buf[i + 2] == 0 && _Buf[i + 3] == 1) {
											_cutted = i;
										}
					    			}
									// Without a start code, up to 3 bytes at the end are kept back.
									_kept = (_cutted == _inLen ? Math.min(3, _inLen - _from) : 0);

									// check for left-over
									if (_cutted - _kept > _from) {
										// Bytes before the start code complete the unit already
										// buffered. A unit larger than 512 KiB makes put throw
										// BufferOverflowException, which ends the receive thread.
										_videoBuf.put(_Buf, _from, _cutted - _kept - _from);
									}

					    			// A unit is delivered only when the next start code arrives, so
					    			// the latest unit waits for its successor. Example: 204 bytes
					    			// buffered, then a read with a start code at offset 50 gives a
					    			// 254-byte unit.
					    			if (_videoBuf.position() > 0 && _cutted != _inLen) {
					    				int _len = _videoBuf.position();
					    				((Buffer) _videoBuf).flip();
										_videoBuf.get(_Video, 0, _len);

										// Bytes received before the first start code never begin with
										// one and are dropped here.
										if (_Video[0] == 0 && _Video[1] == 0 && _Video[2] == 0 && _Video[3] == 1) {
											// _Video is reused, so the callback sees data valid only
											// up to _len, and the next unit overwrites it.
											dataReceived(0, _Video, _len);
										}

										((Buffer) _videoBuf).clear();
					    			}

					    			if (_cutted < _inLen) {
					    				// The next unit begins with this start code.
					    				_videoBuf.put(_Buf, _cutted, 4);
					    			}
									_from = Math.min(_cutted + 4, _inLen);
								} while (_from < _inLen);
								System.arraycopy(_Buf, _inLen - _kept, _Buf, 0, _kept);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						}
					}
				});
				_connector.start();
			}

			_result = true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}

	@Override
	public boolean Stop() {
		boolean _result = false;

		try {
			if (_Client != null) {
				_Client.close();
			}

			_Client = null;

			_result = true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}

	@Override
	public Object GetBindingObject() {
		return null;
	}

	@Override
	public boolean IsAlive() {
		boolean _result = false;

		try {
			// Before Start connects, or after Stop, _Client is null; the exception is caught and
			// false is returned.
			_result = _Client.isConnected();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}

	@Override
	public void CloseTCPService() {
	}

	@Override
	public boolean SendCommand(final int type, final byte[] _cmd) {
		boolean _result = false;

		try {
			// type is ignored. The writes run in order on one sender thread, so true means the
			// write was queued, not that it finished.
			if (_Client == null || _Client.isConnected() != true) {
				_result = false;
			} else {
				_Sender.execute(new Runnable() {
					@Override
					public void run() {
						try {
							OutputStream os = _Client.getOutputStream();
							os.write(_cmd);
							os.flush();
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						}
					}
				});

				_result = true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return _result;
	}

    @Override
    public boolean SendCommand(int type, String cmd) {
        boolean _result = false;

        try {
            _result = SendCommand(type, cmd.getBytes("UTF-8"));
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return _result;
    }

	public void dataReceived(int type, byte[] data, int len) {
		try {
			// Units always go out with type 0, subtype 0 and timestamp 0.
			OnData(type, 0, data, len, 0);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	public void statusChanged(final int err) {
		if (_VideoCallback != null) {
			_VideoCallback.OnError(0, err, "");
		}
	}

	private void OnData(int type, int subtype, Object obj, int length, long timestamp) {
		try {
			if (_VideoCallback != null && length > 0) {
				_VideoCallback.OnRawData(type, subtype, obj, length, timestamp);
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	private void OnError(int ch, String err) {
		try {
			if (_VideoCallback != null) {
				_VideoCallback.OnError(0, ch, err);
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}
}
