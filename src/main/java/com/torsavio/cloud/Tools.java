package com.torsavio.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Logging, threading, dialog and conversion helpers used across the library and the app.
 */
public class Tools {
	private static final String TAG = "Torsavio";

	private static ProgressDialog _WaitingDialog = null;

	public static class Log {
		/**
		 * 0 verbose, 1 debug, 2 info, 3 warning, 4 and above error.
		 */
		public static void Print(int level, String text) {
			android.util.Log.println(Math.min(Math.max(level, 0) + android.util.Log.VERBOSE, android.util.Log.ERROR), TAG, text);
		}
	}

	/**
	 * Logs the exception with the name of the method it was caught in.
	 */
	public static void ExceptionMsgPrintOut(Exception ex, Class<?> cls) {
		android.util.Log.e(TAG, GetFunctionName(cls) + " : " + ex, ex);
	}

	/**
	 * The enclosing method of an anonymous class such as new Object() {}.getClass(), else the
	 * class's own name.
	 */
	public static String GetFunctionName(Class<?> cls) {
		try {
			if (cls.getEnclosingMethod() != null) {
				return cls.getEnclosingClass().getSimpleName() + "." + cls.getEnclosingMethod().getName();
			}
		} catch (Exception ex) {
			android.util.Log.e(TAG, "GetFunctionName : " + ex);
		}

		return cls.getSimpleName();
	}

	/**
	 * The first IPv4 address of this machine that is not a loopback one, or "".
	 */
	public static String GetLocalIPv4Address() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return "";
	}

	/**
	 * Runs Processor on its own thread, then PostProcessorUI on the activity's UI thread, also
	 * after Processor returned early or threw.
	 */
	public static abstract class SafeThread extends Thread {
		private Activity _Activity;

		public SafeThread(Activity activity, String name) {
			super(name);
			_Activity = activity;
		}

		public abstract void Processor();

		public void PostProcessorUI() {
		}

		public void Sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run() {
			try {
				Processor();
			} catch (Exception ex) {
				ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			} finally {
				_Activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							PostProcessorUI();
						} catch (Exception ex) {
							ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						}
					}
				});
			}
		}
	}

	public static void ShowWaitingDialog(Activity activity, String title, String text) {
		ShowWaitingDialog(activity, title, text, true);
	}

	/**
	 * Shows one waiting dialog at a time, replacing the text of one already shown. May be called
	 * from any thread.
	 */
	public static void ShowWaitingDialog(final Activity activity, final String title, final String text, final boolean cancelable) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (Tools.class) {
						if (_WaitingDialog == null || !_WaitingDialog.isShowing() || _WaitingDialog.getOwnerActivity() != activity) {
							CloseWaitingDialog();
							_WaitingDialog = new ProgressDialog(activity);
							_WaitingDialog.setOwnerActivity(activity);
						}
						_WaitingDialog.setTitle(title);
						_WaitingDialog.setMessage(text);
						_WaitingDialog.setCancelable(cancelable);
						if (!activity.isFinishing()) {
							_WaitingDialog.show();
						}
					}
				} catch (Exception ex) {
					ExceptionMsgPrintOut(ex, new Object() {}.getClass());
				}
			}
		});
	}

	/**
	 * Closes the waiting dialog on its activity's UI thread. May be called from any thread.
	 */
	public static void CloseWaitingDialog() {
		synchronized (Tools.class) {
			final ProgressDialog dialog = _WaitingDialog;
			_WaitingDialog = null;
			if (dialog == null) {
				return;
			}
			dialog.getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception ex) {
						ExceptionMsgPrintOut(ex, new Object() {}.getClass());
					}
				}
			});
		}
	}

	public static byte[] Base64ToBytes(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	/**
	 * The text up to the first 0 byte, trimmed.
	 */
	public static String ExtTrim(byte[] data) {
		int len = 0;
		while (len < data.length && data[len] != 0) {
			len++;
		}
		return new String(data, 0, len, StandardCharsets.UTF_8).trim();
	}

	/**
	 * The active network, or null when there is none.
	 */
	public static NetworkInfo IsNetworkAvailable(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo();
		} catch (Exception ex) {
			ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return null;
	}

	/**
	 * The device's Android ID, or else an ID made once and kept in the preferences, so it is never
	 * empty.
	 */
	public static String GetDeviceUDID(Context ctx) {
		String udid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid != null && udid.length() > 0) {
			return udid;
		}

		SharedPreferences prefs = ctx.getSharedPreferences("Tools", Context.MODE_PRIVATE);
		udid = prefs.getString("udid", "");
		if (udid.length() <= 0) {
			udid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}
}
