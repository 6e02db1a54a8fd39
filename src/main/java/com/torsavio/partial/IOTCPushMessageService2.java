/*
 * Registers this device's push token, and the mapping of device uids to it, with a push
 * notification server over HTTP, and keeps the registration data in the app's SharedPreferences.
 * The registration state lives in public static fields, so every instance, every worker thread and
 * every caller share one copy. RegistryGCM or RegistryGCMByUUID fill that state, save it with
 * WriteProperties and then call RegGCMToken, while ReadProperties reloads it after a restart. Each
 * server call runs on its own ThreadTPNS thread, which tries up to six times through HttpTool and
 * reports the outcome to GooglePushManager. When created, the service also puts itself in the
 * foreground with a notification on a channel of no importance.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class IOTCPushMessageService2 extends FirebaseMessagingService {

    /**
     * Keys in the SharedPreferences file named after the app package; WriteProperties and
     * ReadProperties both use the six registration keys, and PROPERTY_MSG_LASTPUSHTIME is used
     * only by UpdateLastPushTime and GetLastPushTime.
     */
    private static final String PROPERTY_REG_PACKAGE = "IOTC_REG_PACKAGE";
    private static final String PROPERTY_REG_PREVREGTIME = "IOTC_REG_PREVREGTIME";
    private static final String PROPERTY_REG_GCMID = "IOTC_REG_GCMID";
    private static final String PROPERTY_REG_DEVINFOFILE = "IOTC_REG_DEVINFOFILE";
    private static final String PROPERTY_REG_TUTKDEVIMEI = "IOTC_REG_TUTKDEVIMEI";
    private static final String PROPERTY_MSG_LASTPUSHTIME = "PUSH_MSG_LASTPUSHTIME";
    private static final String PROPERTY_REG_SENDERID = "IOTC_REG_SENDERID";

    private static final Object LOCK = IOTCPushMessageService2.class;
    private static PowerManager.WakeLock sWakeLock = null;

    /**
     * Activity opened when the foreground notification is tapped; it is static, so the most
     * recently constructed instance sets it for all, and onCreate relies on it having been set.
     */
    private static Class<?> MainClass = null;

    /**
     * Stores the service name and main class in the static fields, then lets ResetServiceName fall
     * back to the class name if the given name is null or empty.
     */
    public IOTCPushMessageService2(String sname, Class<?> mainClass) {
        try {
            _ServiceName = sname;
            MainClass = mainClass;
            ResetServiceName();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Base endpoint for every ThreadTPNS request: GET requests append a query string with a cmd
     * parameter, and the sync request posts a JSON body to it unchanged.
     */
    public static String _ServerURL = "https://p2pserver1.push.example:8888/tpns/apns.php";
    /**
     * Context used for preferences, device id and HTTP threads; while it is null, ReadProperty
     * returns "", WriteProperty does nothing and UDIDProduce returns "".
     */
    public static Context _Parent = null;
    public static String _GCMToken = "";
    public static String _PackageName = "";
    public static String _PrevRegTime = "";
    public static String _UDID = "";
    public static String _SenderID = "";
    public static String _DeviceInfoFileName = "";
    /**
     * Also used as the broadcast action for every server reply HttpTool receives, so receivers
     * must listen for this exact string.
     */
    public static String _ServiceName = "Mars_IOTCServers";
    public static String _LastPushTime = "";

    public static void onCustomMessage(Intent intent) {
    }

    public static void onCustomMessage(RemoteMessage remoteMessage) {
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // Notification channels exist only from Android 8 (API 26); the id "MarsPushMsg" must
            // match the one given to the builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("MarsPushMsg", "MarsPushMsg", NotificationManager.IMPORTANCE_NONE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }

            Intent notificationIntent = new Intent(this, MainClass);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, "MarsPushMsg").setContentIntent(pendingIntent).build();
            // Runs on every Android version; the notification only carries the tap intent, with no
            // title or text set.
            startForeground(1, notification);

            Tools.Log.Print(2, "IOTCGCMService Create");
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Only replaces the static endpoint; threads already running read _ServerURL when they build
     * their URL, so a change affects later requests.
     */
    private static void SetServerURL(String serverURL) {
        try {
            _ServerURL = serverURL;

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    private static void ResetServiceName() {
        try {
            if (_ServiceName == null || _ServiceName.length() <= 0) {
                // The anonymous class's enclosing class is this service, so the fallback name is
                // the fully qualified name of IOTCPushMessageService2.
                _ServiceName = new Object() {
                }.getClass().getEnclosingClass().getName();
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Always regenerates the device id, saves all fields, then registers the token with an empty
     * uid so no device mapping follows. A true result only means the request was handed to
     * RegGCMToken, which may still skip it when the token or device id is empty; the server's
     * verdict arrives later through GooglePushManager.
     */
    public static boolean RegistryGCM(Context context, String _senderID, String _token, String _package, String _devFileName) {
        try {
            ResetServiceName();
            if (_ServiceName == null || _ServiceName.length() <= 0) {
                return false;
            }

            _Parent = context;
            _SenderID = _senderID;
            _GCMToken = _token;
            _PackageName = _package;
            _DeviceInfoFileName = _devFileName;
            _UDID = UDIDProduce();

            WriteProperties();
            Log.i("xxxxxxxxxx", "push message2 RegistryGCM(Context context, String _senderID, String _token, String _package, String _devFileName)");
            RegGCMToken("", 0);
            Tools.Log.Print(2, _ServiceName + " get new GCM token : " + _token);
            return true;

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return false;
    }

    /**
     * Unlike RegistryGCM, keeps an existing device id and clears the device info file name. The
     * uid and interval travel with the token request, so a successful token registration is
     * followed by a mapping request for that uid.
     */
    public static boolean RegistryGCMByUUID(Context context, String _senderID, String _token, String _package, String uid, int interval) {

        try {
            ResetServiceName();
            if (_ServiceName == null || _ServiceName.length() <= 0) {
                return false;
            }

            _Parent = context;
            _SenderID = _senderID;
            _GCMToken = _token;
            _PackageName = _package;
            _DeviceInfoFileName = "";
            if (_UDID == null || _UDID.length() <= 0) {
                _UDID = UDIDProduce();
            }

            WriteProperties();
            RegGCMToken(uid, interval);
            Tools.Log.Print(2, _ServiceName + " registry GCM token : " + _token);
            return true;

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return false;
    }

    /**
     * Reloads saved values only when any of the token, sender id, package or device id is empty;
     * otherwise the values in memory win and the stored ones are ignored.
     */
    public static void ReadProperties(Context context) {
        try {
            ResetServiceName();
            if (context != null)
                _Parent = context;

            // Any single empty field triggers a reload of all six, including the previous
            // registration time and device info file name.
            if (_GCMToken == null || _GCMToken.length() <= 0 ||
                    _SenderID == null || _SenderID.length() <= 0 ||
                    _PackageName == null || _PackageName.length() <= 0 ||
                    _UDID == null || _UDID.length() <= 0) {
                _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
                _SenderID = ReadProperty(PROPERTY_REG_SENDERID);
                _GCMToken = ReadProperty(PROPERTY_REG_GCMID);
                _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
                _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
                _UDID = ReadProperty(PROPERTY_REG_TUTKDEVIMEI);
                // If nothing was stored, for example on first run, the device id is computed again
                // rather than left empty, since RegGCMToken and the other senders refuse to run
                // without one.
                if (_UDID == null || _UDID.length() <= 0) {
                    _UDID = UDIDProduce();
                }
                Tools.Log.Print(2, "------------------------------------------------------------------------");
                Tools.Log.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
                Tools.Log.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
                Tools.Log.Print(2, _ServiceName + " read Package : " + _PackageName);
                Tools.Log.Print(0, _ServiceName + " read UDID token : " + _UDID);
                Tools.Log.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public static void UpdateRegTime(long currentSec) {
        try {
            // Stored as a decimal string of seconds; the token thread passes
            // System.currentTimeMillis() / 1000, so 1234567 ms becomes "1234".
            _PrevRegTime = "" + currentSec;
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    public static void UpdateLastPushTime(long pushTime) {
        try {
            _LastPushTime = String.valueOf(pushTime);
            WriteProperty(PROPERTY_MSG_LASTPUSHTIME, _LastPushTime);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Reads straight from preferences rather than from _LastPushTime, so it returns "" when
     * nothing was saved or when no context is set.
     */
    public static String GetLastPushTime() {
        try {
            return ReadProperty(PROPERTY_MSG_LASTPUSHTIME);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return "";
    }

    /**
     * Fields that are null are skipped by WriteProperty, so the value stored earlier for that key
     * stays in place.
     */
    private static void WriteProperties() {
        try {
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
            WriteProperty(PROPERTY_REG_SENDERID, _SenderID);
            WriteProperty(PROPERTY_REG_GCMID, _GCMToken);
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
            WriteProperty(PROPERTY_REG_TUTKDEVIMEI, _UDID);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Returns "" when there is no context and null for an empty key; a key never written yields
     * the default "".
     */
    private static String ReadProperty(String propertyKey) {
        try {
            if (_Parent == null)
                return "";
            if (propertyKey.length() <= 0)
                return null;
            SharedPreferences prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            String getValue = prefs.getString(propertyKey, "");
            return getValue.length() >= 0 ? getValue : "";

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return "";
    }

    private static void WriteProperty(String propertyKey, String property) {
        try {
            if (_Parent == null)
                return;
            if (propertyKey == null || propertyKey.length() <= 0)
                return;
            if (property == null)
                return;
            // commit writes synchronously and returns only after the value is stored, so a read
            // right after sees it.
            SharedPreferences.Editor prefEditor = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE).edit();
            prefEditor.putString(propertyKey, property);
            prefEditor.commit();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Delegates to Tools.GetDeviceUDID and gives "" when there is no context or the call throws.
     */
    private static String UDIDProduce() {
        try {
            if (_Parent == null)
                return "";

            return Tools.GetDeviceUDID(_Parent);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return "";
    }

    /**
     * Each thread performs one kind of server request, chosen by mReg from the four reg_
     * constants, and reads the shared static fields at the time it runs.
     */
    public static class ThreadTPNS extends Thread {

        public static final int reg_RegistryGCMToken = 0;
        public static final int reg_UnRegistryDevice = 1;
        public static final int reg_RegistryDevice = 2;
        public static final int reg_SyncRegistryDevice = 3;

        /**
         * Number of attempts per request; attempts follow one another without a pause, and each
         * builds a new HttpTool.
         */
        private static final int Request_Count = 6;

        private Context mContext = null;
        private int mReg = reg_RegistryGCMToken;
        private int mInterval = 0;
        private String mUID = "";

        public ThreadTPNS(Context context, String uid, int interval, int reg_Type) {
            mContext = context;
            mReg = reg_Type;
            mInterval = interval;
            mUID = uid;
            Log.i("xxxxxxxxxx", "  come in uid -----" + mUID + "    " + _GCMToken);
        }

        /**
         * Exits at once when constructed with a null context, which happens if the static context
         * was never set.
         */
        public void run() {
            try {
                if (mContext == null)
                    return;
                TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String appVer = DatabaseManagerV1.get_appver(mContext);

                String udid = UDIDProduce();
                String osver = Build.VERSION.RELEASE;
                // The model name goes into a URL query string, so its spaces are replaced with
                // %20.
                String model = Build.MODEL.replace(" ", "%20");
                String lang = Locale.getDefault().getLanguage();
                HttpTool http = null;
                // holds the server reply only when a request succeeded
                String result = "";

                switch (mReg) {
                    case reg_RegistryGCMToken: {
                        int index = 0;
                        for (index = 0; index < Request_Count; index++) {
                            http = new HttpTool(mContext);
                            // Registers the token, app id, device id and locale details;
                            // HttpTool.Get returns "" when offline or on any error, which counts
                            // as a failed attempt.
                            String response = http.Get(_ServerURL + "?cmd=reg_client&token=" + _GCMToken + "&appid=" + _PackageName
                                    + "&dev=0&udid=" + udid + "&os=android&lang=" + lang + "&osver=" + osver + "&appver=" + appVer + "&model=" + model);
                            // The registration time is stamped after every attempt, failed ones
                            // included; it is reset to 0 below if all six fail.
                            UpdateRegTime(System.currentTimeMillis() / 1000);
                            Log.i("xxxxxxxxxx", "reg_RegistryGCMToken  index" + response);
                            // Matching is case-insensitive on the whole reply, so a body such as
                            // "Login OK" or "SUCCESS" counts as accepted.
                            if (response.length() > 0 && (response.toLowerCase().contains("success") || response.toLowerCase().contains("login"))) {
                                Tools.Log.Print(2, "IOTCPushMessageService RegistryGCMToken : Success");
                                GooglePushManager.sharedGooglePushManager().notifyGoogleGCMSuccess();
                                // A uid handed in by RegistryGCMByUUID starts a second thread that
                                // maps that uid to this device once the token is accepted.
                                if (mUID != null && mUID.length() > 0) {
                                    Log.i("xxxxxxxxxx", mUID + " begin  register " + mInterval);
                                    UpdateDevice(mUID, mInterval);
                                }
                                result = response;
                                break;
                            }
                        }
                        // Here the success test is the reply text rather than the loop counter,
                        // unlike the other cases.
                        if (result.length() <= 0) {
                            Log.i("xxxxxxxxxx", "reg_RegistryGCMToken fail ");
                            UpdateRegTime(0);
                            // Clearing and saving the token makes RegGCMToken, UpdateDevice and
                            // RemoveDevice return early until a new token is registered.
                            _GCMToken = "";
                            WriteProperties();
                            GooglePushManager.sharedGooglePushManager().notifyGoogleGCMFail();
                            Tools.Log.Print(2, "IOTCPushMessageService RegistryGCMToken : Fail");
                        }
                        break;
                    }

                    case reg_UnRegistryDevice: {
                        int index = 0;
                        for (index = 0; index < Request_Count; index++) {
                            http = new HttpTool(mContext);
                            // RemoveDevice always passes an interval of 0, so this request carries
                            // interval=0.
                            String response = http.Get(_ServerURL + "?cmd=unreg_mapping&appid=" + _PackageName
                                    + "&uid=" + mUID + "&udid=" + udid + "&os=android&interval=" + mInterval);
                            // Unregister and mapping requests accept "success" or "updated" in any
                            // case, not "login".
                            if (response.length() > 0 && (response.toLowerCase().contains("success") || response.toLowerCase().contains("updated"))) {
                                Tools.Log.Print(2, "IOTCPushMessageService UnRegistryDevice : Success");
                                result = response;
                                break;
                            }
                            Log.i("xxxxxxxxxx", "reg_UnRegistryDevice  index:" + index + "  " + response);
                        }
                        // The counter reaches Request_Count only if no attempt hit the break, that
                        // is after six failures.
                        if (index == Request_Count)
                            Log.i("xxxxxxxxxx", "reg_UnRegistryDevice fail ");
                        break;
                    }

                    case reg_RegistryDevice: {
                        int index = 0;
                        for (index = 0; index < Request_Count; index++) {
                            http = new HttpTool(mContext);
                            // Maps the uid to this device's id for this app, with the interval
                            // given by the caller.
                            String response = http.Get(_ServerURL + "?cmd=reg_mapping&appid=" + _PackageName
                                    + "&uid=" + mUID + "&udid=" + udid + "&os=android&interval=" + mInterval);
                            Log.i("xxxxxxxxxx", mUID + " reg_RegistryDevice  index:" + index);
                            if (response.length() > 0 && (response.toLowerCase().contains("success") || response.toLowerCase().contains("updated"))) {
                                Tools.Log.Print(2, "IOTCPushMessageService Mapping : Success");
                                // Success and failure are both reported per uid, so
                                // GooglePushManager can tell several mapping threads apart.
                                GooglePushManager.sharedGooglePushManager().notifyGooglePush_DeviceSuccess(mUID);
                                result = response;
                                break;
                            }
                            Log.i("xxxxxxxxxx", mUID + " reg_RegistryDevice  index:" + index + "  " + response);
                        }
                        if (index == Request_Count) {
                            Log.i("xxxxxxxxxx", mUID + " reg_RegistryDevice  fail");
                            GooglePushManager.sharedGooglePushManager().notifyGooglePush_DeviceFail(mUID);
                        }
                        break;
                    }

                    case reg_SyncRegistryDevice: {
                        // The sync body puts mUID under the "udid" key, together with the current
                        // token and app id.
                        JSONObject json = new JSONObject();
                        json.put("cmd", "sync");
                        json.put("udid", mUID);
                        json.put("token", _GCMToken);
                        json.put("appid", _PackageName);
                        json.put("os", "android");

                        int index = 0;
                        for (index = 0; index < Request_Count; index++) {
                            http = new HttpTool(mContext);
                            // A new entity is built for every attempt from the same JSON text.
                            StringEntity entity = new StringEntity(json.toString());
                            String response = http.Post(_ServerURL, entity);
                            if (response.length() > 0 && (response.toLowerCase().contains("success") || response.toLowerCase().contains("updated"))) {
                                result = response;
                                break;
                            }
                            Log.i("xxxxxxxxxx", "reg_SyncRegistryDevice  index:" + index + "  " + response);
                        }
                        if (index == Request_Count) {
                            Log.i("xxxxxxxxxx", "reg_SyncRegistryDevicefail");
                        }
                        break;
                    }
                }

                // Logs the numeric request kind, for example 2 for a device mapping that failed
                // all six attempts.
                if (result.length() <= 0)
                    Tools.Log.Print(3, "TPNS call API FAIL : method type --> " + mReg);

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Starts a token registration thread only when both a token and a device id are present; the
     * uid and interval are passed on for the follow-up mapping.
     */
    public static void RegGCMToken(String uid, int interval) {
        try {
            if (_GCMToken == null || _GCMToken.length() <= 0 ||
                    _UDID == null || _UDID.length() <= 0)
                return;

            ThreadTPNS thread = new ThreadTPNS(_Parent, uid, interval, ThreadTPNS.reg_RegistryGCMToken);
            thread.start();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }


    /**
     * Same guard as RegGCMToken, then maps the uid with the given interval on a new thread; it is
     * also called from the token thread after success.
     */
    public static void UpdateDevice(String uid, int interval) {
        try {
            if (_GCMToken == null || _GCMToken.length() <= 0 ||
                    _UDID == null || _UDID.length() <= 0)
                return;

            ThreadTPNS thread = new ThreadTPNS(_Parent, uid, interval, ThreadTPNS.reg_RegistryDevice);
            thread.start();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Same guard, then removes the mapping for the uid on a new thread with an interval of 0.
     */
    public static void RemoveDevice(String uid) {
        try {
            if (_GCMToken == null || _GCMToken.length() <= 0 ||
                    _UDID == null || _UDID.length() <= 0)
                return;

            ThreadTPNS thread = new ThreadTPNS(_Parent, uid, 0, ThreadTPNS.reg_UnRegistryDevice);
            thread.start();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * One instance per attempt; each Get or Post creates its own client and shuts its connections
     * down before returning.
     */
    private static class HttpTool {

        private Context _Context = null;

        public HttpTool(Context context) {
            _Context = context;
        }

        /**
         * Returns false when there is no context, no active network or the network is not
         * connected, so requests are skipped rather than attempted offline.
         */
        private boolean IsConnected() {
            try {
                if (_Context == null)
                    return false;
                ConnectivityManager cm = (ConnectivityManager) _Context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null && info.isConnected();

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }

            return false;
        }

        private String Get(String URLstr) {
            String result = "";
            DefaultHttpClient httpClient = null;

            try {
                if (URLstr == null)
                    return result;
                if (!IsConnected())
                    return result;
                // BasicResponseHandler returns the body only for statuses below 300 and throws for
                // others, so an error status ends in the catch and the method returns "".
                httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(URLstr);
                httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
                String response = httpClient.execute(httpGet, new BasicResponseHandler());
                if (response != null) {
                    result = response;
                    // Every received reply is broadcast with the service name as action, limited
                    // to this app's package, with the body in the "result" extra.
                    Intent intent = new Intent(_ServiceName);
                    intent.setPackage(_Context.getPackageName());
                    intent.putExtra("result", response);
                    _Context.sendBroadcast(intent);
                }
                Tools.Log.Print(2, "Http Get : " + (response != null ? "SUCCESS" : "FAIL") + " --> " + URLstr);
                // The full reply body is logged at level 0, separately from the level 2 summary
                // line.
                Tools.Log.Print(0, "Http Get result : " + result.trim());

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            } finally {
                // An error status or a failed request closes the connections too.
                if (httpClient != null)
                    httpClient.getConnectionManager().shutdown();
            }

            return result;
        }

        /**
         * Same flow as Get, but sends the given entity as the request body; the sync request is
         * the only caller shown.
         */
        private String Post(String URLstr, StringEntity entity) {
            String result = "";
            DefaultHttpClient httpClient = null;

            try {
                if (URLstr == null)
                    return result;
                if (!IsConnected())
                    return result;
                httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(URLstr);
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httpPost.setEntity(entity);
                // As in Get, a status of 300 or more throws inside execute, so the caller receives
                // "" and counts the attempt as failed.
                String response = httpClient.execute(httpPost, new BasicResponseHandler());
                if (response != null) {
                    result = response;
                    Intent intent = new Intent(_ServiceName);
                    intent.setPackage(_Context.getPackageName());
                    intent.putExtra("result", response);
                    _Context.sendBroadcast(intent);
                }
                Tools.Log.Print(2, "Http Post : " + (response != null ? "SUCCESS" : "FAIL") + " --> " + URLstr);
                Tools.Log.Print(0, "Http Post result : " + result.trim());

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            } finally {
                // An error status or a failed request closes the connections too.
                if (httpClient != null)
                    httpClient.getConnectionManager().shutdown();
            }

            return result;
        }
    }
}
