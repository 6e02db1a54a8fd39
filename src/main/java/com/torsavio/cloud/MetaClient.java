/*
 * Wraps a P2P tunnel in a Client that serves playback control, decoded video and PCM audio. The
 * constructor binds one video and one audio adapter on the tunnel, so every frame the tunnel
 * delivers goes through OnVideoFrame or OnAudioFrame. Those methods fan each frame out to the
 * registered callback lists. Per-channel state (last frame size, audio probed flag, speaker, audio
 * enabled) is guarded by the Client's monitor. Playback commands send a 20-byte request and block
 * until the reply arrives or the timeout passes.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Clients around a tunnel: playback control, JPEG frames decoded for the video callbacks, and
 * PCM audio for the audio callbacks and the speaker.
 */
public class MetaClient {
	/** Decoded frames are handed on in this format, as a Bitmap. */
	public static final int FORMAT_BITMAP = 113;
	/**
	 * Audio frames are taken as 16-bit mono PCM at this rate, both for the speaker and for the
	 * probe reported to callbacks.
	 */
	private static final int AUDIO_SAMPLE_RATE = 8000;

	/**
	 * The tunnel is built but not connected; the caller must call Start on the returned Client.
	 * Null when building the tunnel throws.
	 */
	public static Client CreateP2PClient(Activity parent, String uid, int maxChannel, String user, String pass, int timeout,
			P2PTunnel.ICommandCallback commandCallback) {
		try {
			P2PTunnel tunnel = new P2PTunnel(uid, user, pass, maxChannel, timeout);
			tunnel.SetGetCommandCallback(commandCallback);
			return new Client(tunnel);
		} catch (Exception ex) {
			// The anonymous class lets Tools log the name of the enclosing method.
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	public static class Client {
		private final P2PTunnel _Tunnel;
		/**
		 * A copy-on-write list lets callbacks be added or removed while the tunnel thread is
		 * iterating; each dispatch sees a snapshot.
		 */
		private final CopyOnWriteArrayList<AbstractObject.IVideoDataCallback> _VideoCallbacks = new CopyOnWriteArrayList<AbstractObject.IVideoDataCallback>();
		private final CopyOnWriteArrayList<AbstractObject.IAudioDataCallback> _AudioCallbacks = new CopyOnWriteArrayList<AbstractObject.IAudioDataCallback>();
		/** The last frame size of each channel, "w x h"; a new size is probed. */
		private final HashMap<Integer, String> _VideoSize = new HashMap<Integer, String>();
		/**
		 * One AudioTrack per channel, made on the first audio frame that arrives while that
		 * channel's audio is enabled.
		 */
		private final HashMap<Integer, AudioTrack> _Speakers = new HashMap<Integer, AudioTrack>();
		/**
		 * A channel is added on its first audio frame after a reset, so the probe fires once per
		 * reset.
		 */
		private final HashSet<Integer> _AudioProbed = new HashSet<Integer>();
		private final HashSet<Integer> _AudioEnabled = new HashSet<Integer>();

		public Client(P2PTunnel tunnel) {
			_Tunnel = tunnel;
			// The tunnel holds only one video callback, so this adapter feeds the Client's own
			// callback list and ignores the tunnel's probe and decoded events.
			_Tunnel.BindVideoCallback(new AbstractObject.IVideoDataCallback() {
				@Override
				protected void OnProbeVideo(int _ch, String _codec, int _w, int _h) {
				}

				@Override
				protected boolean OnRawData(int _ch, int _fmt, Object _raw, int _size, long _pts) {
					OnVideoFrame(_ch, (byte[]) _raw, _size, _pts);
					return true;
				}

				@Override
				protected boolean OnDecodedData(int _ch, int _fmt, Object _bitmap, int _size, long _pts) {
					return false;
				}
			});
			_Tunnel.BindAudioCallback(new AbstractObject.IAudioDataCallback() {
				@Override
				protected boolean OnRawData(int _ch, int _fmt, Object _raw, int _size, long _pts) {
					OnAudioFrame(_ch, (byte[]) _raw, _size, _pts);
					return true;
				}

				@Override
				protected void OnProbeAudio(int _ch, String _codec, int _sample_rate, int _sample_bits, int _channel, int _frame_size) {
				}
			});
		}

		public AbstractObject.ITunnel GetTunnel() {
			return _Tunnel;
		}

		public boolean Start() {
			return _Tunnel.Start();
		}

		public boolean IsAlive() {
			return _Tunnel.IsAlive();
		}

		public void Close() {
			_Tunnel.Release();
			// Iterates over a copy of the key set because ReleaseAudioDecoder removes entries from
			// _Speakers during the loop.
			for (int ch : new HashSet<Integer>(_Speakers.keySet())) {
				ReleaseAudioDecoder(ch);
			}
		}

		/**
		 * Starts playing the record of channel ch at time. The camera's answer as {"channel": the
		 * play channel, "duration": ms}, or null when it refused or did not answer.
		 */
		public JSONObject StartPlayback(int ch, P2PCommand.STimeDay time, int type, int timeout) {
			try {
				byte[] resp = PlayControl(ch, P2PCommand.PLAYCONTROL_START, time, timeout);
				// The reply is [command][result][duration], so the result at offset 4 is what is
				// reported as channel; a negative value means the camera refused.
				if (resp == null || P2PCommand.Packet.byteArrayToInt_Little(resp, 4) < 0) {
					return null;
				}
				return new JSONObject().put("channel", P2PCommand.Packet.byteArrayToInt_Little(resp, 4)).put("duration",
						P2PCommand.Packet.byteArrayToInt_Little(resp, 8));
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}

			return null;
		}

		/**
		 * Pauses the playback, or resumes it when paused. True when the camera accepted.
		 */
		public boolean PausePlayback(int ch, P2PCommand.STimeDay time, int type, int timeout) {
			byte[] resp = PlayControl(ch, P2PCommand.PLAYCONTROL_PAUSE, time, timeout);
			// A result of 0 means the camera accepted.
			return resp != null && P2PCommand.Packet.byteArrayToInt_Little(resp, 4) == 0;
		}

		public boolean StopPlayback(int ch, P2PCommand.STimeDay time, int type, int timeout) {
			byte[] resp = PlayControl(ch, P2PCommand.PLAYCONTROL_STOP, time, timeout);
			return resp != null && P2PCommand.Packet.byteArrayToInt_Little(resp, 4) == 0;
		}

		private byte[] PlayControl(int ch, int command, P2PCommand.STimeDay time, int timeout) {
			// Layout: channel at 0, command at 4, param at 8 left as zero, time at 12 to 19.
			// time.mBuf must hold at least 8 bytes.
			byte[] req = new byte[20];
			P2PCommand.Packet.intToByteArray_Little(ch, req, 0);
			P2PCommand.Packet.intToByteArray_Little(command, req, 4);
			System.arraycopy(time.mBuf, 0, req, 12, 8);
			return _Tunnel.Request(ch, P2PCommand.IOTYPE_RECORD_PLAYCONTROL_REQ, req, timeout);
		}

		public void AddVideoCallback(AbstractObject.IVideoDataCallback cb) {
			// A callback added twice still receives each frame only once.
			_VideoCallbacks.addIfAbsent(cb);
		}

		public void RemoveVideoCallback(AbstractObject.IVideoDataCallback cb) {
			_VideoCallbacks.remove(cb);
		}

		public void AddAudioCallback(AbstractObject.IAudioDataCallback cb) {
			_AudioCallbacks.addIfAbsent(cb);
		}

		public void RemoveAudioCallback(AbstractObject.IAudioDataCallback cb) {
			_AudioCallbacks.remove(cb);
		}

		/**
		 * The next frame of channel ch is probed again.
		 */
		public synchronized void ResetStream(int ch) {
			// The speaker for the channel is kept; only the probes are redone.
			_VideoSize.remove(ch);
			_AudioProbed.remove(ch);
		}

		public synchronized void ReleaseVideoDecoder(int ch) {
			_VideoSize.remove(ch);
		}

		public synchronized void ReleaseAudioDecoder(int ch) {
			_AudioProbed.remove(ch);
			AudioTrack speaker = _Speakers.remove(ch);
			if (speaker != null) {
				speaker.release();
			}
		}

		/**
		 * With audio enabled, the audio of channel ch also goes to the speaker.
		 */
		public synchronized void SetAudioEnable(int ch, boolean enable) {
			if (enable) {
				_AudioEnabled.add(ch);
			} else {
				_AudioEnabled.remove(ch);
			}
		}

		public synchronized boolean IsAudioEnable(int ch) {
			return _AudioEnabled.contains(ch);
		}

		private void OnVideoFrame(int ch, byte[] data, int size, long pts) {
			try {
				for (AbstractObject.IVideoDataCallback cb : _VideoCallbacks) {
					// Raw data goes out before decoding, so callbacks see every frame, including
					// ones that fail to decode.
					cb.OnRawData(ch, 0, data, size, pts);
				}

				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, size);
				if (bitmap == null) {
					// An undecodable frame is counted on the tunnel, and no decoded or probe event
					// follows.
					_Tunnel.CountFailFrame();
					return;
				}

				String frameSize = bitmap.getWidth() + "x" + bitmap.getHeight();
				boolean probe;
				synchronized (this) {
					// put returns the previous size, so a probe fires on the first frame and on
					// each size change. Example: 640x480 followed by 1280x720 probes again; a
					// repeated 640x480 does not.
					probe = !frameSize.equals(_VideoSize.put(ch, frameSize));
				}
				for (AbstractObject.IVideoDataCallback cb : _VideoCallbacks) {
					// Each callback gets the probe before the decoded bitmap of the same frame.
					if (probe) {
						cb.OnProbeVideo(ch, "MJPEG", bitmap.getWidth(), bitmap.getHeight());
					}
					cb.OnDecodedData(ch, FORMAT_BITMAP, bitmap, size, pts);
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}

		private void OnAudioFrame(int ch, byte[] data, int size, long pts) {
			try {
				AudioTrack speaker = null;
				boolean probe;
				synchronized (this) {
					probe = _AudioProbed.add(ch);
					if (_AudioEnabled.contains(ch)) {
						speaker = _Speakers.get(ch);
						if (speaker == null) {
							// The buffer holds at least one frame. Example: a 640-byte frame is
							// 320 samples, which is 40 ms at 8000 Hz, and the buffer is the larger
							// of that and the platform minimum.
							speaker = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
									AudioFormat.ENCODING_PCM_16BIT, Math.max(size, AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
											AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
							// The track is started at once; in stream mode, written data plays as
							// it arrives.
							speaker.play();
							_Speakers.put(ch, speaker);
						}
					}
				}

				for (AbstractObject.IAudioDataCallback cb : _AudioCallbacks) {
					if (probe) {
						cb.OnProbeAudio(ch, "PCM", AUDIO_SAMPLE_RATE, 16, 1, size);
					}
					cb.OnRawData(ch, 0, data, size, pts);
				}

				if (speaker != null) {
					// The write happens outside the lock, so a blocking stream write does not hold
					// the Client's monitor.
					speaker.write(data, 0, size);
				}
			} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}
	}
}
