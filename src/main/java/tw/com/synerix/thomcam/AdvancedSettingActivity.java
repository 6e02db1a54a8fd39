/*
 * Shows and saves advanced settings for one camera channel over a P2P tunnel. onCreate and onStart
 * look up the device from the intent's uid and channel, get its client and tunnel, and register
 * CommandCallback; onStart then sends stream, device-info and network-info requests. Replies reach
 * OnCommand through CommandCallback and fill videoQuality and _DeviceInfo. Once both are set,
 * RefreshAllSettingValues cancels a 10-second timeout and builds the panels on the UI thread. OK,
 * Cancel and Back all go through ExitThisPage, which closes the page and, for OK, saves changed
 * values on a Tools.SafeThread. The Wi-Fi button drives ModifyWIFI, which sends new credentials
 * and waits for the camera to reconnect.
 */
package tw.com.synerix.thomcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.P2PTunnelSetting;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AdvancedSettingActivity extends AppCompatActivity
{

    /**
     * Set in onCreate to the latest created instance. onStart's toast and the save thread's
     * ResetCamera call use it as their context.
     */
    public static AdvancedSettingActivity _this;

    private final static int REQUEST_CODE_ADVANCED = 0;
    private final static int REQUEST_CODE_RECORDING_SCHEDULE_SHOW = 1;
    private final static int REQUEST_CODE_RECORDING_SETTING = 2;

    private static Handler CheckversionHandler;

    /**
     * Fixed mode and encryption values that the Wi-Fi dialog passes to ModifyWIFI, so every
     * network entered on this page is sent with these two values.
     */
    private final static int WIFI_MODE_INFRA = 1;
    private final static int WIFI_ENCTYPE_WPA2_AES = 4;

    private LinearLayout pnlVideoQuality = null;
    private LinearLayout panelCameraSetting = null;
    private LinearLayout panelRecordingSetup = null;
    private LinearLayout panelDevicesSettings = null;
    private LinearLayout pnlVideoFlip = null;
    private LinearLayout pnlEnvMode = null;
    private LinearLayout pnlWiFiSetting = null;
    private LinearLayout pnlEventSetting = null;
    private LinearLayout pnlRecordSetting = null;
    private LinearLayout pnlTimeZone = null;
    private LinearLayout pnlTPNSInterval = null;
    private LinearLayout pnlForceRLYMode = null;
    private LinearLayout pnlFWUpdate = null;
    private LinearLayout pnlFormatSDCard = null;
    private LinearLayout pnlDeviceInfo = null;

    private Button btnModifySecurityCode = null;
    private Button btnFwUpgrade = null;
    private Button btnManageWiFiNetworks = null;
    private Button btnFormatSDCard = null;


    private Button btnOK = null;
    private Button btnCancel = null;

    private MetaClient.Client _Client = null;
    private P2PTunnel mTunnel = null;
    private DeviceInfo mDevice = null;
    /**
     * A fresh setting object whose _VideoQualityListener and _WifiListListener are each
     * null-checked before GetAllSettingValues and CheckWIFIStatus call them.
     */
    private P2PTunnelSetting mSetting = new P2PTunnelSetting();
    /**
     * One forwarder per activity. InitClient points it back at this page and registers it on the
     * tunnel, and onStop unregisters it.
     */
    private CommandCallback _CommandCallback = new CommandCallback();

    private TextView txtWiFiSSID = null;                                                        // WiFi SSID
    private TextView txtWiFiStatus = null;                                                      // WiFi 狀態
    private TextView txtDeviceModel = null;                                                     // DeviceModel
    private TextView txtViewMotionDetectionSetting = null;                                      // 視覺化呈現移動偵測區域
    private TextView txtViewEventNotification = null;                                           // 視覺化呈現告警通報時間
    private TextView txtViewDevicesAlarm = null;                                                // 視覺化呈現外接設備連結
    private TextView txtIpAddress = null;                                                       // IPAddress
    private TextView txtGatewayAddress = null;                                                  // GatewayAddress
    private TextView txtNetMask = null;                                                         // NetMask
    private TextView txtTextRecordingMode = null;                                               // 錄影提示模式

    private Spinner spinFileOverwriting = null;                                                 // 檔案儲存空間不足是否需要覆蓋舊有檔案設定項目
    private Spinner spinFileSizeSetting = null;                                                 // 錄影檔案大小設定
    private Spinner spinSelectCamera = null;                                                    // 選取鏡頭
    private Button btnPairing = null;
    private Spinner spinCameraOnOff = null;

    private Spinner spinBrightness = null;                                                      // 亮度調整
    private Spinner spinResolution = null;                                                      // 影像解析度
    private Spinner spinVideoQuality = null;                                                    // 影像品質
    private Spinner spinVideoFlip = null;                                                       // 影像翻轉
    private Spinner spinEnvironmentMode = null;                                                 // 環境模式
    private Spinner spinDevicesAlarm = null;                                                    // 聯結設備警報感應器控鈕
    private Spinner spinDevicesBuzzer = null;                                                   // 眼鏡狗蜂鳴器控鈕
    private Spinner spinDevicesVideoOut = null;                                                 // 眼鏡狗影像輸出控鈕
    private Spinner spinMotionDetection = null;                                                 // 移動偵測開關
    private Spinner spinEventNotification = null;                                               // 事件通知
    private Spinner spinRecordingMode = null;                                                   // 錄影模式
    private Spinner spinTimeZone = null;                                                        // 時區設定
    private Spinner spinTPNSInterval = null;                                                    // 推播定期發送間隔
    private Spinner spinForceRLYMode = null;                                                    // 中繼傳輸模式開關

    private int mTotalSize = -1;

    private int mPosition = -1;

    private int mtotalMinute = 0;

    /**
     * Filled key by key by OnCommand from two kinds of reply, or replaced whole in ModifyWIFI by
     * the tunnel's GetDeviceInfo result. It becomes non-null after the first of those replies, so
     * non-null alone does not mean every key is present.
     */
    private JSONObject _DeviceInfo = null;                                                      // 裝置連線 WiFi 訊息載體
    private JSONObject _FwupStatus = null;                                                      // 韌體狀態訊息載體

    private byte[] szTimeZoneString = null;                                                     // 時區字串儲存區
    private String[] timeZoneList = null;                                                       // 支援時區清單
    private String[] timeZoneNameList = null;                                                   // 支援時區實體名稱清單

    private String rx_status = null;                                                            // 接收端當前狀態
    private String tx_status = null;                                                            // 發送端當前狀態
    private String rx_version = null;                                                           // 接收端軟硬體版本
    private String tx_version = null;                                                           // 發送端軟體版本
    private int upgradetype = -1;

    int progressValue = 0;
    ProgressDialog mProgressDialog = null;
    Handler progressHandler = null;

    /**
     * One-shot 10-second guard that closes the page if the first replies never arrive;
     * RefreshAllSettingValues and onStop cancel it and set both fields to null.
     */
    private Timer timeOut_timer = null;
    private TimerTask timeOut_task = null;

    /**
     * -1 means no stream reply yet. OnCommand sets it from the reply's byte, and ExitThisPage
     * overwrites it with the spinner position, so it holds the device's scale before a save and
     * the spinner's scale after.
     */
    int videoQuality = -1;

    /**
     * Builds the layout, resolves the device and tunnel, and starts the timeout; the setting
     * requests are sent from onStart, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            _this = AdvancedSettingActivity.this;

            setTitle(getText(R.string.dialog_AdvancedSetting));
            // Keeps the screen on while this page is in front, so the replies and any Wi-Fi change
            // are not interrupted by the display turning off.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.advanced_settings);

            // 取出以Bundle 形式包裹的資訊
            Bundle bundle = this.getIntent().getExtras();
            // Without extras mDevice stays null and InitClient returns at once, so onStart finds
            // no client and leaves the page.
            if (bundle != null)
            {
                String uid = bundle.getString("dev_uid");
                int channel_index = bundle.getInt("camera_channel");
                mDevice = DatabaseManager.Get(uid, channel_index);
            }
            btnModifySecurityCode = findViewById(R.id.btnModifySecurityCode);
            btnModifySecurityCode.setOnClickListener(btnModifySecurityCodeOnClickListener);

            btnOK = findViewById(R.id.btnOK);
            btnOK.setOnClickListener(btnOKOnClickListener);
            btnCancel = findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(btnCancelOnClickListener);

            // Needs mDevice from the extras first, because the client is looked up by the device's
            // UID.
            InitClient();

            // Runs on the Timer's thread, so the check and the UI calls are posted to the UI
            // thread and read the fields as they are at that moment.
            timeOut_task = new TimerTask() {
                @Override
                public void run()
                {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // For example, if the stream reply arrived (videoQuality 1) but no
                            // info reply did, _DeviceInfo is still null after 10 s, so the dialog
                            // closes, the timeout toast shows and the page finishes.
                            if (videoQuality == -1 || _DeviceInfo == null) {
                                Tools.CloseWaitingDialog();
                                Toast.makeText(AdvancedSettingActivity.this, getText(R.string.tips_wifi_remote_device_timeout), Toast.LENGTH_LONG).show();
                                finish();
                            }

                        }
                    });
                }
            };
            timeOut_timer = new Timer();
            timeOut_timer.schedule(timeOut_task, 10000);


        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
            // onStop clears _Client, mDevice and mTunnel, so a page that comes back looks them up
            // again from its extras.
            Bundle bundle = getIntent().getExtras();
            if (mTunnel == null && bundle != null)
            {
                mDevice = DatabaseManager.Get(bundle.getString("dev_uid"), bundle.getInt("camera_channel"));
                InitClient();
            }
            // Requests go out only when client, device and tunnel are all present. Resetting
            // videoQuality and _DeviceInfo first makes RefreshAllSettingValues wait for this
            // visit's replies rather than earlier ones.
            if (_Client != null && mDevice != null && mTunnel != null) {
                videoQuality = -1;
                _DeviceInfo = null;
                GetAllSettingValues();
            }
            else {
                Toast.makeText(AdvancedSettingActivity._this, getString(R.string.txtNoResponse), Toast.LENGTH_LONG).show();
                // Leaves without saving; ExitThisPage(false) only calls finish().
                ExitThisPage(false);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
            videoQuality = -1;
            _DeviceInfo = null;

            // Cancelling here keeps the timeout from closing the page after it has already
            // stopped.
            if (timeOut_timer != null) {
                timeOut_timer.cancel();
                timeOut_timer = null;
            }

            if (timeOut_task != null) {
                timeOut_task.cancel();
                timeOut_task = null;
            }

            if (_Client != null)
                _Client = null;
            if (mDevice != null)
                mDevice = null;
            if (mTunnel != null)
            {
                // The callback is removed before the tunnel reference is dropped, so replies stop
                // reaching OnCommand; any that still arrive are ignored there because mTunnel is
                // null.
                mTunnel.SetGetCommandCallback(null);
                mTunnel = null;
            }


        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }


    /**
     * Shrinks the security-code button text to 12 for five locales. The match is on the full
     * "language-COUNTRY" string from getLocaleLanguage, so "de-DE" matches but German with another
     * country, such as "de-AT", keeps the default size.
     */
    private void FineTuningUI()
    {
        try
        {
            if (getLocaleLanguage().equals("de-DE") || getLocaleLanguage().equals("es-ES") || getLocaleLanguage().equals("it-IT") || getLocaleLanguage().equals("ja-JP"))
            {
                btnModifySecurityCode.setTextSize(12f);

            }
            if (getLocaleLanguage().equals("fr-FR"))
            {
                btnModifySecurityCode.setTextSize(12f);

            }

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Chains device to client (by UID) to tunnel. A null at any step stops the chain and leaves
     * the later fields as they were, which is null on first start and after onStop.
     */
    private void InitClient()
    {
        try
        {
            if (mDevice == null)
                return;
            _Client = CameraSet.GetMetaClient(mDevice.UID);
            if (_Client != null)
                mTunnel = CameraSet.GetTunnel(_Client);
            if (mTunnel != null)
            {
                // The callback forwards each reply to this page's OnCommand.
                _CommandCallback._Activity = AdvancedSettingActivity.this;
                mTunnel.SetGetCommandCallback(_CommandCallback);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Called from RefreshAllSettingValues on the UI thread. It can run more than once per visit,
     * once for each reply that arrives after both values are set, and each run rebuilds the
     * adapters and selections from the current values.
     */
    private void InitPanels()
    {
        try
        {
            initVideoQualityPanel();                                                                // 影像品質設定
            initTPNSPanel();                                                                        // TPNS
            initDeviceInfoPanel();                                                                  // 鏡頭遠端裝置訊息
            initWiFiPanel();                                                                        // WiFi
            // The forced-relay panel is built and made visible only in debugger mode; ExitThisPage
            // reads its spinner under the same check.
            if (DatabaseManager._SystemInfo._IsDebuggerMode == true)
                initForceRLYModePanel();                                                            // 關閉 P2P
            FineTuningUI();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }

    }

    /**
     * Sends the three requests and returns at once. The replies arrive later through OnCommand,
     * and the waiting dialog is closed either by RefreshAllSettingValues once both values are in,
     * or by the timeout.
     */
    private void GetAllSettingValues()
    {
        try
        {
            Tools.ShowWaitingDialog(this, "", getString(R.string.refreshing));
            byte[] _command_0 = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(mDevice.ChannelIndex);
            byte[] _command_1 = new byte[64];
            byte[] _command_2 = new byte[64];

            mTunnel.SendCommand(mDevice.ChannelIndex, P2PCommand.IOTYPE_GETSTREAMCTRL_REQ, _command_0, 2);
            mTunnel.SendCommand(mDevice.ChannelIndex, P2PCommand.IOTYPE_DEVINFO_REQ, _command_1, 2);
            mTunnel.SendCommand(mDevice.ChannelIndex, P2PCommand.IOTYPE_NETINFO_REQ, _command_2, 2);

            if (mSetting._VideoQualityListener != null)
                mSetting._VideoQualityListener.Get();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * If the layout hides this panel, spinTPNSInterval stays null, ExitThisPage reads -1 and the
     * stored interval is left unchanged.
     */
    private void initTPNSPanel()
    {
        try
        {
            pnlTPNSInterval = findViewById(R.id.panelTPNSInterval);
            if (pnlTPNSInterval.getVisibility() != View.VISIBLE)
                return;

            // TPNS
            ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.TPNSInterval, R.layout.spinner_item);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinTPNSInterval = findViewById(R.id.spinTPNSInterval);
            spinTPNSInterval.setAdapter(arrayAdapter);
            // Uses the stored interval as a list position when it is below the entry count,
            // otherwise position 2; a stored 7 with five entries shows position 2.
            spinTPNSInterval.setSelection((mDevice.TpnsInterval < arrayAdapter.getCount() ? mDevice.TpnsInterval : 2));

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Binds the Wi-Fi views; the button asks for an SSID and password and hands them to ModifyWIFI.
     */
    private void initWiFiPanel()
    {
        try
        {
            pnlWiFiSetting = findViewById(R.id.panelWiFiSetting);
            txtWiFiSSID = findViewById(R.id.txtWiFiSSID);
            txtWiFiStatus = findViewById(R.id.txtWiFiStatus);
            btnManageWiFiNetworks = findViewById(R.id.btnManageWiFiNetworks);
            btnManageWiFiNetworks.setOnClickListener(btnManageWiFiNetworksOnClickListener);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Collects an SSID and a password in a dialog; nothing is sent until OK is pressed.
     */
    private View.OnClickListener btnManageWiFiNetworksOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final EditText edtSSID = MainActivity.NewField(AdvancedSettingActivity.this, R.string.txtSSID, false);
            final EditText edtPassword = MainActivity.NewField(AdvancedSettingActivity.this, R.string.txtPassword, true);
            new AlertDialog.Builder(AdvancedSettingActivity.this).setTitle(R.string.txtManageWiFi)
                    .setView(MainActivity.NewForm(AdvancedSettingActivity.this, edtSSID, edtPassword))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String ssid = edtSSID.getText().toString();
                            // The entered SSID is both the network name sent to the camera and the
                            // label shown in txtWiFiSSID.
                            ModifyWIFI(ssid, ssid, edtPassword.getText().toString(), WIFI_MODE_INFRA, WIFI_ENCTYPE_WPA2_AES);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    };

    /**
     * Reflects the tunnel's current forced-relay flag in the spinner: position 0 when it is on, 1
     * when it is off, the same mapping ExitThisPage reads back.
     */
    private void initForceRLYModePanel()
    {
        try
        {
            pnlForceRLYMode = findViewById(R.id.panelForceRLYModeSetting);
            pnlForceRLYMode.setVisibility(View.VISIBLE);

            ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.camera_onoff, R.layout.spinner_item);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinForceRLYMode = findViewById(R.id.spinForceRLYMode);
            spinForceRLYMode.setAdapter(arrayAdapter);
            spinForceRLYMode.setSelection((mTunnel.GetForceRLYMode() ? 0 : 1));

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Returns until the stream reply has set videoQuality, so the quality spinner stays null and
     * unsaved if that reply never arrives.
     */
    private void initVideoQualityPanel()
    {
        try
        {
            pnlVideoQuality = findViewById(R.id.panelVideoQualitySetting);
            if (pnlVideoQuality.getVisibility() != View.VISIBLE || mTunnel == null || videoQuality == -1)
                return;
            // Turns the device's value into a spinner position: 1 becomes position 0 and any other
            // value becomes 1, so 2 gives 1. This is written into the device record now, and
            // ExitThisPage compares the chosen position against it and sends position + 1, so
            // position 0 is sent as 1 and position 1 as 2.
            mDevice.VideoQuality = (videoQuality == 1 ? 0 : 1);
            // VideoQuality
            ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.video_quality, R.layout.spinner_item);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinVideoQuality = findViewById(R.id.spinVideoQuality);
            spinVideoQuality.setAdapter(arrayAdapter);

            // Falls back to position 0 when the derived position is past the list; with a
            // one-entry list, position 1 shows as 0.
            spinVideoQuality.setSelection((mDevice.VideoQuality < spinVideoQuality.getAdapter().getCount() ? mDevice.VideoQuality : 0));
            spinVideoQuality.setEnabled(true);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }


    /**
     * Needs _DeviceInfo; the text views are looked up only here, which is why RefreshDeviceInfo
     * checks each one for null.
     */
    private void initDeviceInfoPanel()
    {
        try
        {
            pnlDeviceInfo = findViewById(R.id.panelDeviceInfo);
            if (pnlDeviceInfo.getVisibility() != View.VISIBLE || mTunnel == null || _DeviceInfo == null)
                return;

            // Device Info
            txtDeviceModel = findViewById(R.id.txtDeviceModel);
            txtIpAddress = findViewById(R.id.txtIpAddress);
            txtGatewayAddress = findViewById(R.id.txtGatewayAddress);
            txtNetMask = findViewById(R.id.txtNetMask);

            txtDeviceModel.setTextSize(12f);

            // The placeholder is replaced in the same call by RefreshDeviceInfo, since _DeviceInfo
            // is known to be non-null here; the bold italic style stays.
            txtDeviceModel.setText(getText(R.string.tips_wifi_retrieving));
            txtIpAddress.setText(getText(R.string.tips_wifi_retrieving));
            txtGatewayAddress.setText(getText(R.string.tips_wifi_retrieving));
            txtNetMask.setText(getText(R.string.tips_wifi_retrieving));

            txtDeviceModel.setTypeface(null, Typeface.BOLD_ITALIC);
            txtIpAddress.setTypeface(null, Typeface.BOLD_ITALIC);
            txtGatewayAddress.setTypeface(null, Typeface.BOLD_ITALIC);
            txtNetMask.setTypeface(null, Typeface.BOLD_ITALIC);

            RefreshDeviceInfo();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }

    }


    /**
     * Back leaves without saving; finish() runs inside ExitThisPage, and the key is then also
     * passed to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                ExitThisPage(false);
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
            getResources().getConfiguration();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Only this path saves; Cancel and Back call ExitThisPage(false).
     */
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ExitThisPage(true);
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ExitThisPage(false);
        }
    };

    /**
     * Shows a connecting dialog, then hands the device and tunnel to MainActivity.resetupPassword
     * to change the camera's code.
     */
    private View.OnClickListener btnModifySecurityCodeOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getText(R.string.connstus_connecting).toString());
                MainActivity.resetupPassword(AdvancedSettingActivity.this, mDevice, mTunnel);
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };


    /**
     * finish() is in the finally block, so the page closes whether ok is true or false and even if
     * building or starting the save thread throws. With ok, the save is started first and may
     * still be running after the page has closed.
     */
    private void ExitThisPage(boolean ok)
    {
        try
        {
            if (ok)
            {
                Tools.SafeThread st = new Tools.SafeThread(this, Tools.GetFunctionName(new Object(){}.getClass()))
                {
                    // The thread keeps its own tunnel and device, taken here on the UI thread:
                    // onStop clears the page's fields once finish() has closed it, while the save goes on.
                    private final P2PTunnel mTunnel = AdvancedSettingActivity.this.mTunnel;
                    private final DeviceInfo mDevice = AdvancedSettingActivity.this.mDevice;

                    @Override
                    public void Processor()
                    {
                        // Writes the chosen position into the activity's videoQuality field; a
                        // panel that was never built gives -1 for that value.
                        videoQuality = (spinVideoQuality != null ? spinVideoQuality.getSelectedItemPosition() : -1);
                        int TPNSInterval = (spinTPNSInterval != null ? spinTPNSInterval.getSelectedItemPosition() : -1);


                        if (mTunnel != null && mDevice != null) {

                            // Sends the stream request only when the choice differs from the
                            // stored position, with 3000 as the command's last argument. For
                            // example, stored 0 and chosen 1 sends the byte 2.
                            if (videoQuality >= 0 && mDevice.VideoQuality != videoQuality) {
                                byte[] setQuality = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(mDevice.ChannelIndex, (byte)(videoQuality + 1));
                                mTunnel.SendCommand(mDevice.ChannelIndex, P2PCommand.IOTYPE_SETSTREAMCTRL_REQ, setQuality, 1000*3);
                            }

                            // The interval is only changed in the device record here; UpdateDevice
                            // below stores it.
                            if (TPNSInterval >= 0 && mDevice.TpnsInterval != TPNSInterval)
                                mDevice.TpnsInterval = TPNSInterval;

                            if (DatabaseManager._SystemInfo._IsDebuggerMode == true)
                            {
                                // Position 0 turns forced relay mode on, and position 1 turns it off.
                                mTunnel.SetForceRLYMode(spinForceRLYMode.getSelectedItemPosition() == 0);
                            }

                            // A quality panel that was never built leaves the stored quality as it is.
                            if (videoQuality >= 0)
                                mDevice.VideoQuality = videoQuality;

                            // 如果使用 RLY 模式要立即推送設定模式
                            if (mTunnel.GetForceRLYMode() == true)
                                MainActivity.ResetCamera(AdvancedSettingActivity._this, mDevice, mTunnel);
                            // Stores the whole device record on every OK, even when no value
                            // changed.
                            MainActivity.UpdateDevice(mDevice);
                        }
                    }
                    @Override
                    public void PostProcessorUI()
                    {
                        // Confirms the save with a short toast from the thread's PostProcessorUI
                        // step.
                        Toast.makeText(AdvancedSettingActivity.this, getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();
                    }
                };
                try
                {
                    st.start();
                }
                catch (Exception ex)
                {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        finally
        {
            finish();
        }
    }

    /**
     * Builds "language-COUNTRY" from the default locale, for example "fr-FR"; on an exception it
     * returns an empty string, which matches none of the FineTuningUI checks.
     */
    public String getLocaleLanguage()
    {
        try
        {
            Locale locale = Locale.getDefault();
            return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return "";
    }

    /**
     * Sends new Wi-Fi credentials to the camera, then on a SafeThread toggles the phone's Wi-Fi
     * and polls for up to 90 seconds until the tunnel is back and device info can be read.
     * PostProcessorUI then rechecks and refreshes the views.
     */
    public void ModifyWIFI(final String _ssid, String ssidText, final String _wifi_password, final int _mode, final int _enctype)
    {
        try
        {
            // With no tunnel nothing changes, and no dialog or thread is started.
            if (mTunnel == null)
                return;
            // The views show the new SSID and a connecting status before the camera confirms
            // anything. The button stays disabled until CheckWIFIStatus finds the connection not
            // ready.
            txtWiFiSSID.setText(ssidText);
            txtWiFiSSID.setTypeface(null, Typeface.BOLD);
            txtWiFiStatus.setText(getText(R.string.tips_wifi_connecting));
            txtWiFiSSID.invalidate();
            txtWiFiStatus.setText(getText(R.string.tips_wifi_connecting));
            btnManageWiFiNetworks.setEnabled(false);

            Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getString(R.string.tips_wifi_connecting));
            final Tools.SafeThread _st_command = new Tools.SafeThread(this, Tools.GetFunctionName(new Object(){}.getClass()))
            {
                @Override
                public void Processor()
                {
                    // Credentials go to the camera first; 200 is passed as the call's last
                    // argument, followed by a 200 ms pause.
                    mTunnel.SetWifi(_ssid, _wifi_password, _mode, _enctype, 200);
                    Sleep(200);
                    // Turned off for the reconnection and set back to true in PostProcessorUI.
                    NetworkStateReceiver._IsActive = false;
                    WifiManager _wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // When the phone's Wi-Fi is on, the tunnel is stopped and Wi-Fi is turned off,
                    // then the code waits up to 100 × 10 ms, about one second, for it to report
                    // off before turning it back on. If Wi-Fi was already off, none of this
                    // happens and the tunnel is not stopped.
                    if (_wifiManager.isWifiEnabled())
                    {
                        mTunnel.Stop();
                        _wifiManager.setWifiEnabled(false);
                        for (int i=0; i<100; i++)
                        {
                            if (_wifiManager.isWifiEnabled() == false)
                                break;
                            Sleep(10);
                        }
                        Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getText(R.string.tips_wifi_waitingnetwork).toString());
                        _wifiManager.setWifiEnabled(true);
                    }

                    JSONObject _device_info = null;
                    boolean _connected_wifi = false;
                    long _check_timestamp = System.currentTimeMillis();
                    while(true)
                    {
                        try
                        {
                            // Limit is 1000 × 60 × 1.5 = 90000 ms, or 90 seconds. Each pass sleeps
                            // 100 ms, and an exception in a pass is logged and the loop goes on
                            // until the limit.
                            if ((System.currentTimeMillis() - _check_timestamp) >= (1000*60*1.5))
                                break;
                            Sleep(100);

                            NetworkInfo netInfo = Tools.IsNetworkAvailable(AdvancedSettingActivity.this);
                            // Sampled before Start is called in the same pass, so a tunnel that
                            // comes up after Start is seen on the next pass.
                            boolean _is_tunnel_connect = mTunnel.IsConnected(mDevice.ChannelIndex);

                            if (netInfo == null)
                                Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getString(R.string.tips_wifi_waitingnetwork), false);

                            // Keeps waiting while the phone has no network or it is not connected
                            // yet.
                            if (netInfo == null || !netInfo.isConnected())
                                continue;

                            // Called on every pass that finds the network up, including passes
                            // before the tunnel reports connected.
                            mTunnel.Start();
                            if (!_is_tunnel_connect)
                                Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getString(R.string.tips_wifi_connecting), false);

                            if (_is_tunnel_connect)
                                Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getString(R.string.tips_wifi_retrieving), false);

                            if (!_is_tunnel_connect)
                                continue;
                            // Waits up to 5 seconds for device info. A non-null result ends the
                            // loop and replaces _DeviceInfo, including any values OnCommand had
                            // built.
                            _device_info = mTunnel.GetDeviceInfo(mDevice.ChannelIndex, (1000*5));
                            _connected_wifi = (_device_info != null);
                            if (!_connected_wifi)
                                continue;
                            _DeviceInfo = _device_info;
                            break;
                        }
                        catch (Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }

                    // Releases the tunnel when the loop ended without device info or the tunnel is
                    // not connected on this channel.
                    if (!_connected_wifi || mTunnel.IsConnected(mDevice.ChannelIndex) == false)
                        mTunnel.Release();
                }
                @Override
                public void PostProcessorUI()
                {
                    NetworkStateReceiver._IsActive = true;
                    // If not ready, it retries up to twice, each with a 2-second GetDeviceInfo;
                    // for example, a failed first check and a good first retry leave the loop when
                    // i is 1.
                    boolean is_ready = CheckWIFIStatus();
                    for (int i=0; i<2; i++)
                    {
                        if (is_ready)
                            break;
                        _DeviceInfo = mTunnel.GetDeviceInfo(mDevice.ChannelIndex, 2000);
                        is_ready = CheckWIFIStatus();
                    }
                    RefreshDeviceInfo();
                    Tools.CloseWaitingDialog();

                    // Warns when the phone has no network or the camera's connection could not be
                    // confirmed, even though the dialog has already closed.
                    if (Tools.IsNetworkAvailable(AdvancedSettingActivity.this) == null || !is_ready)
                        Toast.makeText(AdvancedSettingActivity.this, getString(R.string.tips_wifi_connect_check), Toast.LENGTH_LONG).show();

                }
            };
            _st_command.start();

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Ready means the tunnel is connected on this channel and _DeviceInfo has non-empty gateway,
     * device address and netmask. Info from the model reply alone lacks those keys, so it counts
     * as not ready. The status text and button are updated either way, and the button is enabled
     * only when not ready.
     */
    public boolean CheckWIFIStatus()
    {
        boolean ret = false;

        try
        {
            ret = (mTunnel.IsConnected(mDevice.ChannelIndex) && _DeviceInfo != null);


            if (ret)
            {
                if (_DeviceInfo.optString("gateway_ipaddr", "").length() <= 0 || _DeviceInfo.optString("device_ipaddr", "").length() <= 0 || _DeviceInfo.optString("netmask", "").length() <= 0)
                    ret = false;
            }

            txtWiFiStatus.setText(ret ? MainActivity.GetConnectStatus(mTunnel, mDevice.ChannelIndex) : getString(R.string.tips_wifi_disconnect));
            btnManageWiFiNetworks.setEnabled(!ret);

            if (ret && mSetting._WifiListListener != null)
                mSetting._WifiListListener.Get();

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            // Returns false on an exception, though the views may already have been partly
            // updated.
            return false;
        }
        return ret;
    }

    /**
     * Copies each value from _DeviceInfo into the device record only when the stored string is
     * shorter than 3 characters, so a stored value of 3 or more characters is kept even if the
     * camera now reports another one. A missing key gives an empty string.
     */
    public void RefreshDeviceInfo()
    {
        try
        {
            if (_DeviceInfo == null)
                return;
            if (mDevice.DeviceModelName.length() < 3)
                mDevice.DeviceModelName = _DeviceInfo.optString("model", "");
            if (mDevice.DeviceModelVersion.length() < 3)
                mDevice.DeviceModelVersion = _DeviceInfo.optString("version", "");
            if (mDevice.DeviceIP.length() < 3)
                mDevice.DeviceIP = _DeviceInfo.optString("device_ipaddr", "");
            if (mDevice.DeviceGatewayIP.length() < 3)
                mDevice.DeviceGatewayIP = _DeviceInfo.optString("gateway_ipaddr", "");
            if (mDevice.DeviceNetmask.length() < 3)
                mDevice.DeviceNetmask = _DeviceInfo.optString("netmask", "");
            if (txtDeviceModel != null)
                txtDeviceModel.setText(mDevice.DeviceModelName);
            if (txtIpAddress != null)
                txtIpAddress.setText(mDevice.DeviceIP);
            if (txtGatewayAddress != null)
                txtGatewayAddress.setText(mDevice.DeviceGatewayIP);
            if (txtNetMask != null)
                txtNetMask.setText(mDevice.DeviceNetmask);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }

    }

    /**
     * Forwards every reply while _Activity is set. _Activity is set in InitClient and not cleared
     * here; replies stop when onStop removes the callback from the tunnel.
     */
    private class CommandCallback extends P2PTunnel.ICommandCallback
    {
        private AdvancedSettingActivity _Activity = null;
        @Override
        public void OnData(int _command_type, int _channel_index, byte[] data)
        {
            if (_Activity != null)
                _Activity.OnCommand(_command_type, _channel_index, data);
        }
    }

    /**
     * Every reply, of any type, ends in RefreshAllSettingValues, so the panels are built by
     * whichever reply completes the pair of videoQuality and _DeviceInfo.
     */
    private void OnCommand(int _command_type, int channelIndex, byte[] data)
    {
        try
        {
            Tools.Log.Print(0, "AdvancedSetting OnCommand : " + _command_type);
            if (mTunnel == null)
                return;
            switch (_command_type)
            {
                // Reads three 16-byte fields at offsets 4, 20 and 36 (bytes 4 to 51) as trimmed
                // strings. A reply shorter than 52 bytes makes arraycopy throw, which is logged
                // and skips the refresh.
                case 1083:
                    if (_DeviceInfo == null)
                        _DeviceInfo = new JSONObject();
                    byte[] _temp_0 = new byte[16];
                    byte[] _temp_1 = new byte[16];
                    byte[] _temp_2 = new byte[16];
                    System.arraycopy(data, 4, _temp_0, 0, _temp_0.length);
                    System.arraycopy(data, 4+16, _temp_1, 0, _temp_0.length);
                    System.arraycopy(data, 4+16+16, _temp_2, 0, _temp_0.length);

                    _DeviceInfo.put("device_ipaddr",  Tools.ExtTrim(_temp_0));
                    _DeviceInfo.put("gateway_ipaddr", Tools.ExtTrim(_temp_1));
                    _DeviceInfo.put("netmask", Tools.ExtTrim(_temp_2));
                    break;

                // Bytes 0 to 31 are the model string, and little-endian ints at offsets 32, 36, 40
                // and 44 give version, tx_version, total storage and free storage, so the reply
                // needs at least 48 bytes.
                case 817:
                    if (_DeviceInfo == null)
                        _DeviceInfo = new JSONObject();
                    byte[] _temp_3 = new byte[32];
                    int _storage_total = P2PCommand.Packet.byteArrayToInt_Little(data, 40);
                    int _storage_free = P2PCommand.Packet.byteArrayToInt_Little(data, 44);
                    System.arraycopy(data, 0, _temp_3, 0, _temp_3.length);

                    _DeviceInfo.put("model", Tools.ExtTrim(_temp_3));
                    _DeviceInfo.put("version", P2PCommand.Packet.byteArrayToInt_Little(data, 32));
                    _DeviceInfo.put("tx_version", P2PCommand.Packet.byteArrayToInt_Little(data, 36));
                    _DeviceInfo.put("storage_total", _storage_total);
                    _DeviceInfo.put("storage_free", _storage_free);
                    break;
                // Takes the byte at offset 4 as a signed Java byte; any value other than -1 counts
                // as a received reply.
                case 803:
                    videoQuality = data[4];
                    break;
            }
            RefreshAllSettingValues();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }

    }

    /**
     * Does nothing until both videoQuality and _DeviceInfo are set. After that it cancels the
     * timeout, then closes the waiting dialog and builds the panels on the UI thread, since it is
     * reached from the tunnel's callback.
     */
    private void RefreshAllSettingValues()
    {
        try
        {
            if (videoQuality ==-1 || _DeviceInfo == null)
                return;

            if (timeOut_timer != null) {
                timeOut_timer.cancel();
                timeOut_timer = null;
            }
            if (timeOut_task != null) {
                timeOut_task.cancel();
                timeOut_task = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Tools.CloseWaitingDialog();
                    InitPanels();
                }
            });

        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
