/*
 * Shows a camera's recorded events in a list, fetched over a P2P tunnel for the time window and
 * channel held in SearchEventActivity's static fields. Refresh binds the shared adapter and asks
 * it for events. GetEventList clears the rows unless more mode is on, fetches a JSON array on a
 * worker thread, filters it by channel and hands the rows to the UI thread, where they are sorted
 * newest first. A page whose size is a multiple of 160 turns on more mode and adds a load-more
 * row; clicking that row fetches the older page. Static fields that EventListActivity sets before
 * adding the fragment carry state between the parts, and Refresh does nothing unless _this points
 * at a live fragment.
 */
package tw.com.synerix.thomcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFragmentOld extends Fragment
{
    private static final String TAG = EventFragmentOld.class.getSimpleName();

    /**
     * A negative value lists all channels. Refresh copies this value from
     * SearchEventActivity._Channel, and the parse loop then keeps only events whose zero-based
     * channel equals it.
     */
    public static int _ChannelIndex = -1; // total channel
    /**
     * Counted in seconds, and every use multiplies it by 1000 to get milliseconds: 3600 * 1000 =
     * 3,600,000 ms, so * 8 gives 28,800,000 ms and * 24 gives 86,400,000 ms.
     */
    private static long _DefaultInterval = 3600; // default interval 1 hour

    private View _ContentView = null;
    private ListView _EventListView = null;
    private TextView _tvDeviceName = null,_tvTimeSection = null;
    private ImageView _btnEventSearch = null;

    /**
     * The live instance, which the static Refresh and the adapter reach through this field.
     * onCreateView and onResume set it and onStop clears it, so Refresh does nothing after the
     * fragment stops.
     */
    public static EventFragmentOld _this;
    public static AlertEvent _CurrentEvent = null;
    public static MetaClient.Client _Client = null;
    public static P2PTunnel _Tunnel = null;
    public static OneDayEventContent _EventContent = null;
    public static DeviceInfo mDevice = null;

    /**
     * Static guard that lets only one fetch run at a time. GetEventList sets it and
     * PostProcessorUI clears it. A request made while it is set is dropped, not queued.
     */
    private static boolean _IsGettingEventList = false;
    public static boolean _isFromPlayback = false;
    /**
     * _More_EndTime is the end of the next older page: 5000 ms before the last event of a full
     * page.
     */
    public static long _More_StartTime = 0, _More_EndTime = 0;
    /**
     * More mode. When it is true, a fetch appends to the current rows instead of clearing them,
     * and long-press delete is off. onResume and onStop reset it to false.
     */
    public boolean _ShowMore = false;

    private View.OnClickListener btn_More_Click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                Tools.Log.Print(0, "btn_More_Click -> SearchEventActivity._StartTime : " + SearchEventActivity._StartTime + "; SearchEventActivity._EndTime : " + SearchEventActivity._EndTime);
                _this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_this._EventListView != null && _EventContent != null)
                            {
                                if(_this._ShowMore) {
                                    _EventContent.GetEventList(SearchEventActivity._StartTime, _More_EndTime);
                                }else{
                                    _EventContent.GetEventList(SearchEventActivity._StartTime, SearchEventActivity._EndTime);
                                }
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                });
                Refresh();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    };

    private AdapterView.OnItemClickListener OnEventItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                OneDayEventContent _content = (OneDayEventContent) parent.getAdapter();
                if (_content == null)
                {
                    return;
                }

                // This position is the extra load-more row that getCount adds after a full page,
                // for example position 160 when there are 161 rows; it has no event behind it.
                if(position == _content._EventList.size())
                {
                    // Requests the older page, up to _More_EndTime, with both bounds shifted 8
                    // hours later as Refresh does. With _ShowMore set, the results are appended
                    // to the current rows.
                    _content.GetEventList(SearchEventActivity._StartTime + (_DefaultInterval * 1000 * 8), _More_EndTime + (_DefaultInterval * 1000 * 8));
                }
                else {

                    // Any other row opens playback. The chosen event is passed through
                    // PlaybackActivity's static field, and the device UID and channel go in the
                    // intent extras.
                    PlaybackActivity._CurrentEvent = _content._EventList.get(position);

                    if (PlaybackActivity._CurrentEvent != null) {
                        Tools.Log.Print(2, "channel : " + PlaybackActivity._CurrentEvent.channel + " - > " + PlaybackActivity._CurrentEvent.eventTime.hour + ":" + _EventContent._EventList.get(position).eventTime.minute);

                        Bundle _bundle = new Bundle();
                        _bundle.putString("dev_uid", mDevice.UID);
                        _bundle.putInt("camera_channel", mDevice.ChannelIndex);
                        _this.startActivity(new Intent(_this.getActivity(), PlaybackActivity.class).putExtras(_bundle));
                    }
                }
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    };

    private AdapterView.OnItemLongClickListener OnEventItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long-press delete is off in more mode. Returning true marks the press as handled, so
            // the list does not also fire the normal click and open playback.
            if(_this._ShowMore) {
                return false;
            }else{
                OneDayEventContent _content = (OneDayEventContent) parent.getAdapter();
                if (_content == null) {
                    return false;
                }

                _this.DialogMessageShow(_content, position, view);
                return true;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Set before anything else, so that the adapter built on the next line and the
            // listeners can reach this fragment through the static field.
            _this = this;
            _isFromPlayback = false;
            // A new adapter is built each time the view is created, so rows from an earlier view
            // are dropped.
            _EventContent = new OneDayEventContent(getActivity());

            _ContentView = inflater.inflate(R.layout.fragment_event_old, container, false);
            _tvDeviceName = _ContentView.findViewById(R.id.tv_DeviceName);
            _tvTimeSection = _ContentView.findViewById(R.id.tv_TimeSection);
            _btnEventSearch = _ContentView.findViewById(R.id.btn_EventSearch);
            _EventListView = _ContentView.findViewById(R.id.eventListView);
            _EventListView.setOnItemClickListener(OnEventItemClickListener);
            _EventListView.setOnItemLongClickListener(OnEventItemLongClickListener);

            // default search window: the last 24 hours
            SearchEventActivity._EndTime = Calendar.getInstance().getTime().getTime();
            SearchEventActivity._StartTime = Calendar.getInstance().getTime().getTime() - (_DefaultInterval * 1000 * 24);
            _btnEventSearch.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try
                    {
                        Bundle _bundle = new Bundle();
                        _bundle.putString("dev_uid", mDevice.UID);
                        // Uses the hosting activity's static reference as the context. dev_uid
                        // tells the search screen which device it is searching.
                        startActivity(new Intent(EventListActivity._this, SearchEventActivity.class).putExtras(_bundle));
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }
                }
            });
            return _ContentView;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        // Reached only when inflating or wiring the view threw, which leaves the fragment without
        // a view.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            _this = this;
            // Resetting more mode makes the next fetch clear the list instead of appending to it.
            _ShowMore = false;
            // When _isFromPlayback is set, the current rows are kept and nothing is fetched again.
            if (!_isFromPlayback) {
                Refresh();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            _ShowMore = false;
            _isFromPlayback = false;
            // After this, Refresh is a no-op until onResume sets _this again.
            _this = null;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Static so that other screens can call it. The work is posted to the UI thread because it
     * touches views; GetEventList then runs the network call on its own worker thread.
     */
    public static void Refresh() {
        try {
            if (_this != null && _this.getActivity() != null) {
                _this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_this._tvDeviceName != null) {
                                _this._tvDeviceName.setText(_this.getActivity().getString(R.string.app_name));
                            }
                            if (_this._EventListView != null) {
                                if(_EventContent == null) {
                                    _EventContent = new OneDayEventContent(_this.getActivity());
                                }

                                // Detaching the adapter and attaching it again makes the list
                                // rebuild its rows from it.
                                _this._EventListView.setAdapter(null);

                                if (_this._EventListView.getAdapter() == null) {
                                    _this._EventListView.setAdapter(_EventContent);
                                }

                                SimpleDateFormat _time = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
                                OneDayEventContent _content = (OneDayEventContent) _this._EventListView.getAdapter();

                                Date _dbStart = Calendar.getInstance().getTime();
                                Date _dbEnd = Calendar.getInstance().getTime();

                                // The channel is read again from the search screen on every
                                // refresh, so a new search choice takes effect here.
                                _ChannelIndex = SearchEventActivity._Channel;
                                _dbStart.setTime(SearchEventActivity._StartTime);
                                _dbEnd.setTime(SearchEventActivity._EndTime);

                                // The label shows the window as stored. The request below moves
                                // the start, and outside more mode also the end, 8 hours later.
                                _this._tvTimeSection.setText(_time.format(_dbStart) + " - " + _time.format(_dbEnd));

                                // In more mode only the start is shifted and the end is
                                // _More_EndTime as stored. Otherwise both bounds move: a window
                                // from 0 to 86,400,000 ms becomes 28,800,000 to 115,200,000 ms.
                                if(_this._ShowMore){
                                    _content.GetEventList(SearchEventActivity._StartTime + (_DefaultInterval * 1000 * 8), _More_EndTime);
                                }else{
                                    _content.GetEventList(SearchEventActivity._StartTime + (_DefaultInterval * 1000 * 8), SearchEventActivity._EndTime + (_DefaultInterval * 1000 * 8));
                                }
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Asks before deleting. Only the positive button calls PlayBackDelete; the cancel button only
     * closes the dialog.
     */
    public void DialogMessageShow(final OneDayEventContent _content,final int position, final View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Message");
        dialog.setMessage("Do you want to delete the video file?");
        dialog.setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PlayBackDelete(_content, position, view);
                }
            });
        dialog.setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        dialog.create().show();
    }
    /**
     * Deletes the recording at the event's channel and time on a worker thread, since the camera
     * may take up to 10 s to answer. On success it reloads the list as Refresh does. It does
     * nothing when _Client is null.
     */
    public void PlayBackDelete(final OneDayEventContent _content,final int position, final View view) {
        final AlertEvent _event = _content._EventList.get(position);
        if(_Client != null && _event != null)
        {
            new Tools.SafeThread(getActivity(), Tools.GetFunctionName(new Object() {}.getClass()))
            {
                private boolean _Deleted = false;

                public void Processor()
                {
                    // Runs on the worker thread. The result is kept in _Deleted so that the UI
                    // step can pick the toast.
                    _Deleted = _Tunnel.DeletePlayback(_event.channel, _event.eventTime, 1, 10 * 1000);
                }

                public void PostProcessorUI()
                {
                    if(_Deleted){
                        // On success the list is fetched again so the deleted entry drops out.
                        // This refetch does nothing if the fragment has already stopped.
                        Refresh();
                        Toast.makeText(getActivity(), "Delete PlayBack history OK.", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getActivity(), "Delete PlayBack history fail.", Toast.LENGTH_SHORT).show();
                    }
                }
            }.start();
        }
    }

    public void ShowMessageToast(final String _msg) {
        _this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), _msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adapter whose rows come from its own _EventList, not from ArrayAdapter's storage. That is
     * why getCount, getItem and getView are overridden and why Clear empties _EventList.
     */
    private static class OneDayEventContent extends ArrayAdapter
    {
        private Calendar _LocalCalendar = Calendar.getInstance(TimeZone.getDefault());
        /**
         * The raw zone offset in milliseconds, without daylight saving. It is read once when the
         * adapter is built and copied onto every parsed event.
         */
        private int _TimeZoneOffset = _LocalCalendar.get(Calendar.ZONE_OFFSET);
        private Context _Parent = null;
        private ArrayList<AlertEvent> _EventList = new ArrayList<AlertEvent>();

        public OneDayEventContent(Context context)
        {
            super(context, R.layout.listitem_event_old);
            try
            {
                    _Parent = context;
                    // Logged in minutes. For example, 3,600,000 ms / 60 / 1000 = 60.
                    Tools.Log.Print(2, "Local time zone offset (min) : " + (_TimeZoneOffset / 60 / 1000));
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }

        /**
         * Matches by title, so it must run after the title is built from channel and time. An
         * event with an empty title never counts as played.
         */
        public boolean CheckEventIsPlayed(AlertEvent _AlertEvent)
        {
            try {
                if(_AlertEvent != null && _AlertEvent.title.length() > 0) {
                    for (String _name : PlaybackActivity._PlayedList) {
                        if (_AlertEvent.title.equals(_name)) {
                            return true;
                        }
                    }
                }
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return false;
        }

        /**
         * Takes its bounds in milliseconds and its channel from _ChannelIndex. The network call
         * runs in Processor on a worker thread, and the rows join the list in PostProcessorUI on
         * the UI thread.
         */
        public void GetEventList(final long _start, final long _end)
        {
            try
            {
                // A second call while a fetch is running returns at once, and the window it asked
                // for is lost.
                if(_IsGettingEventList)
                {
                    return;
                }
                else
                {
                    _IsGettingEventList = true;
                }

                // Outside more mode the rows are cleared before the fetch starts, so the list is
                // empty while it loads. In more mode the new page is appended to the rows already
                // shown.
                if(!_this._ShowMore) {
                    Clear();
                }

                new Tools.SafeThread(_this.getActivity(), Tools.GetFunctionName(new Object() {}.getClass()))
                {
                    // Rows of this fetch; they join _EventList on the UI thread.
                    private ArrayList<AlertEvent> _Fetched = new ArrayList<AlertEvent>();

                    public void Processor()
                    {
                        try
                        {
                            Tools.Log.Print(2, "EventList UTCTime : " + _start + " ~ "+ _end);
                            // The wait dialog opened here is closed in PostProcessorUI.
                            Tools.ShowWaitingDialog(_this.getActivity(), "", _this.getActivity().getString(R.string.loading));
                            // With no tunnel nothing is fetched and no message is shown.
                            if (_Tunnel != null)
                            {
                                Thread.sleep(500);
                                JSONArray _eventList;

                                int _type = 0;
                                // A null result means the device did not answer and shows the
                                // no-response toast. An empty array shows the no-result toast
                                // instead.
                                if((_eventList = _Tunnel.GetEventList(_ChannelIndex, _start, _end, 0, 0, _type, 6000)) != null)
                                {
                                    Tools.Log.Print(0, "GetEventList -> start : " + _start + "; end : " + _end + "; size : " + _eventList.length());

                                    // A single entry with endflag 2 is not an event. It means the
                                    // device is busy with another playback, so a warning is shown
                                    // and no rows are added.
                                    if(_eventList.length() == 1)
                                    {
                                        try {
                                            JSONObject _eventObject = _eventList.getJSONObject(0);
                                            if (_eventObject.optInt("endflag") == 2)
                                            {
                                                showOtherPlaying();
                                                return;
                                            }
                                        }catch(Exception ex){
                                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                                        }
                                    }

                                    if(_eventList.length() == 0) {
                                        _this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(_this.getContext(), _this.getActivity().getString(R.string.txtNoResultFound), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        return;
                                    }

                                    for (int i = 0; i < _eventList.length(); i++) {
                                        try {
                                            AlertEvent _event = new AlertEvent();
                                            JSONObject _eventObject = _eventList.getJSONObject(i);

                                            // The event time shown in the list is built from this
                                            // decoded buffer, while utctime and localtime are read
                                            // as plain numbers.
                                            byte _utcTimeBuffer[] = Tools.Base64ToBytes(_eventObject.optString("time_buffer", ""));

                                            _event.title = "";
                                            _event.channelDisplay = _eventObject.optInt("channel", -1);
                                            // The device numbers channels from 1. channel is
                                            // zero-based and used for filtering and delete;
                                            // channelDisplay keeps the device's number for
                                            // display. A missing channel gives -1, then -2, which
                                            // the step below clamps to 0.
                                            _event.channel = _event.channelDisplay - 1;

                                            _event.event = _eventObject.optInt("event", -1);
                                            _event.status = _eventObject.optInt("status", -1);
                                            _event.eventTime = new P2PCommand.STimeDay(_utcTimeBuffer);
                                            _event.eventUTCTime = _eventObject.optLong("utctime", 0);
                                            _event.eventLocalTime = _eventObject.optLong("localtime", 0);
                                            _event.timeOffset = _TimeZoneOffset;

                                            // This runs before the channel filter and before
                                            // sorting, so the last entry of a full page of 160
                                            // sets more mode even if it is filtered out.
                                            // For example, a last utctime of 100000 gives
                                            // _More_EndTime 95000.
                                            if (_eventList.length() % 160 == 0 && i == (_eventList.length() - 1)) {
                                                _this._ShowMore = true;
                                                _More_EndTime = _event.eventUTCTime - 5000;
                                            }

                                            if (_event.channel < 0) {
                                                _event.channel = 0;
                                            }

                                            // Only rows that pass the filter get a title and a
                                            // played flag. For example, channel 2 with utctime
                                            // 5000 gets the title "2/5".
                                            if (_ChannelIndex < 0 || (_event.channel == _ChannelIndex)) {
                                                _event.title = _event.channelDisplay + "/" + (_event.eventUTCTime / 1000);
                                                _event.hadPlayed = CheckEventIsPlayed(_event);
                                                _Fetched.add(_event);
                                            }
                                        } catch (Exception ex) {
                                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                                            }.getClass());
                                        }
                                    }
                                }
                                else
                                {
                                    _this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(_this.getContext(), _this.getActivity().getString(R.string.txtNoResponse), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                            }
                        }
                        catch (Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }

                    // Runs on the UI thread: adds and sorts the fetched rows, closes the wait
                    // dialog, redraws the rows and releases the fetch guard.
                    public void PostProcessorUI()
                    {
                        _EventList.addAll(_Fetched);
                        // The whole list is sorted after appending, so an appended older page
                        // falls into place below the earlier rows.
                        if (_EventList.size() > 0) {
                            eventListSort();
                        }
                        Tools.Log.Print(2, "Get Event List Count : " + _EventList.size());
                        Tools.CloseWaitingDialog();
                        notifyDataSetChanged();
                        _IsGettingEventList = false;
                    }
                }.start();
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            try
            {
                // Text sizes are set only when a row is first inflated; recycled rows keep the
                // sizes they already have.
                if (v == null)
                {

                    LayoutInflater vi = LayoutInflater.from(_Parent);
                    v = vi.inflate(R.layout.listitem_event_old, parent, false);
                    TextView _ChannelText = v.findViewById(R.id.li_event_time_text);
                    TextView _Time_Info_Text = v.findViewById(R.id.li_event_info_text);
                    _ChannelText.setTextSize(18);
                    _Time_Info_Text.setTextSize(16);
                }

                ImageView imageView = v.findViewById(R.id.imageView4);
                TextView _ChannelText = v.findViewById(R.id.li_event_time_text);
                TextView _Info_Text = v.findViewById(R.id.li_event_info_text);

                // Visibility and padding are reset on every bind, because a recycled view may have
                // been the load-more row, which hides the icon and indents the text.
                imageView.setVisibility(View.VISIBLE);
                _ChannelText.setPadding(0,0,0,0);

                if(position == _EventList.size())
                {
                    if(_Info_Text != null)
                    {
                        imageView.setVisibility(View.GONE);
                        _ChannelText.setText(_this.getString(R.string.txtLoadMore));
                        _Info_Text.setText("");
                        _ChannelText.setPadding(290,0,0,0);
                        _ChannelText.setTextColor(Color.BLUE);
                    }
                }
                else
                {
                    AlertEvent _event = _EventList.get(position);
                    if(_ChannelText != null && _Info_Text != null && _event != null)
                    {
                        // Formats the time in the default time zone. Calendar months start at 0,
                        // hence MONTH + 1.
                        _LocalCalendar.setTimeInMillis(_event.eventTime.getTimeInMillis(false));

                        String _time_text = String.format("%04d/%02d/%02d %02d:%02d:%02d", _LocalCalendar.get(Calendar.YEAR), _LocalCalendar.get(Calendar.MONTH) + 1, _LocalCalendar.get(Calendar.DAY_OF_MONTH), _LocalCalendar.get(Calendar.HOUR_OF_DAY), _LocalCalendar.get(Calendar.MINUTE), _LocalCalendar.get(Calendar.SECOND));
                        _ChannelText.setText(String.format("CH%02d", _event.channelDisplay));
                        _Info_Text.setText(_time_text);
                        // Played events are grey and others black. Setting the color here also
                        // undoes the blue of a recycled load-more row.
                        _ChannelText.setTextColor(_event.hadPlayed ? Color.LTGRAY : Color.BLACK);
                        _Info_Text.setTextColor(!_event.hadPlayed ? Color.BLACK : Color.LTGRAY);
                    }
                }

            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return v;
        }

        @Override
        public Object getItem(int position) {
            // Must not be called with the load-more position, which has no entry in _EventList.
            return _EventList.get(position);
        }


        @Override
        public int getCount()
        {
            if(_EventList.size() == 0) {
                return 0;
            }
            // A list whose size is a multiple of 160 gets one extra row for load more: 160 events
            // give 161 rows and 150 events give 150. An empty list shows no rows at all, not a
            // lone load-more row.
            return (_EventList.size() % 160 == 0) ? _EventList.size() + 1 : _EventList.size();
        }

        public void Clear()
        {
            try
            {
                _EventList.clear();
                notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        private void eventListSort()
        {
            try
            {
                Collections.sort(_EventList, new Comparator<AlertEvent>() {
                    @Override
                    public int compare(AlertEvent lhs, AlertEvent rhs) {
                        // Comparing rhs before lhs sorts newest first by UTC time.
                        return Long.compare(rhs.eventUTCTime, lhs.eventUTCTime);
                    }
                });

            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        private void showOtherPlaying()
        {
            try
            {
                // Posted to the UI thread because this is called from the worker's Processor.
                _this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(_this.getActivity());
                            alertDialog.setTitle(_this.getString(R.string.tips_warning)).setMessage(_this.getString(R.string.txtOtherPlaying)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                });
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    }
}
