/*
 * Checks two tunnels against a loopback ServerSocket that acts as the video source. One callback
 * records every raw unit and every reported status. StreamZeroBufClientTunnel is shown to cut the
 * stream into units at each 0,0,0,1 start code, drop the bytes before the first one, hand a unit
 * over only once the next start code arrives, send commands back on the same socket, and end its
 * thread on Stop. WifiAPTunnel is shown to pass bytes through as they arrive and to report
 * connected, then disconnected, through OnError.
 */
package com.torsavio.cloud;

import static org.junit.Assert.*;
import static tw.com.synerix.thomcam.TestSupport.waitFor;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.marssemi.dvr.DVRVideoReader;

@RunWith(RobolectricTestRunner.class)
public class TunnelsTest {
    /**
     * Copy-on-write lists, because tunnel threads add to them while the test thread polls with
     * waitFor.
     */
    private final List<byte[]> units = new CopyOnWriteArrayList<>();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final AbstractObject.IVideoDataCallback callback = new AbstractObject.IVideoDataCallback() {
        @Override
        protected void OnProbeVideo(int ch, String codec, int w, int h) {
        }

        @Override
        protected boolean OnRawData(int ch, int fmt, Object raw, int size, long pts) {
            // Copies only size bytes, so each unit is compared on its own even when raw is a
            // larger buffer.
            units.add(Arrays.copyOf((byte[]) raw, size));
            return true;
        }

        @Override
        protected boolean OnDecodedData(int ch, int fmt, Object bitmap, int size, long pts) {
            return false;
        }

        @Override
        protected void OnError(int type, int status, String msg) {
            statuses.add(status);
        }
    };

    @Test
    public void streamTunnelDeliversStartCodeUnitsOnceTheNextBeginsAndSendsCommands() throws Exception {
        // Five junk bytes come before the first start code, so the first expected unit is bytes 5
        // to 11: 0,0,0,1,10,11,12.
        byte[] junkThenFirst = {7, 7, 7, 7, 7, 0, 0, 0, 1, 10, 11, 12};
        byte[] second = {0, 0, 0, 1, 20, 21}, third = {0, 0, 0, 1, 30};
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StreamZeroBufClientTunnel tunnel = new StreamZeroBufClientTunnel(null, "localhost", server.getLocalPort());
            assertFalse(tunnel.IsAlive());
            tunnel.BindVideoCallback(callback);
            assertTrue(tunnel.Start());
            try (Socket source = server.accept()) {
                OutputStream out = source.getOutputStream();
                out.write(junkThenFirst);
                // Gives the tunnel time to read the first write on its own before the second one
                // arrives.
                Thread.sleep(100);
                out.write(second);
                // The first unit is delivered only after the second start code arrives. The third
                // write waits until then, so units one and two come from separate reads.
                waitFor(() -> units.size() == 1, 3000);
                assertArrayEquals(Arrays.copyOfRange(junkThenFirst, 5, 12), units.get(0));
                out.write(third);
                waitFor(() -> units.size() == 2, 3000);
                assertArrayEquals(second, units.get(1));

                assertTrue(tunnel.IsAlive());
                assertTrue(tunnel.SendCommand(0, "PING"));
                byte[] command = new byte[4];
                new DataInputStream(source.getInputStream()).readFully(command);
                // Exactly the four command bytes reach the source with no prefix, so reading four
                // bytes gives back PING.
                assertEquals("PING", new String(command, "UTF-8"));
            } finally {
                tunnel.Stop();
            }
        }
    }

    @Test
    public void streamTunnelSplitsAtEveryStartCodeOfAReadAndOneAcrossTwoReadsAndItsThreadEndsAtStop() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StreamZeroBufClientTunnel tunnel = new StreamZeroBufClientTunnel(null, "localhost", server.getLocalPort());
            tunnel.BindVideoCallback(callback);
            assertTrue(tunnel.Start());
            try (Socket source = server.accept()) {
                OutputStream out = source.getOutputStream();
                // This write holds two whole units plus the first two bytes of a third start code.
                // The next write supplies the remaining 0,1, so the code has to be joined across
                // two reads, and its trailing 0,0,0,1 closes the unit holding 30.
                out.write(new byte[] {0, 0, 0, 1, 10, 0, 0, 0, 1, 20, 0, 0});
                Thread.sleep(100);
                out.write(new byte[] {0, 1, 30, 0, 0, 0, 1});
                waitFor(() -> units.size() == 3, 3000);
                assertArrayEquals(new byte[] {0, 0, 0, 1, 10}, units.get(0));
                assertArrayEquals(new byte[] {0, 0, 0, 1, 20}, units.get(1));
                assertArrayEquals(new byte[] {0, 0, 0, 1, 30}, units.get(2));
                tunnel.Stop();
                // Passes once no live thread has the tunnel class on its stack, which means Stop
                // ended the reading thread within 3 s.
                waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                        .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(StreamZeroBufClientTunnel.class.getName())), 3000);
            }
        }
    }

    @Test
    public void wifiApTunnelDeliversWhatTheSourceSendsAndReportsStatusThroughOnError() throws Exception {
        // Port 8088 is fixed because WifiAPTunnel is given only a host. The bind fails if another
        // process holds that port.
        try (ServerSocket server = new ServerSocket(8088, 1, InetAddress.getLoopbackAddress())) {
            WifiAPTunnel tunnel = new WifiAPTunnel("localhost");
            tunnel.BindVideoCallback(callback);
            assertTrue(tunnel.Start());
            try (Socket source = server.accept()) {
                // Three bytes without any start code still arrive as a single unit.
                source.getOutputStream().write(new byte[] {1, 2, 3});
                waitFor(() -> units.size() == 1, 3000);
                assertArrayEquals(new byte[] {1, 2, 3}, units.get(0));
            }
            // Closing the source socket at the end of the inner try produces the disconnected
            // status after the earlier connected one.
            waitFor(() -> statuses.size() == 2, 3000);
            assertEquals(List.of(DVRVideoReader.STATUS_CONNECTED, DVRVideoReader.STATUS_DISCONNECTED), statuses);
            tunnel.Stop();
        }
    }
}
