/*
 * Drives the camera list screen. onCreate opens the database, reads push settings, starts
 * CameraSet and connects every stored camera, then refreshes the list every second through a
 * main-thread handler until onDestroy stops it and finishes CameraSet. Tapping a row opens a menu
 * leading to EventListActivity, AdvancedSettingActivity or removal, and the add dialog stores,
 * connects and maps a new camera. The static helpers need no instance, but GetConnectStatus reads
 * strings through _this, which onCreate sets. The LAN search and the password change run on
 * Tools.SafeThread and show their results on the UI thread.
 */
package tw.com.synerix.thomcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.IOTCPushMessageService2;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The start: lists the stored cameras with their connection state, connects each one, adds and
 * removes cameras, and opens a camera's events or advanced settings.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and never cleared. GetConnectStatus dereferences it, so calling that before
     * any MainActivity was created throws.
     */
    public static MainActivity _this;

    private static final int STATUS_REFRESH_MS = 1000;
    private static final int LAN_SEARCH_TIMEOUT = 3000;
    private static final int SET_PASSWORD_TIMEOUT = 5000;

    /**
     * Parallel to the adapter rows: list position i is _Devices.get(i). RefreshList replaces both
     * together.
     */
    private ArrayList<DeviceInfo> _Devices = new ArrayList<DeviceInfo>();
    private ArrayAdapter<String> _Adapter;
    private final Handler _Handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each run, so a single call to run starts a refresh every second on
     * the main looper. Only the removeCallbacks in onDestroy stops it.
     */
    private final Runnable _RefreshStatus = new Runnable() {
        @Override
        public void run() {
            RefreshList();
            _Handler.postDelayed(this, STATUS_REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            _this = this;

            // Must come before the GetAll loop below; without it that query would only log an
            // exception and no camera would be connected.
            DatabaseManager.Initial(this);
            IOTCPushMessageService2._ServerURL = getString(R.string.tpns_server_url);
            IOTCPushMessageService2.ReadProperties(this);
            CameraSet.Initial();

            _Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
            ListView cameraListView = findViewById(R.id.cameraListView);
            cameraListView.setAdapter(_Adapter);
            cameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes _Devices, which matches the adapter only because
                    // RefreshList swaps both at the same time.
                    ShowCameraMenu(_Devices.get(position));
                }
            });
            findViewById(R.id.btnAddCamera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAddCameraDialog();
                }
            });

            // Each start reconnects every stored channel with its saved user and password.
            for (DeviceInfo dev : DatabaseManager.GetAll()) {
                CameraSet.CreateCamera(this, dev.UID, dev.ChannelIndex, dev.User, dev.Password);
            }
            // Does the first refresh now instead of after a second; run also schedules the next
            // one.
            _RefreshStatus.run();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Without this the handler would keep posting the refresh after the activity is gone.
            _Handler.removeCallbacks(_RefreshStatus);
            CameraSet.Finish();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * One row per stored camera: its UID and connection state, rebuilt when either changed.
     */
    private void RefreshList() {
        ArrayList<DeviceInfo> devices = DatabaseManager.GetAll();
        ArrayList<String> rows = new ArrayList<String>();
        for (DeviceInfo dev : devices) {
            // Each row is the UID, a newline and the state text. Two channels of one camera share
            // the tunnel looked up by UID and differ only in the channel passed to IsConnected.
            rows.add(dev.UID + "\n" + GetConnectStatus(CameraSet.GetTunnel(dev.UID), dev.ChannelIndex));
        }

        ArrayList<String> shown = new ArrayList<String>();
        for (int i = 0; i < _Adapter.getCount(); i++) {
            shown.add(_Adapter.getItem(i));
        }
        // Compares the full row texts, so the adapter is rebuilt only when a camera is added or
        // removed or a state string changes. For example, a camera going from connecting to
        // offline changes its row and triggers clear and addAll, while an unchanged tick does
        // nothing.
        if (!rows.equals(shown)) {
            _Devices = devices;
            _Adapter.clear();
            _Adapter.addAll(rows);
        }
    }

    private void ShowCameraMenu(final DeviceInfo dev) {
        // The item order fixes what which means: 0 opens events, 1 opens advanced settings, 2
        // removes the camera.
        String[] items = {getString(R.string.txtEvents), getString(R.string.dialog_AdvancedSetting), getString(R.string.txtRemoveCamera)};
        new AlertDialog.Builder(this).setTitle(dev.UID).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 2) {
                    ConfirmRemove(dev);
                    return;
                }
                Bundle bundle = new Bundle();
                // The target page receives the camera through these two extras.
                bundle.putString("dev_uid", dev.UID);
                bundle.putInt("camera_channel", dev.ChannelIndex);
                Class<?> page = (which == 0 ? EventListActivity.class : AdvancedSettingActivity.class);
                startActivity(new Intent(MainActivity.this, page).putExtras(bundle));
            }
        }).show();
    }

    private void ConfirmRemove(final DeviceInfo dev) {
        new AlertDialog.Builder(this).setTitle(dev.UID).setMessage(R.string.txtRemoveConfirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes this channel in CameraSet, then deletes every stored channel of
                        // the UID and its push mapping, and redraws the list.
                        CameraSet.Remove(dev.UID, dev.ChannelIndex);
                        DatabaseManager.Remove(dev.UID);
                        IOTCPushMessageService2.RemoveDevice(dev.UID);
                        RefreshList();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * UID and security code; Search LAN fills the UID with one of the cameras found.
     */
    private void ShowAddCameraDialog() {
        final EditText edtUID = NewField(this, R.string.txtUID, false);
        final EditText edtPassword = NewField(this, R.string.txtPassword, true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.txtAddCamera).setView(NewForm(this, edtUID, edtPassword))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The UID is trimmed but the password is passed as typed, so spaces in it
                        // are kept.
                        AddCamera(edtUID.getText().toString().trim(), edtPassword.getText().toString());
                    }
                }).setNeutralButton(R.string.txtSearchLan, null).setNegativeButton(R.string.cancel, null).show();
        // The search keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchLan(edtUID);
            }
        });
    }

    private void SearchLan(final EditText edtUID) {
        // The waiting dialog stays up for the whole search, up to LAN_SEARCH_TIMEOUT ms, and
        // PostProcessorUI closes it.
        Tools.ShowWaitingDialog(this, "", getString(R.string.txtSearchLan));
        new Tools.SafeThread(this, Tools.GetFunctionName(new Object() {
        }.getClass())) {
            private final ArrayList<String> _UIDs = new ArrayList<String>();

            @Override
            public void Processor() {
                // Runs off the UI thread. A null result is handled like an empty one.
                JSONArray found = CameraSet.SearchByLan(LAN_SEARCH_TIMEOUT);
                for (int i = 0; found != null && i < found.length(); i++) {
                    _UIDs.add(found.optJSONObject(i).optString("uid"));
                }
            }

            @Override
            public void PostProcessorUI() {
                Tools.CloseWaitingDialog();
                // Picking an entry only fills the UID field of the add dialog, which is still
                // open; nothing is stored until OK is pressed there. When no camera was found, the
                // chooser opens with no items.
                final String[] uids = _UIDs.toArray(new String[0]);
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.txtSearchLan).setItems(uids, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edtUID.setText(uids[which]);
                    }
                }).show();
            }
        }.start();
    }

    /**
     * Stores the camera, connects it and maps it on the push server.
     */
    private void AddCamera(String uid, String password) {
        // An empty UID, after trimming, adds nothing and shows no message.
        if (uid.length() <= 0) {
            return;
        }
        // The new record starts from DeviceInfo defaults: channel 0, user admin and interval 0.
        DeviceInfo dev = new DeviceInfo();
        dev.UID = uid;
        dev.Password = password;
        // Saved first so that the refresh below already lists it. Save replaces an existing
        // channel 0 row of this UID, so adding a known camera again updates its password.
        DatabaseManager.Save(dev);
        CameraSet.CreateCamera(this, dev.UID, dev.ChannelIndex, dev.User, dev.Password);
        IOTCPushMessageService2.UpdateDevice(dev.UID, dev.TpnsInterval);
        RefreshList();
    }

    /**
     * Stores the camera's record and maps it again on the push server with its interval.
     */
    public static void UpdateDevice(DeviceInfo dev) {
        DatabaseManager.Save(dev);
        IOTCPushMessageService2.UpdateDevice(dev.UID, dev.TpnsInterval);
    }

    /**
     * Reconnects the camera, so that a changed relay mode takes effect.
     */
    public static void ResetCamera(Activity activity, DeviceInfo dev, P2PTunnel tunnel) {
        // Stops the old tunnel before connecting again with the stored credentials.
        tunnel.Stop();
        CameraSet.CreateCamera(activity, dev.UID, dev.ChannelIndex, dev.User, dev.Password);
    }

    /**
     * Connecting takes priority over everything else. Otherwise a missing tunnel, or a channel
     * that is not connected, reads offline. A connected channel shows relay only for MODE_RELAY;
     * any other mode shows as P2P.
     */
    public static String GetConnectStatus(P2PTunnel tunnel, int channel) {
        if (tunnel != null && tunnel.IsConnecting()) {
            return _this.getString(R.string.connstus_connecting);
        }
        if (tunnel == null || !tunnel.IsConnected(channel)) {
            return _this.getString(R.string.connstus_offline);
        }
        return _this.getString(tunnel.GetConnectMode() == P2PTunnel.MODE_RELAY ? R.string.connstus_connected_relay : R.string.connstus_connected_p2p);
    }

    /**
     * Asks for the old and the new security code and has the camera change it; the new one is
     * stored once the camera accepted it.
     */
    public static void resetupPassword(final Activity activity, final DeviceInfo dev, final P2PTunnel tunnel) {
        // Closes any waiting dialog first so that it does not cover this form.
        Tools.CloseWaitingDialog();
        final EditText edtOld = NewField(activity, R.string.txtOldPassword, true);
        final EditText edtNew = NewField(activity, R.string.txtNewPassword, true);
        new AlertDialog.Builder(activity).setTitle(R.string.txtModifySecurityCode).setView(NewForm(activity, edtOld, edtNew))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newPass = edtNew.getText().toString();
                        final String oldPass = edtOld.getText().toString();
                        new Tools.SafeThread(activity, Tools.GetFunctionName(new Object() {
                        }.getClass())) {
                            private boolean _Changed = false;

                            @Override
                            public void Processor() {
                                // A null tunnel counts as a failure. The record is saved on this
                                // background thread, and only when SetPassword returned true, so a
                                // refused change leaves the stored code unchanged.
                                _Changed = tunnel != null && tunnel.SetPassword(oldPass, newPass, SET_PASSWORD_TIMEOUT);
                                if (_Changed) {
                                    dev.Password = newPass;
                                    DatabaseManager.Save(dev);
                                }
                            }

                            @Override
                            public void PostProcessorUI() {
                                // Runs on the UI thread after Processor and reports the outcome
                                // held in _Changed.
                                Toast.makeText(activity, _Changed ? R.string.tips_modify_security_code_ok : R.string.tips_modify_security_code_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }.start();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    static EditText NewField(Activity activity, int hint, boolean password) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        // The password variation only takes effect together with TYPE_CLASS_TEXT, so the class bit
        // is always set.
        field.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        return field;
    }

    static LinearLayout NewForm(Activity activity, EditText first, EditText second) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(first);
        form.addView(second);
        return form;
    }
}
