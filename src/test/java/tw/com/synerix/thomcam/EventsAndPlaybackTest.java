/*
 * Exercises the event list, event search and playback pages, reached through the first entry of
 * MainActivity's camera menu, against a camera started with a given number of recorded events. The
 * list and playback fields hold the controllers of the pages opened last. openEvents destroys the
 * previous list before it opens a new one, and play stops the list while playback is in front, as
 * Android would. Waits go through TestSupport.waitFor or waitLoaded, and waitLoaded also requires
 * the fetch's progress dialog to be closed. Statics that tests change, namely the played list, the
 * search channel and the default time zone, are reset in tearDown, because they persist from one
 * test to the next.
 */
package tw.com.synerix.thomcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class EventsAndPlaybackTest {
    private final TestSupport support = new TestSupport();
    /**
     * Null until a test opens the page; a test that destroys playback itself sets it back to null
     * so tearDown does not destroy it twice.
     */
    private ActivityController<EventListActivity> list;
    private ActivityController<PlaybackActivity> playback;

    @After
    public void tearDown() {
        // Playback is torn down before the list, the reverse of the order they were opened in.
        if (playback != null) {
            playback.pause().stop().destroy();
        }
        if (list != null) {
            list.pause().stop().destroy();
        }
        support.stop();
        // Played events are kept in this static list and greyed when listed again; clearing it
        // keeps every row black in the next test.
        PlaybackActivity._PlayedList.clear();
        SearchEventActivity._Channel = -1;
        // Passing null restores the JVM's own default zone after a test that sets Asia/Kolkata.
        TimeZone.setDefault(null);
    }

    @Test
    public void lastDayListedNewestFirstAndSearchNarrowsWindowAndChannel() throws Exception {
        support.start(40);
        ListView events = openEvents();
        waitLoaded(() -> events.getCount() == 40);
        // A reload changes the rows on the UI thread only, once its fetch is over.
        EventFragmentOld.Refresh();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        // The main looper is idled only once before the sleep, so the cleared adapter is not
        // refilled during it; the refill must then bring back all 40.
        assertEquals(0, events.getAdapter().getCount());
        waitLoaded(() -> events.getCount() == 40);
        List<AlertEvent> all = items(events);
        // Each info line shows the camera's clock: the event's UTC time plus CLOCK_OFFSET_MS,
        // formatted in UTC and not in the phone's zone.
        SimpleDateFormat cameraClock = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        cameraClock.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < all.size(); i++) {
            AlertEvent e = all.get(i);
            // Each time must be strictly below the one before it, so the list is newest first and
            // holds no equal timestamps.
            assertTrue(i == 0 || e.eventUTCTime < all.get(i - 1).eventUTCTime);
            View row = events.getAdapter().getView(i, null, events);
            // The time-text view holds the channel label, padded to two digits: channel 2 shows
            // "CH02".
            assertEquals(String.format("CH%02d", e.channelDisplay), text(row, R.id.li_event_time_text));
            assertEquals(cameraClock.format(new Date(e.eventUTCTime + CameraStandIn.CLOCK_OFFSET_MS)), text(row, R.id.li_event_info_text));
        }

        list.get().findViewById(R.id.btn_EventSearch).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is stopped while the search page is in front, so that restart and resume
        // afterwards are valid lifecycle steps.
        list.pause().stop();
        SearchEventActivity search = Robolectric.buildActivity(SearchEventActivity.class, intent).setup().get();
        ((Spinner) search.findViewById(R.id.spinSearchWindow)).setSelection(1);
        ((Spinner) search.findViewById(R.id.spinSearchChannel)).setSelection(2);
        search.findViewById(R.id.btnSearch).performClick();
        // Coming back to the front, the list fetches again with the window and channel the search
        // stored in its statics.
        list.restart().resume();

        long start = SearchEventActivity._StartTime, end = SearchEventActivity._EndTime;
        // Window position 1 is expected to span 6 h, that is 21,600,000 ms.
        assertEquals(6 * 3600000L, end - start);
        List<Long> expected = new ArrayList<>();
        for (AlertEvent e : all) {
            // Compared in whole seconds: with start at 1,000,500 ms, an event at 1,000,200 ms
            // gives 1000 on both sides and is expected.
            if (e.channelDisplay == 2 && e.eventUTCTime / 1000 >= start / 1000) {
                expected.add(e.eventUTCTime);
            }
        }
        // Without at least one match, the order check below would pass on an empty list.
        assertFalse(expected.isEmpty());
        waitLoaded(() -> events.getCount() == expected.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).longValue(), items(events).get(i).eventUTCTime);
        }
        SimpleDateFormat header = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
        // The header uses two spaces between date and time, and the phone's default zone.
        assertEquals(header.format(new Date(start)) + " - " + header.format(new Date(end)), text(list.get(), R.id.tv_TimeSection));
    }

    @Test
    public void tappedEventPlaysToItsEndAndIsGreyWhenListedAgain() throws Exception {
        // A half-hour zone makes any use of the wrong zone show up in the minutes of the playback
        // time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        support.start(4);
        ListView events = openEvents();
        waitLoaded(() -> events.getCount() == 4);
        AlertEvent tapped = items(events).get(1);
        PlaybackActivity page = play(events, 1);
        assertEquals("CH " + tapped.channelDisplay, text(page, R.id.txtEventType));
        // Unlike the list rows, the playback page formats the time in the phone's default zone.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(tapped.eventUTCTime)), text(page, R.id.txtEventTime));

        HashSet<String> seen = new HashSet<>();
        // The shown values change while the recording plays, so they are sampled on every check
        // until the end toast arrives.
        TestSupport.waitFor(() -> {
            seen.add(text(page, R.id.txt_now_time));
            seen.add(text(page, R.id.txtFrameRate) + " fps " + text(page, R.id.txtBitRate));
            return page.getString(R.string.tips_play_record_end).equals(ShadowToast.getTextOfLatestToast());
        }, 10000);
        assertTrue(seen.toString(), seen.containsAll(List.of("00:01", "00:02", "00:03")));
        // Frame rate and bit rate must each have been non-zero at least once during play.
        assertTrue(seen.toString(), seen.stream().anyMatch(r -> r.matches("[1-9]\\d* fps [1-9]\\d* Kbps")));
        assertEquals("320x240", text(page, R.id.txtResolution));
        // After the end the page shows 21 frames, a total of 00:04, the current time back at
        // 00:00, and a tag of "stop".
        assertEquals("21", text(page, R.id.txtFrameCount));
        assertEquals("00:04", text(page, R.id.txt_total_time));
        assertEquals("00:00", text(page, R.id.txt_now_time));
        assertTrue(((ImageView) page.findViewById(R.id.monitor)).getDrawable() instanceof BitmapDrawable);
        assertEquals("stop", page.findViewById(R.id.play_and_pause).getTag());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        ListView again = openEvents();
        waitLoaded(() -> again.getCount() == 4);
        for (int i = 0; i < 4; i++) {
            View row = again.getAdapter().getView(i, null, again);
            // Only the played row, the second one, is grey; all others stay black.
            int shade = i == 1 ? Color.LTGRAY : Color.BLACK;
            assertEquals(shade, ((TextView) row.findViewById(R.id.li_event_time_text)).getCurrentTextColor());
            assertEquals(shade, ((TextView) row.findViewById(R.id.li_event_info_text)).getCurrentTextColor());
        }
    }

    @Test
    public void pauseAndAudioButtonsSwitchCameraPlaybackAndSoundAndLandscapeHidesBars() throws Exception {
        support.start(2);
        ListView events = openEvents();
        waitLoaded(() -> events.getCount() == 2);
        PlaybackActivity page = play(events, 0);
        View pause = page.findViewById(R.id.play_and_pause), audio = page.findViewById(R.id.btnAudio);
        TestSupport.waitFor(() -> "play".equals(pause.getTag()), 5000);

        // Pausing right after play starts must hold the frame count; the second click then
        // resumes, so the count must move again.
        String frames = pauseHolds(page);
        pause.performClick();
        assertEquals(R.drawable.playback_pause, icon(pause));
        TestSupport.waitFor(() -> !frames.equals(text(page, R.id.txtFrameCount)), 2000);

        AtomicInteger sound = new AtomicInteger();
        // Counts the bytes written to any AudioTrack, so sound can be checked without playing it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
        audio.performClick();
        assertEquals(R.drawable.ic_menu_speaker, icon(audio));
        TestSupport.waitFor(() -> sound.get() > 0, 2000);
        audio.performClick();
        assertEquals(R.drawable.ic_menu_speaker_inverse, icon(audio));
        // Waits 250 ms so data already in flight when sound went off is counted before the
        // baseline is taken.
        idle(250);
        int heard = sound.get(), muted = Integer.parseInt(text(page, R.id.txtFrameCount));
        // Three more frames must play with no audio bytes written.
        TestSupport.waitFor(() -> Integer.parseInt(text(page, R.id.txtFrameCount)) >= muted + 3, 2000);
        assertEquals(heard, sound.get());

        RuntimeEnvironment.setQualifiers("+land");
        // Landscape hides the action bar and all three bars; back in portrait they must all show
        // again, the action bar possibly only after a wait.
        playback.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertFalse(page.getSupportActionBar().isShowing());
        assertBars(page, View.GONE);
        RuntimeEnvironment.setQualifiers("+port");
        playback.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        TestSupport.waitFor(() -> page.getSupportActionBar().isShowing(), 2000);
        assertBars(page, View.VISIBLE);

        // Back while paused, then another event: its first tap pauses it.
        pause.performClick();
        assertEquals("pause", pause.getTag());
        page.onBackPressed();
        // The playback page is destroyed before the list comes back, so the next play starts a
        // fresh page.
        playback.pause().stop().destroy();
        list.restart().resume();
        PlaybackActivity next = play(events, 1);
        TestSupport.waitFor(() -> "play".equals(next.findViewById(R.id.play_and_pause).getTag()), 5000);
        // The paused state of the previous event must not carry over: the first tap on the new one
        // pauses it.
        pauseHolds(next);
    }

    @Test
    public void playbackLeftWhileItsStartWaitsIsStoppedOnceTheCameraAnswers() throws Exception {
        support.start(2);
        ListView events = openEvents();
        waitLoaded(() -> events.getCount() == 2);
        P2PTunnel tunnel = (P2PTunnel) CameraSet.GetMetaClient(TestSupport.UID).GetTunnel();
        // Play, Back and destroy all happen inside the block, so the page is gone before the
        // camera can answer the start.
        synchronized (tunnel) {
            // The start's worker waits for the tunnel while the user presses Back.
            play(events, 0).onBackPressed();
            playback.pause().stop().destroy();
            playback = null;
        }
        // After the lock is released the delayed start may go through; then the frame count must
        // stay flat for 600 ms, showing it was stopped.
        idle(1500);
        long frames = tunnel.GetFrameCount();
        idle(600);
        assertEquals(frames, tunnel.GetFrameCount());
        // A channel of -1 means the page no longer holds a playback.
        assertEquals(-1, PlaybackActivity._Channel);
    }

    @Test
    public void longPressDeleteRemovesRecordingFromCameraAndList() throws Exception {
        support.start(6);
        ListView events = openEvents();
        waitLoaded(() -> events.getCount() == 6);
        AlertEvent doomed = items(events).get(2);
        // The listener must return true to consume the long press and show the confirm dialog.
        assertTrue(events.getOnItemLongClickListener().onItemLongClick(events, null, 2, 2));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete the video file?", shadowOf(confirm).getMessage());
        // Holding the camera object's monitor keeps it from replying until the block ends.
        synchronized (support.camera.Get(TestSupport.UID)) {
            // The camera is kept from answering: the UI thread does not wait for it.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            long clicked = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            // Idling the UI thread must take under 2 s even though the camera is held.
            assertTrue(System.currentTimeMillis() - clicked < 2000);
        }
        waitLoaded(() -> events.getCount() == 5);
        // The camera itself must hold one event fewer, not just the list.
        assertEquals(5, support.camera.Get(TestSupport.UID).EventCount());
        assertFalse(items(events).stream().anyMatch(e -> e.eventUTCTime == doomed.eventUTCTime));
    }

    @Test
    public void emptyCameraToastsNoResultAndSilentCameraToastsNoResponse() throws Exception {
        support.start(0);
        openEvents();
        waitLoaded(() -> list.get().getString(R.string.txtNoResultFound).equals(ShadowToast.getTextOfLatestToast()));
        support.camera.Stop();
        // Waits for the client to drop, so the next open gets no response instead of an empty
        // result.
        TestSupport.waitFor(() -> !CameraSet.GetMetaClient(TestSupport.UID).IsAlive(), 5000);
        openEvents();
        waitLoaded(() -> list.get().getString(R.string.txtNoResponse).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordPlayedByAnotherClientGivesOtherPlayingDialog() throws Exception {
        support.start(2);
        ListView events = openEvents();
        waitLoaded(() -> events.getCount() == 2);
        AlertEvent played = items(events).get(0);
        // A second client, separate from the app's own, opens the first event's recording and
        // pauses it, so the camera sees that record as being played.
        MetaClient.Client other = new MetaClient.Client(new P2PTunnel(TestSupport.UID, "admin", TestSupport.PASSWORD, 1, 3000));
        assertTrue(other.Start());
        assertNotNull(other.StartPlayback(played.channel, played.eventTime, 1, 3000));
        assertTrue(other.PausePlayback(played.channel, played.eventTime, 1, 3000));

        ListView again = openEvents();
        String warning = list.get().getString(R.string.txtOtherPlaying);
        waitLoaded(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d.isShowing() && warning.equals(shadowOf(d).getMessage().toString());
        });
        // With the warning shown, no rows may be listed.
        assertEquals(0, again.getCount());
    }

    @Test
    public void fullPageOf160EventsEndsWithLoadMoreRowThatAppendsTheOlderOnes() throws Exception {
        support.start(200);
        ListView events = openEvents();
        // 200 events give a first page of 160 plus one extra row for loading more.
        waitLoaded(() -> events.getCount() == 161);
        View more = events.getAdapter().getView(160, null, events);
        assertEquals(list.get().getString(R.string.txtLoadMore), text(more, R.id.li_event_time_text));
        assertFalse(events.getOnItemLongClickListener().onItemLongClick(events, null, 0, 0));

        // Tapping that last row appends the remaining 40 older events and leaves no extra row, so
        // the list holds exactly 200.
        events.performItemClick(more, 160, 160);
        waitLoaded(() -> events.getCount() == 200);
        // All 200 times must be distinct, so the appended page repeats none of the first.
        assertEquals(200, items(events).stream().mapToLong(e -> e.eventUTCTime).distinct().count());
    }

    /** MainActivity's camera row, then its "Events" item. */
    private ListView openEvents() throws Exception {
        if (list != null) {
            list.pause().stop().destroy();
        }
        ListView cameras = support.main.get().findViewById(R.id.cameraListView);
        cameras.performItemClick(null, 0, 0);
        // Index 0 is the events entry; the settings tests pick index 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = shadowOf(support.main.get()).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), intent.getComponent().getClassName());
        list = Robolectric.buildActivity(EventListActivity.class, intent).setup();
        TestSupport.waitFor(() -> list.get().findViewById(R.id.eventListView) != null, 5000);
        return list.get().findViewById(R.id.eventListView);
    }

    private PlaybackActivity play(ListView events, int position) throws Exception {
        events.performItemClick(null, position, position);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        // The list is stopped while playback is in front, so a later restart and resume is a valid
        // lifecycle.
        list.pause().stop();
        playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        return playback.get();
    }

    /** Waits for the condition with the fetch's loading dialog closed. */
    private static void waitLoaded(BooleanSupplier condition) throws Exception {
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A ProgressDialog that is still showing means the fetch has not finished, even if the
            // count already matches.
            return condition.getAsBoolean() && !(d instanceof ProgressDialog && d.isShowing());
        }, 10000);
    }

    private static void idle(long ms) throws Exception {
        // Waits on wall-clock time through waitFor, with a limit 1 s past the wait, so the wait
        // itself never times out.
        long until = System.currentTimeMillis() + ms;
        TestSupport.waitFor(() -> System.currentTimeMillis() >= until, ms + 1000);
    }

    /** Taps pause, checks that the button shows paused and the frame count holds, and returns that count. */
    private static String pauseHolds(PlaybackActivity page) throws Exception {
        View pause = page.findViewById(R.id.play_and_pause);
        pause.performClick();
        assertEquals("pause", pause.getTag());
        assertEquals(R.drawable.playback_play, icon(pause));
        // The 100 ms lets a frame already in flight land before the count is read; it must then
        // stay the same for 800 ms.
        idle(100);
        String frames = text(page, R.id.txtFrameCount);
        idle(800);
        assertEquals(frames, text(page, R.id.txtFrameCount));
        return frames;
    }

    private static void assertBars(PlaybackActivity page, int visibility) {
        for (int bar : new int[] {R.id.titleLayout, R.id.timeLayout, R.id.controlLayout}) {
            assertEquals(visibility, page.findViewById(bar).getVisibility());
        }
    }

    private static int icon(View button) {
        // Gives the drawable resource the background was created from, so icon changes can be
        // compared by id.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static List<AlertEvent> items(ListView events) {
        List<AlertEvent> result = new ArrayList<>();
        for (int i = 0; i < events.getCount(); i++) {
            result.add((AlertEvent) events.getAdapter().getItem(i));
        }
        return result;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity page, int id) {
        // Searching from the decor view covers the whole window, not only the content view.
        return text(page.getWindow().getDecorView(), id);
    }
}
