/*
 * Exercises CameraSet, its MetaClient clients and their P2PTunnel against a CameraStandIn that
 * serves two UIDs with one password; the p2p.server property directs connections to it. Each test
 * starts a new CameraStandIn and calls CameraSet.Initial, and tearDown finishes CameraSet before
 * stopping the camera. The cases cover reusing a client by UID, a wrong password, LAN search,
 * closing on Remove, Clear and Finish, the JSON shape of the event list and its null on no reply,
 * when the command callback gets unsolicited messages, and decoded frames with their probes.
 * Timing relies on waitFor with generous timeouts.
 */
package com.torsavio.partial;

import static org.junit.Assert.*;
import static tw.com.synerix.thomcam.TestSupport.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraSetTest {
    private static final String UID = "CAMSTANDIN0001", UID_2 = "CAMSTANDIN0002", PASSWORD = "123456";
    /**
     * One day in ms: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    private CameraStandIn camera;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        camera = CameraStandIn.Start(0, new String[] {UID, UID_2}, PASSWORD, 4);
        // Set before any client is created, so connections reach the port of the CameraStandIn.
        System.setProperty("p2p.server", "localhost:" + camera.GetPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraSet.Initial();
    }

    @After
    public void tearDown() {
        // Finish runs first so that the clients close while the camera still answers.
        CameraSet.Finish();
        camera.Stop();
    }

    private MetaClient.Client connect(String uid) throws Exception {
        // CreateCamera returns true once the client is registered, even before the connection is
        // up (see the wrong-password case); waitFor then blocks until IsAlive.
        assertTrue(CameraSet.CreateCamera(activity, uid, 0, "admin", PASSWORD));
        MetaClient.Client client = CameraSet.GetMetaClient(uid);
        waitFor(client::IsAlive, 5000);
        return client;
    }

    /** Channel 0's events of the last day, asked for on the camera's wall clock. */
    private static JSONArray events(P2PTunnel tunnel, int timeout) {
        // The camera's wall clock differs from the system clock by CLOCK_OFFSET_MS, so the window
        // is built on that wall time, from one day before wallNow up to wallNow.
        long wallNow = System.currentTimeMillis() + CameraStandIn.CLOCK_OFFSET_MS;
        return tunnel.GetEventList(0, wallNow - DAY, wallNow, 0, 0, 1, timeout);
    }

    private static P2PCommand.STimeDay newestEventTime(P2PTunnel tunnel) throws Exception {
        // time_buffer is decoded with Base64 flags 0. Entry 0 is the newest because the list is
        // ordered newest first, as the event list test checks.
        return new P2PCommand.STimeDay(Base64.decode(events(tunnel, 3000).getJSONObject(0).getString("time_buffer"), 0));
    }

    @Test
    public void createCameraConnectsAndReusesTheClientFoundByUid() throws Exception {
        MetaClient.Client client = connect(UID);
        // The tunnel held by the set for this UID is the client's own, and a UID that was never
        // created has no client.
        assertSame(client.GetTunnel(), CameraSet.GetTunnel(UID));
        assertNull(CameraSet.GetMetaClient(UID_2));

        // A second CreateCamera for the same UID keeps the existing client, and the count stays at
        // 1.
        assertTrue(CameraSet.CreateCamera(activity, UID, 0, "admin", PASSWORD));
        assertSame(client, CameraSet.GetMetaClient(UID));
        assertEquals(1, CameraSet.GetClientSize());
    }

    @Test
    public void wrongPasswordLeavesTheClientRegisteredButNotAlive() throws Exception {
        assertTrue(CameraSet.CreateCamera(activity, UID, 0, "admin", "wrong"));
        // The failure shows only in the log under the tag Torsavio. The client stays in the set
        // even though it never becomes alive.
        waitFor(() -> ShadowLog.getLogsForTag("Torsavio").stream()
                .anyMatch(l -> l.msg.startsWith("P2PTunnel connect FAIL : " + UID)), 5000);
        assertFalse(CameraSet.GetMetaClient(UID).IsAlive());
        assertEquals(1, CameraSet.GetClientSize());
    }

    @Test
    public void searchByLanListsTheStandInsCamerasAndNothingWhenNoneAnswers() throws Exception {
        JSONArray found = CameraSet.SearchByLan(2000);
        // Both UIDs come back in the order the camera was given them.
        assertEquals(2, found.length());
        assertEquals(UID, found.getJSONObject(0).getString("uid"));
        assertEquals(UID_2, found.getJSONObject(1).getString("uid"));

        camera.Stop();
        // With the camera stopped, the search returns an empty array, not null, after the shorter
        // 500 ms.
        assertEquals(0, CameraSet.SearchByLan(500).length());
    }

    @Test
    public void removeClearAndFinishCloseTheClientsTheyDrop() throws Exception {
        MetaClient.Client first = connect(UID), second = connect(UID_2);
        // Remove closes only the named client. Clear and Finish below each drop and close every
        // client.
        CameraSet.Remove(UID, 0);
        assertNull(CameraSet.GetMetaClient(UID));
        assertFalse(first.IsAlive());
        assertTrue(second.IsAlive());

        CameraSet.Clear();
        assertEquals(0, CameraSet.GetClientSize());
        assertFalse(second.IsAlive());

        MetaClient.Client third = connect(UID);
        CameraSet.Finish();
        assertEquals(0, CameraSet.GetClientSize());
        assertFalse(third.IsAlive());
    }

    @Test
    public void eventListIsOneBasedNewestFirstJsonAndNullWithoutReply() throws Exception {
        connect(UID);
        P2PTunnel tunnel = CameraSet.GetTunnel(UID);
        JSONArray list = events(tunnel, 3000);
        // Two events in the last day. Each reports channel 1 though channel 0 was asked for,
        // because the list gives channels one-based.
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            JSONObject e = list.getJSONObject(i);
            assertEquals(1, e.getInt("channel"));
            assertEquals(1, e.getInt("endflag"));
            long wall = new P2PCommand.STimeDay(Base64.decode(e.getString("time_buffer"), 0)).getTimeInMillis(true);
            // utctime plus the clock offset equals the wall time decoded from time_buffer, and
            // localtime equals that same wall time.
            assertEquals(e.getLong("utctime") + CameraStandIn.CLOCK_OFFSET_MS, wall);
            assertEquals(wall, e.getLong("localtime"));
        }
        // utctime strictly decreases, so the newest event comes first.
        assertTrue(list.getJSONObject(0).getLong("utctime") > list.getJSONObject(1).getLong("utctime"));

        camera.Stop();
        // With no reply within the 500 ms timeout the list is null, not empty.
        assertNull(events(tunnel, 500));
    }

    @Test
    public void commandCallbackGetsRepliesAndUnsolicitedEndOnlyAfterStartAll() throws Exception {
        MetaClient.Client client = connect(UID);
        P2PTunnel tunnel = CameraSet.GetTunnel(UID);
        List<String> got = new CopyOnWriteArrayList<>();
        tunnel.SetGetCommandCallback(new P2PTunnel.ICommandCallback() {
            @Override
            public void OnData(int cmd, int ch, byte[] payload) {
                // Each message is recorded as command/first payload byte, for example 803/0 for
                // the reply to the stream-control request.
                got.add(cmd + "/" + payload[0]);
            }
        });
        // The reply to a request the test sent reaches the callback even before
        // StartAllCommandCallback is called.
        tunnel.SendCommand(0, P2PCommand.IOTYPE_GETSTREAMCTRL_REQ, new byte[8], 2);
        waitFor(() -> got.contains("803/0"), 3000);

        P2PCommand.STimeDay time = newestEventTime(tunnel);
        assertNotNull(client.StartPlayback(0, time, 1, 3000));
        waitFor(() -> tunnel.GetFrameCount() >= 21, 8000);
        assertTrue(tunnel.SendCommand(0, P2PCommand.IOTYPE_GETSTREAMCTRL_REQ, new byte[8], 3000));
        // Before StartAllCommandCallback the callback gets 795/16 but not 795/7.
        assertTrue(got.contains("795/16"));
        assertFalse(got.contains("795/7"));

        tunnel.StartAllCommandCallback();
        // After StartAllCommandCallback, a second playback of the same event also delivers 795/7.
        assertNotNull(client.StartPlayback(0, time, 1, 3000));
        waitFor(() -> got.contains("795/7"), 8000);
    }

    @Test
    public void videoCallbacksGetDecodedBitmapsAndOneProbePerFrameSize() throws Exception {
        MetaClient.Client client = connect(UID);
        List<String> probes = new CopyOnWriteArrayList<>(), frames = new CopyOnWriteArrayList<>();
        client.AddVideoCallback(new AbstractObject.IVideoDataCallback() {
            @Override
            protected void OnProbeVideo(int ch, String codec, int w, int h) {
                probes.add(w + "x" + h);
            }

            @Override
            protected boolean OnRawData(int ch, int fmt, Object raw, int size, long pts) {
                return true;
            }

            @Override
            protected boolean OnDecodedData(int ch, int fmt, Object bitmap, int size, long pts) {
                Bitmap b = (Bitmap) bitmap;
                frames.add(fmt + " " + b.getWidth() + "x" + b.getHeight() + " @" + pts);
                return true;
            }
        });
        P2PCommand.STimeDay time = newestEventTime(CameraSet.GetTunnel(UID));
        assertNotNull(client.StartPlayback(0, time, 1, 3000));
        waitFor(() -> frames.size() >= 3, 5000);
        client.StopPlayback(0, time, 1, 3000);

        // The first three frames arrive as Bitmaps in format 113 at 320 × 240, with pts 0, 200 and
        // 400, spaced 200 apart.
        assertEquals(List.of("113 320x240 @0", "113 320x240 @200", "113 320x240 @400"), frames.subList(0, 3));
        // Exactly one probe, since every frame has the same size.
        assertEquals(List.of("320x240"), probes);
    }
}
