/*
 * Adapts a DVRVideoReader to the ITunnel interface by registering itself as the reader's listener.
 * Start builds a reader for _URL on port 8088 and starts it, and Stop stops and drops it. The
 * listener methods dataReceived and statusChanged forward frames and status codes to whatever
 * video callback was bound, and do nothing while none is bound.
 */
package com.torsavio.cloud;

import tw.com.marssemi.dvr.DVRVideoListener;
import tw.com.marssemi.dvr.DVRVideoReader;

public class WifiAPTunnel extends AbstractObject.ITunnel implements DVRVideoListener {
	private DVRVideoReader _Reader = null;
	private AbstractObject.IVideoDataCallback _VideoCallback = null;

	private String _URL;

	public WifiAPTunnel(String URL) {
		_URL = URL;
		Init();
	}

	private void Init() {
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback videoCallback) {
		_VideoCallback = videoCallback;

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
			// Each Start builds a fresh reader and overwrites _Reader with it.
			_Reader = new DVRVideoReader(_URL, 8088);
			_Reader.setDVRVideoListener(this);
			_Reader.start();

			_result = true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			Tools.Log.Print(4, "WifiAPTunnel Start fail ~");
		}

		return _result;
	}

	@Override
	public boolean Stop() {
		boolean _result = false;

		try {
			if (_Reader != null) {
				_Reader.stop();
			}

			_Reader = null;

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
		// Reports only that a reader exists, so it stays true from Start until Stop whatever the
		// link state.
		return (_Reader != null);
	}

	@Override
	public void CloseTCPService() {
	}

	@Override
	public void dataReceived(byte[] data) {
		try {
			// The whole array is one frame; an empty array is dropped by OnData's length check,
			// and null throws here and is caught.
			OnData(0, data, data.length, 0);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	public void statusChanged(final int err) {
		if (_VideoCallback != null) {
			// The status code goes out as the error's second argument, with an empty message.
			_VideoCallback.OnError(0, err, "");
		}
	}

	private void OnData(int type, Object obj, int length, long timestamp) {
		try {
			if (_VideoCallback != null && length > 0) {
				// The frame type is passed as the callback's second argument; the first is always
				// 0.
				_VideoCallback.OnRawData(0, type, obj, length, timestamp);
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
