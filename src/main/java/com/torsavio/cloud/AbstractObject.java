package com.torsavio.cloud;

/**
 * The base types that tunnels and media callbacks are built on.
 */
public class AbstractObject {
	/**
	 * A connection that delivers media to the bound callbacks.
	 */
	public static abstract class ITunnel {
		public abstract boolean BindVideoCallback(IVideoDataCallback videoCallback);

		public abstract boolean BindAudioCallback(IAudioDataCallback audioCallback);

		public abstract boolean Start();

		public abstract boolean Stop();

		public abstract Object GetBindingObject();

		public abstract boolean IsAlive();

		public abstract void CloseTCPService();

		/**
		 * Tunnels that take no commands keep this answer: nothing was sent.
		 */
		public boolean SendCommand(int type, byte[] cmd) {
			return false;
		}

		public boolean SendCommand(int type, String cmd) {
			return false;
		}
	}

	public static abstract class IVideoDataCallback {
		protected abstract void OnProbeVideo(int _ch, String _codec, int _w, int _h);

		protected abstract boolean OnRawData(int _ch, int _fmt, Object _raw, int _size, long _pts);

		protected abstract boolean OnDecodedData(int _ch, int _fmt, Object _bitmap, int _size, long _pts);

		/**
		 * Errors are logged unless a callback handles them.
		 */
		protected void OnError(int _type, int _ch, String _msg) {
			Tools.Log.Print(3, "Video error : " + _type + " / " + _ch + " " + _msg);
		}
	}

	public static abstract class IAudioDataCallback {
		protected abstract boolean OnRawData(int _ch, int _fmt, Object _raw, int _size, long _pts);

		protected abstract void OnProbeAudio(int _ch, String _codec, int _sample_rate, int _sample_bits, int _channel, int _frame_size);
	}
}
