/*
 * Hosts the event list for one camera channel. It reads the device UID and channel from the
 * intent, looks up the device along with its client and tunnel, stores them in the chosen
 * fragment's static fields and adds that fragment to a full-screen frame. _OldStyle picks between
 * EventFragmentOld and EventFragment. The static fields are set before the fragment is committed,
 * so its first fetch finds the tunnel.
 */
package tw.com.synerix.thomcam;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

public class EventListActivity extends AppCompatActivity
{
	/**
	 * Set on create and cleared on destroy; EventFragmentOld uses it as the context for the
	 * search intent.
	 */
	public static Activity _this;
	/**
	 * Chooses which fragment onCreate adds; it is read only when the activity is first created.
	 */
	public static boolean _OldStyle = true;
	/**
	 * View id given to the frame so that the fragment transaction can target it.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;
	private String mDevUID;
	private int mSelectedChannel;
	private EventFragment mEventFragment;
	private EventFragmentOld mEventFragmentOld;
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);
			// Keeps the screen on while the list is shown.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.event_view);

			EventListActivity._this = this;

			Bundle _bundle = getIntent().getExtras();
			// With no extras this throws; the exception is logged and no fragment is added.
			mDevUID = _bundle.getString("dev_uid");
			mSelectedChannel = _bundle.getInt("camera_channel");


			FrameLayout frame = new FrameLayout(this);
			frame.setId(CONTENT_VIEW_ID);
			setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// On recreation the fragment manager restores the fragment itself. No fragment is
			// added here, and the static fields keep their earlier values.
			if (savedInstanceState == null) {
				Tools.Log.Print(2, "List event from : "+mDevUID);
				if(_OldStyle) {
					mEventFragmentOld = new EventFragmentOld();
					EventFragmentOld.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
					EventFragmentOld._Client = CameraSet.GetMetaClient(EventFragmentOld.mDevice.UID);
					EventFragmentOld._Tunnel = (P2PTunnel) EventFragmentOld._Client.GetTunnel();
					getFragmentManager().beginTransaction().add(frame.getId(), mEventFragmentOld).commit();
				}else{
					mEventFragment = new EventFragment();
					EventFragment.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
					EventFragment._Client = CameraSet.GetMetaClient(EventFragment.mDevice.UID);
					EventFragment._Tunnel = (P2PTunnel) EventFragment._Client.GetTunnel();
					getFragmentManager().beginTransaction().add(frame.getId(), mEventFragment).commit();
				}
			}

			setContentView(frame);

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onStart() {
		try
		{
			super.onStart();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	protected void onDestroy() {
		try
		{
			super.onDestroy();
			// A recreated activity has already set itself here.
			if (EventListActivity._this == this)
				EventListActivity._this = null;
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

}
