package com.torsavio.cloud;

import android.app.Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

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

	public StreamZeroBufClientTunnel(Activity iparent, String serverHost, int serverPort) {
		try {
			_Parent = iparent;

			_ServerName = serverHost;
			_ServerPort = serverPort;

			Tools.Log_2.Print(2, "Set Server TCP Host : " + _ServerName + " / " + _ServerPort);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback videoCallback) {
		_VideoCallback = videoCallback;

		Tools.Log_2.Print(2, "BindVideoCallback Success");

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
				// try to connect to TCP server
				Thread _connector = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							_Client = new Socket();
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

							InputStream _input = _Client.getInputStream();
							Tools.Log_2.Print(2, "Local TCP Host : " + Tools.GetLocalIPv4Address() + " / "
									+ _Client.getPort());
							// A failed read or end of stream counts as no data: wait 1 ms and read
							// again. The loop has no exit of its own.
							while (true) {
			    				int _cutted = 0;

			    				int _inLen = 0;

			    				try {
				    				_inLen = _input.read(_Buf);
			    				} catch (Exception ex) {
			    					_inLen = -1;
			    				}
								if (_inLen <= 0) {
									Thread.sleep(1);
									continue;
								}

								// find the first start code (00 00 00 01) in the received block
								_cutted = _inLen;
								// Only the first start code in this read counts. A start code at
								// position _inLen - 4 or later, or one split across two reads, is
								// not found, so those bytes stay in the current unit.
								for (int i = 0; i < _inLen - 4 && _cutted == _inLen; i++) {
									if (_Buf[i] == 0 && _Buf[i + 1] == 0 && _Buf[i + 2] == 0 && _Buf[i + 3] == 1) {
										_cutted = i;
									}
				    			}

								// check for left-over
								if (_cutted > 0) {
									// Bytes before the start code complete the unit already
									// buffered.
									_videoBuf.put(_Buf, 0, _cutted);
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
				    				// A unit larger than 512 KiB makes put throw
				    				// BufferOverflowException, which ends the receive thread.
				    				_videoBuf.put(_Buf, _cutted, _inLen - _cutted);
				    			}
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
			// type is ignored. The write runs on its own thread, so true means the write was
			// started, not that it finished.
			if (_Client == null || _Client.isConnected() != true) {
				_result = false;
			} else {
				Thread _sx = new Thread(new Runnable() {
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
				_sx.start();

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
