/*
 * Plays back a recorded camera event over a P2P connection and shows its decoded frames, progress
 * and stream statistics. onCreate reads the device UID and channel from the intent, loads the
 * device and builds the three callback objects. ResetLayout then fetches the shared client and
 * tunnel and arranges the views for portrait or landscape. onStart runs PlayVideo, which asks the
 * client on a background thread to start the event held in the static _CurrentEvent and registers
 * the callbacks only after that succeeds; onPause, onStop, the back key and an end-of-record
 * command each go through StopVideo. Frames, audio chunks and commands reach this page through
 * each callback's _Parent, and the handlers post view updates to the UI thread. Most playback
 * state is static, so it is shared by every instance and outlives the page.
 */
package tw.com.synerix.thomcam;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class PlaybackActivity extends AppCompatActivity {
	private static final String TAG = "PlaybackActivity";
	/**
	 * Each successful start appends the event title with no duplicate check, so replaying an event
	 * adds it again; the list is also the lock object in PlayVideo.
	 */
	public static ArrayList<String> _PlayedList = new ArrayList<>();//已播放過的event title記錄
	/**
	 * In milliseconds; reset to 0 when a playback starts and only moved forward by
	 * UpdatePlaybackStatus.
	 */
	private static int _CurrentPTS = 0;//Play record時的現在進度
	/**
	 * Length of the playing record in milliseconds, read from the "duration" field of the
	 * StartPlayback reply.
	 */
	private static int _CurrentDuration = 0;
	/**
	 * True while the device has accepted a pause; toggled by PauseVideo and cleared when a start
	 * completes.
	 */
	private static boolean _IsPause = false;
	/**
	 * Both are fetched again by ResetLayout on every create and configuration change, using the
	 * device's UID.
	 */
	public static P2PTunnel _Tunnel = null;
	public static MetaClient.Client _Client = null;
	public static DeviceInfo mDevice;
	/**
	 * Channel the device returned for the running playback, or -1 when none is running; StopVideo
	 * releases decoders only while it is 0 or more, and the audio button does nothing while it is
	 * -1.
	 */
	public static int _Channel = -1;
	/**
	 * Read but never assigned in this class; PlayVideo and the portrait header do nothing while it
	 * is null.
	 */
	public static AlertEvent _CurrentEvent = null;//當前播放的event
	private String mDevUID = "";
	private int mSelectedChannel = 0;
	private ImageButton btnPlay;
	private ImageButton btnAudio;
	private ImageButton btnDeletplayback;
	private ImageView monitor;
	private FrameLayout monitorLayout;
	private TextView txtStartTime;
	private TextView txtEndTime;
	private TextView txtEventType;
	private TextView txtEventTime;
	private TextView txtResolution;
	private TextView txtFrameRate;
	private TextView txtBitRate;
	private TextView txtFrameCount;
	private TextView txtIncompleteFrameCount;
	private int _VideoWidth = 0;
	private int _VideoHeight = 0;
	/**
	 * Tunnel buffer sizes in bytes: 2097152, 1048576 and 524288.
	 */
	private final long _nsSmooth = 2048 * 1024;
	private final long _nsNormal = 1024 * 1024;
	private final long _nsStable = 512 * 1024;
	/**
	 * These strings are stored as the play button's tag, and a null tag is treated as stopped.
	 */
	final private String MEDIA_STATE_STOPPED = "stop";
	final private String MEDIA_STATE_PLAYING = "play";
	final private String MEDIA_STATE_PAUSED = "pause";
	private long _CurrentNetSpeed = 1024 * 1024;
	private long _TimeTick_Sec = 0;
	private int _ReceivedAudioDataSize = 0;
	private int mSeekbarCounter = 0;
	private MySeekBar _SeekBar = null;
	/**
	 * The most recently created instance; OnVideoChange, ResetRenderSize and OnVideoFrame post
	 * their work through it.
	 */
	private static PlaybackActivity _this;
	private VideoCallback _VideoCallback = null;
	private AudioCallback _AudioCallback = null;
	private CommandCallback _CommandCallback = null;
	private Handler _PrepareEndPlaybackHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.playback_portrait);

			_this = this;

			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);//手機螢幕full screen
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//防止畫面休眠

			// With no extras this throws before the callbacks are built and ResetLayout runs, and
			// the catch below only logs it.
			Bundle bundleDeviceInfo = getIntent().getExtras();
			this.mDevUID = bundleDeviceInfo.getString("dev_uid");
			this.mSelectedChannel = bundleDeviceInfo.getInt("camera_channel");
			PlaybackActivity.mDevice = DatabaseManager.Get(mDevUID, this.mSelectedChannel);

			Tools.Log.Print(2, "Create and PlayVideo");
			this._VideoCallback = new VideoCallback();
			this._AudioCallback = new AudioCallback();
			this._CommandCallback = new CommandCallback();
			// The callbacks reach this page only through _Parent, and each of them checks it for
			// null before forwarding.
			this._VideoCallback._Parent = this;
			this._AudioCallback._Parent = this;
			this._CommandCallback._Parent = this;

			ResetLayout();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();

			// Starts the event each time the page becomes visible again, paired with the StopVideo
			// calls in onPause and onStop.
			PlayVideo();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();

			// onStop calls StopVideo again; that second call skips the decoder release because the
			// first one set _Channel to -1.
			StopVideo();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onStop() {//onPause() will be followed by this.
		try {
			super.onStop();

			StopVideo();

			// Audio is switched off on the event's own channel, which can differ from the _Channel
			// the device returned.
			if (PlaybackActivity._Client != null && PlaybackActivity._CurrentEvent != null && PlaybackActivity._CurrentEvent.channel >= 0) {
				PlaybackActivity._Client.SetAudioEnable(PlaybackActivity._CurrentEvent.channel, false);
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Called from onCreate and from every configuration change, so the client, tunnel, view
	 * references and layout are all refreshed each time.
	 */
	private void ResetLayout() {
		try {
			PlaybackActivity._Client = CameraSet.GetMetaClient(PlaybackActivity.mDevice.UID);
			PlaybackActivity._Tunnel = (P2PTunnel) PlaybackActivity._Client.GetTunnel();

			SetView();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;

			// Orientation is judged from the current pixel size, so a display whose width equals
			// its height gets the landscape layout.
			if (width < height) SetupViewInPortraitLayout();
			else SetupViewInLandscapeLayout();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);

			ResetLayout();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@SuppressWarnings("unused")
	private void SetView() {
		try {
			txtEventType = findViewById(R.id.txtEventType);
			txtEventTime = findViewById(R.id.txtEventTime);
			txtResolution = findViewById(R.id.txtResolution);
			txtFrameRate = findViewById(R.id.txtFrameRate);
			txtBitRate = findViewById(R.id.txtBitRate);
			txtFrameCount = findViewById(R.id.txtFrameCount);
			txtIncompleteFrameCount = findViewById(R.id.txtIncompleteFrameCount);
			txtStartTime = findViewById(R.id.txt_now_time);
			txtEndTime = findViewById(R.id.txt_total_time);

			this.monitorLayout = findViewById(R.id.monitorLayout);
			this.monitor = findViewById(R.id.monitor);
			this._SeekBar = PlaybackActivity.this.findViewById(R.id.seekbar);

			// The button fields survive repeated ResetLayout calls, so listeners are attached only
			// on the first pass and are not stacked on later configuration changes.
			if (this.btnPlay == null) {
				this.btnPlay = findViewById(R.id.play_and_pause);
				this.btnPlay.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {

								// Any tag other than stopped, including paused, goes to
								// PauseVideo, which toggles between pause and play; only a stopped
								// or untagged button starts a new playback.
								if (btnPlay.getTag() != null && !btnPlay.getTag().equals(MEDIA_STATE_STOPPED))
									PauseVideo();
								else
									PlayVideo();
							}
						});
			}
			if (this.btnAudio == null) {
				if (PlaybackActivity._Client != null) PlaybackActivity._Client.SetAudioEnable(_Channel, false);
				this.btnAudio = findViewById(R.id.btnAudio);
				this.btnAudio.setEnabled(true);
				this.btnAudio.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// Audio is toggled on the event's channel, and the icon reads the
								// state back from the client instead of assuming the toggle took
								// effect.
								if (_Channel >= 0 && _Client != null) {
									boolean b = _Client.IsAudioEnable(_CurrentEvent.channel);
									_Client.SetAudioEnable(_CurrentEvent.channel, !b);
									btnAudio.setBackgroundResource(_Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
									Tools.Log.Print(2, "btnAudio click : " + _Client.IsAudioEnable(_CurrentEvent.channel));
								}
							}
						});
			}
			if (this.btnDeletplayback == null) {

				this.btnDeletplayback = findViewById(R.id.btnDeletplayback);
				this.btnDeletplayback.setEnabled(true);
				this.btnDeletplayback.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if (_Channel >= 0 && _Client != null) {

								}
							}
						});
			}

			// In the old-style event list the delete button is hidden.
			if (EventListActivity._OldStyle) {
				this.btnDeletplayback.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void SetupViewInLandscapeLayout() {
		try {
			Tools.Log.Print(2, "Playback SetupViewInLandscapeLayout");

			// Landscape shows only the video: the action bar and the title, time and control rows
			// are hidden.
			getSupportActionBar().hide();

			LinearLayout titleLayout = findViewById(R.id.titleLayout);
			LinearLayout timeLayout = findViewById(R.id.timeLayout);
			LinearLayout controlLayout = findViewById(R.id.controlLayout);

			titleLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.GONE);
			controlLayout.setVisibility(View.GONE);

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void SetupViewInPortraitLayout() {
		try {
			Tools.Log.Print(2, "Playback SetupViewInPortraitLayout");

			getSupportActionBar().show();

			LinearLayout titleLayout = findViewById(R.id.titleLayout);
			LinearLayout timeLayout = findViewById(R.id.timeLayout);
			LinearLayout controlLayout = findViewById(R.id.controlLayout);

			titleLayout.setVisibility(View.VISIBLE);
			timeLayout.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);

			// The header and play button are refreshed only once an event is set.
			if (_CurrentEvent != null) {

				CheckPlayButtonStatus();

				Calendar calCurrent = Calendar.getInstance(TimeZone.getDefault());
				// Converts the event's UTC milliseconds to the device time zone; Calendar.MONTH
				// counts from 0, hence the +1, so a month index of 6 prints as 07.
				calCurrent.setTimeInMillis(_CurrentEvent.eventUTCTime);
				txtEventType.setText("CH " + _CurrentEvent.channelDisplay);
				txtEventTime.setText(String.format("%04d/%02d/%02d %02d:%02d",
						calCurrent.get(Calendar.YEAR),
						(calCurrent.get(Calendar.MONTH) + 1),
						calCurrent.get(Calendar.DATE),
						calCurrent.get(Calendar.HOUR_OF_DAY),
						calCurrent.get(Calendar.MINUTE)));
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void CheckPlayButtonStatus() {
		try {
			if (this.btnPlay != null) {
				// A button never tagged is treated as stopped.
				if (this.btnPlay.getTag() == null) this.btnPlay.setTag(MEDIA_STATE_STOPPED);

				// The icon shows the action a tap would take: pause while playing, play otherwise.
				if (this.btnPlay.getTag().equals(MEDIA_STATE_PLAYING))
					this.btnPlay.setBackgroundResource(R.drawable.playback_pause);
				else
					this.btnPlay.setBackgroundResource(R.drawable.playback_play);

				this.btnPlay.setEnabled(true);
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void SetPlayButtonStatus(final String _status) {
		try {
			// Posted to the UI thread so it can be called from any thread, as views may only be
			// changed on the UI thread.
			PlaybackActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (btnPlay != null) {
							btnPlay.setTag(_status);
							CheckPlayButtonStatus();
						}

					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void PlayVideo() {
		// The lock covers only the checks, the dialog and starting the thread; the background work
		// runs after the lock is released.
		synchronized (_PlayedList) {
			try {
				// Nothing starts before SetView has found the play button or while no event is
				// set.
				if (this.btnPlay == null || PlaybackActivity._CurrentEvent == null) return;

				Tools.Log.Print(2, "Try to playback : " + PlaybackActivity._CurrentEvent.channel + " - > " + _CurrentEvent.eventTime.hour + ":" + _CurrentEvent.eventTime.minute + ":" + _CurrentEvent.eventTime.second);
				Tools.Log.Print(2, "Try to playback : " + PlaybackActivity._CurrentEvent.channel + " - > " + _CurrentEvent.eventUTCTime + " / " + _CurrentEvent.eventLocalTime + " / " + (_CurrentEvent.eventUTCTime - _CurrentEvent.eventLocalTime));

				// PostProcessorUI closes this dialog first thing; a frame at or before timestamp 0
				// and StopVideo's release block also close it.
				Tools.ShowWaitingDialog(this, "", getString(R.string.loading));

				new Tools.SafeThread(this, Tools.GetFunctionName(new Object().getClass())) {
					@Override
					public void Processor() {
						// _Channel stays -1 on any early return below, which PostProcessorUI reads
						// as a failed start.
						PlaybackActivity._Channel = -1;
						PlaybackActivity._CurrentPTS = 0;

						if (PlaybackActivity._Client == null || PlaybackActivity._CurrentEvent == null) return;

						// Starts with the smallest buffer, 524288 bytes; OnVideoChange raises it
						// to 2097152 once video is probed, and StopVideo lowers it again.
						PlaybackActivity._Tunnel.SetBufferSize((int) PlaybackActivity.this._nsStable);
						PlaybackActivity._Tunnel.SetVideoBufferTime(1000);
						PlaybackActivity._Tunnel.SetFPSCalcInterval(3000);
						PlaybackActivity._Tunnel.SetAVInOneStream(false);
						PlaybackActivity._Tunnel.SetVideoForceDecode(DatabaseManager._SystemInfo._IsDebuggerMode);

						PlaybackActivity._Client.IsAudioEnable(PlaybackActivity._CurrentEvent.channel);
						// The reply carries the record's duration in milliseconds and the channel
						// the device serves it on.
						JSONObject joEvent = PlaybackActivity._Client.StartPlayback(PlaybackActivity._CurrentEvent.channel, PlaybackActivity._CurrentEvent.eventTime, 1, 5000);
						if (joEvent == null) return;

						//StartPlayback有成功執行才add callback
						PlaybackActivity._Client.AddVideoCallback(PlaybackActivity.this._VideoCallback);
						PlaybackActivity._Client.AddAudioCallback(PlaybackActivity.this._AudioCallback);
						PlaybackActivity._Tunnel.SetGetCommandCallback(PlaybackActivity.this._CommandCallback);
						PlaybackActivity._Tunnel.StartAllCommandCallback();

						PlaybackActivity.this._ReceivedAudioDataSize = 0;
						PlaybackActivity._CurrentPTS = 0;
						// Missing fields default to 0, so a reply without a duration gives a seek
						// bar maximum of 0 and an end time of "00:00".
						PlaybackActivity._CurrentDuration = joEvent.optInt("duration", 0);
						PlaybackActivity._Channel = joEvent.optInt("channel", 0);

						_PlayedList.add(PlaybackActivity._CurrentEvent.title);
						PlaybackActivity._CurrentEvent.hadPlayed = true;
						Tools.Log.Print(2, "_PlayedList : " + _PlayedList.size());

						// Stream reset and muting use the channel from the reply, while the other
						// calls in this class use the event's own channel.
						PlaybackActivity._Client.ResetStream(PlaybackActivity._Channel);
						PlaybackActivity._Client.SetAudioEnable(PlaybackActivity._Channel, false);
						Tools.Log.Print(2, "Allocate PlayVideo channel : " + PlaybackActivity._Channel);

						if (PlaybackActivity.this._SeekBar != null) {
							PlaybackActivity.this._SeekBar.setProgress(0);
							// The bar counts whole seconds: a 95000 ms record gives a maximum of
							// 95, while the tag keeps the exact milliseconds.
							PlaybackActivity.this._SeekBar.setMax(PlaybackActivity._CurrentDuration / 1000);
							PlaybackActivity.this._SeekBar.setTag(PlaybackActivity._CurrentDuration);
						}
					}

					@Override
					public void PostProcessorUI() {
						Tools.CloseWaitingDialog();

						// -1 here means Processor returned early: no client or event, or
						// StartPlayback gave no reply. A page that was stopped or left while the
						// start was pending stops the playback here, as onStop could not.
						if (PlaybackActivity._Channel < 0 || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
							// The placeholder image stays on the monitor after a failed or
							// abandoned start.
							if (PlaybackActivity.this.monitor != null)
								PlaybackActivity.this.monitor.setImageResource(R.drawable.playback_msg320);

							PlaybackActivity.this.StopVideo();

							return;
						}

						if (PlaybackActivity.this.btnAudio != null)
							PlaybackActivity.this.btnAudio.setBackgroundResource(PlaybackActivity._Client.IsAudioEnable(PlaybackActivity._CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);

						PlaybackActivity.this.txtEndTime.setText(PlaybackActivity.this.TimeDuration(PlaybackActivity._CurrentDuration));

						PlaybackActivity._IsPause = false;
						PlaybackActivity.this.SetPlayButtonStatus(MEDIA_STATE_PLAYING);
					}
				}.start();

			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	}

	private void PauseVideo() {
		try {
			// Does nothing before the play button, client and event exist.
			if (this.btnPlay != null && PlaybackActivity._Client != null && PlaybackActivity._CurrentEvent != null) {

				if (PlaybackActivity._Client.PausePlayback(PlaybackActivity._CurrentEvent.channel, PlaybackActivity._CurrentEvent.eventTime, 1, 3000)) {

					// _IsPause flips only when the device accepted the request, so the button
					// follows the device; PlayVideo clears it when a playback starts.
					PlaybackActivity._IsPause = (!PlaybackActivity._IsPause);
					SetPlayButtonStatus(PlaybackActivity._IsPause ? MEDIA_STATE_PAUSED : MEDIA_STATE_PLAYING);
				}
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}


	private void StopVideo() {
		try {

			if (PlaybackActivity._Client != null) {

				// StopPlayback is sent whenever a client exists, so the calls from onPause and
				// onStop both reach the device; its result is only logged.
				if (PlaybackActivity._Client.StopPlayback(PlaybackActivity._CurrentEvent.channel, PlaybackActivity._CurrentEvent.eventTime, 1, 3000))
					Tools.Log.Print(2, "Stop Playback SUCCESS");

				// The button returns to stopped even if the device refused the stop.
				SetPlayButtonStatus(MEDIA_STATE_STOPPED);

				PlaybackActivity._Client.RemoveVideoCallback(PlaybackActivity.this._VideoCallback);
				PlaybackActivity._Client.RemoveAudioCallback(PlaybackActivity.this._AudioCallback);
			}

			// Clearing the command callback stops end-of-record replies from reaching OnCommand.
			if (PlaybackActivity._Tunnel != null) {
				PlaybackActivity._Tunnel.SetGetCommandCallback(null);
				PlaybackActivity._Tunnel.StopAllCommandCallback();

			}

			// Decoders are released once per playback: _Channel is set to -1 right after, so a
			// repeated StopVideo skips this block.
			if (PlaybackActivity._Client != null && PlaybackActivity._CurrentEvent != null && PlaybackActivity._Channel >= 0) {
				Tools.Log.Print(2, "Try to Stop Playback");
				PlaybackActivity._Client.ReleaseVideoDecoder(PlaybackActivity._CurrentEvent.channel);
				PlaybackActivity._Client.ReleaseAudioDecoder(PlaybackActivity._CurrentEvent.channel);
				Tools.Log.Print(2, "Stop Playback SUCCESS");
				PlaybackActivity._Channel = -1;
				PlaybackActivity.this._PrepareEndPlaybackHandler = null;
				// Restores the 524288-byte buffer that ResetRenderSize may have raised.
				PlaybackActivity._Tunnel.SetBufferSize((int) PlaybackActivity.this._nsStable);
				Tools.Log.Print(2, "Stop Playback End");
				Tools.CloseWaitingDialog();
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Forwards probed video and decoded frames to the parent, whose handlers post view updates to
	 * the UI thread.
	 */
	private class VideoCallback extends AbstractObject.IVideoDataCallback {
		private PlaybackActivity _Parent = null;
		private File _DumpFile = null;
		private FileOutputStream _DumpStream = null;

		@Override
		protected void OnProbeVideo(final int _ch, final String _codec, final int _w, final int _h) {
			try {
				if (_Parent != null) _Parent.OnVideoChange(_ch, _codec, _w, _h);

			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		@Override
		protected boolean OnRawData(int _ch, int _fmt, Object _raw, int _size, long _pts) {
			try {
				if (_DumpStream != null) {
					Tools.Log.Print(2, "Create and PlayVideo");

					byte[] btList = (byte[]) _raw;
					_DumpStream.write(btList, 0, _size);
					_DumpStream.flush();
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}

			return false;
		}

		@Override
		protected boolean OnDecodedData(int _ch, int _fmt, Object _bitmap, int _size, long _pts) {
			try {
				// Only bitmap-format frames are shown; frames in other formats are passed over.
				if (_Parent != null && _fmt == MetaClient.FORMAT_BITMAP) _Parent.OnVideoFrame(_ch, (Bitmap) _bitmap, _pts);

			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}

			return true;
		}
	}

	private class AudioCallback extends AbstractObject.IAudioDataCallback {
		private PlaybackActivity _Parent = null;

		@Override
		protected boolean OnRawData(int _ch, int _fmt, Object _raw, int _size, long _pts) {
			try {
				// The cast expects raw audio as a byte array; any other type throws and is only
				// logged here.
				if (_Parent != null) _Parent.OnAudioFrame(_ch, (byte[]) _raw, _pts);

			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}

			return true;
		}

		@Override
		protected void OnProbeAudio(int _ch, String _codec, int _sample_rate, int _sample_bits, int _channel, int _frame_size) {

		}
	}

	private class CommandCallback extends P2PTunnel.ICommandCallback {
		private PlaybackActivity _Parent = null;

		@Override
		public void OnData(int _cmd, int _ch, byte[] _payload) {
			if (_Parent != null) _Parent.OnCommand(_cmd, _ch, _payload);
		}
	}

	private void OnVideoChange(int _ch, String _codec, int _w, int _h) {
		try {
			// Posted through _this, the most recently created page, rather than through the page
			// this callback belongs to.
			_this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The probed codec and size are only logged; the only effect is the larger
						// tunnel buffer.
						ResetRenderSize();

						Tools.Log.Print(3, "Plackback video stream changing : " + _w + "x" + _h);

					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	public static void ResetRenderSize() {
		try {
			// Static, but it reads the buffer size through _this and uses the static tunnel, so
			// both must be set or the call throws and is logged.
			PlaybackActivity._Tunnel.SetBufferSize((int) _this._nsSmooth);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void OnVideoFrame(final int _ch, final Bitmap _bitmap, final long _pts) {
		try {
			_this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (txtIncompleteFrameCount != null)
							txtIncompleteFrameCount.setText("" + PlaybackActivity._Tunnel.GetFailFrameCount());
						if (txtFrameCount != null) txtFrameCount.setText("" + PlaybackActivity._Tunnel.GetFrameCount());
						if (txtFrameRate != null) txtFrameRate.setText("" + PlaybackActivity._Tunnel.GetFPS());
						// Integer division by 1024, so a value of 262144 shows "256 Kbps".
						if (txtBitRate != null) txtBitRate.setText((PlaybackActivity._Tunnel.GetBPS() / 1024) + " Kbps");
						if (txtResolution != null) txtResolution.setText(_bitmap.getWidth() + "x" + _bitmap.getHeight());

						if (monitor != null) monitor.setImageBitmap(_bitmap);

						// The long timestamp is narrowed to int and treated as milliseconds from
						// the start of the record.
						UpdatePlaybackStatus((int) _pts);

					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void OnAudioFrame(int _ch, byte[] _raw, long _timestamp) {
		try {
			// Counted before any check, so chunks received while muted are included.
			_ReceivedAudioDataSize += _raw.length;

			// With no client or event, or with audio enabled, the method returns without waiting.
			if (_Client == null || _CurrentEvent == null || _Client.IsAudioEnable(_CurrentEvent.channel))
				return;

			// Audio muted: wait as long as the chunk would take to play
			int time_buffering = (_raw.length * 1000) / (2 * 8000);
			// The wait paces delivery at 16000 bytes per second: a 640-byte chunk waits 640000 /
			// 16000 = 40 ms, sleeping 1 ms at a time on the calling thread.
			long t = System.currentTimeMillis();
			while (System.currentTimeMillis() - t < time_buffering) Thread.sleep(1);

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void OnCommand(final int _cmd, final int _ch, final byte[] _payload) {
		try {
			Tools.Log.Print(2, "PlaybackActivity -> OnCommand : " + _cmd + " / " + _ch);

			// Commands are ignored while no tunnel has been fetched.
			if (_Tunnel == null) return;

			this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						switch (_cmd) {
							// Only the play-control reply is handled; other commands are logged
							// above and dropped.
							case P2PCommand.IOTYPE_RECORD_PLAYCONTROL_RESP:
								Tools.Log.Print(0, "PlaybackActivity -> Receive IOCommand : IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP -> ch : " + _ch + ", _payload[0] : " + _payload[0]);

								// The camera reached the end of the record.
								if (_payload[0] == P2PCommand.PLAYCONTROL_END) {
									// The bar and start time go back to 0 before StopVideo tags
									// the button as stopped, so the next tap on play calls
									// PlayVideo.
									Tools.Log.Print(2, "UpdatePlaybackStatus to the END");
									Toast.makeText(PlaybackActivity.this, getString(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
									RefreshTimeStamp(0);
									PlaybackActivity.this.StopVideo();
								}
								break;
						}
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void RefreshTimeStamp(int _second) {
		try {
			// The seek bar is looked up again if SetView has not found it yet.
			if (_SeekBar == null) _SeekBar = findViewById(R.id.seekbar);
			// Despite its name, _second is in milliseconds: 42500 sets the progress to 42 and the
			// start time to "00:42".
			if (_SeekBar != null) _SeekBar.setProgress(_second / 1000);
			// The maximum is set on every update, so it follows any later change to
			// _CurrentDuration.
			if (_SeekBar != null) _SeekBar.setMax(_CurrentDuration / 1000);
			if (txtStartTime != null) txtStartTime.setText(TimeDuration(_second));
			if (txtEndTime != null)
				txtEndTime.setText(TimeDuration(_CurrentDuration));

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void UpdatePlaybackStatus(int _timestamp) {
		try {
			if (PlaybackActivity._CurrentEvent != null) {

				// A frame at or before timestamp 0 closes the waiting dialog; the caller is
				// already on the UI thread, so runOnUiThread runs this at once.
				if (_timestamp <= 0) PlaybackActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Tools.CloseWaitingDialog();

						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
						}
					}
				});

				// Timestamps older than the last one shown are ignored, so the bar never moves
				// back: after 5000, a frame at 4800 is skipped, while an equal one refreshes the
				// same position.
				if (_timestamp >= _CurrentPTS) {
					_CurrentPTS = _timestamp;

					RefreshTimeStamp(_CurrentPTS);
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public void onBackPressed() {
		try {

			// Back goes through ExitThisPage, which stops the playback before finishing; onPause
			// and onStop then call StopVideo again.
			ExitThisPage();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void ExitThisPage() {
		try {
			EventFragmentOld._isFromPlayback = true;

			StopVideo();

			finish();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Formats a millisecond count as minutes and seconds through a Date read in UTC, e.g. 95000
	 * gives "01:35"; hours are not shown, so 3700000 gives "01:40".
	 */
	private String TimeDuration(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		// UTC keeps the local offset out of the result: in a UTC+5:30 zone, 95000 would otherwise
		// format as "31:35".
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(time));

	}
}
