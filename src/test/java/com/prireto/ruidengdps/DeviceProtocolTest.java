/*
 * Tests DeviceProtocol end to end and offline. End to end, a PowerSupply serves a loopback socket,
 * the app's Wi-Fi ConnectionDriver connects to it, and each reply is read back at its exact length
 * and decoded. Offline, a FrameDriver records the frames sent, and decode gets byte arrays
 * directly. decode returns the reply's function code, or -1 for a refused frame, and getState
 * gives the last accepted state.
 */
package com.prireto.ruidengdps;

import static com.prireto.communicationpackage.DriverRecorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.prireto.communicationpackage.connection.ConnectionSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import bench.PowerSupply;

@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceProtocol protocol = new DeviceProtocol();
    /**
     * Model 5005 on a 10 ohm load; its output register starts at zero, so the output is off.
     */
    private final PowerSupply supply = new PowerSupply(5005, 10);
    private ServerSocket server;
    private ConnectionDriver driver;

    @After
    public void tearDown() throws Exception {
        // Only connectToSupply sets driver, and it opens server first, so the offline tests skip
        // both closes.
        if (driver != null) {
            driver.disconnect(app);
            server.close();
        }
    }

    /** The supply stand-in on 127.0.0.1, reached through the app's Wi-Fi driver. */
    private ConnectionDriver connectToSupply() throws Exception {
        // Port 0 picks a free port, read back below; the socket is bound before the driver
        // connects, so the connection waits until the thread accepts it.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves a single client until its stream ends; any error just ends the thread.
        Thread device = new Thread(() -> {
            try (Socket client = server.accept()) {
                supply.serve(client.getInputStream(), client.getOutputStream());
            } catch (Exception ignored) {
            }
        });
        device.start();
        ConnectionSettings settings = new ConnectionSettings();
        settings.setConnectionType(ConnectionSettings.ConnectionType.Wifi);
        settings.setWifiIp("127.0.0.1");
        settings.setWifiPort(server.getLocalPort());
        driver = settings.createDriver(app);
        driver.connect(app);
        // No request is written before the driver reports the link up.
        await(driver::isConnected);
        return driver;
    }

    private int[] reply(int length) throws Exception {
        // Reads exactly length bytes once they are all pending, so the next frame's bytes stay
        // unread; masking hands decode values from 0 to 255.
        await(() -> driver.getPendingReadCount() >= length);
        int[] frame = new int[length];
        for (int i = 0; i < length; i++) {
            frame[i] = driver.readAndLog() & 0xFF;
        }
        return frame;
    }

    @Test
    public void stateRequestIsAnsweredAndDecoded() throws Exception {
        protocol.requestState(connectToSupply());
        // A read of 13 registers comes back as 5 + 2 × 13 = 31 bytes.
        int[] frame = reply(31);
        assertEquals(0x03, protocol.decode(frame));
        ProgramStep state = protocol.getState();
        // Registers count 0.01 V and 0.001 A: 500 gives 5.0 and 1000 gives 1.0. Register 5's 2400
        // gives resistance 24.0, and gotoStep and stepIndex carry the model and version registers.
        assertEquals(5.0f, state.voltageSet, 0.001);
        assertEquals(1.0f, state.currentSet, 0.001);
        assertEquals(24.0f, state.resistance, 0.001);
        assertEquals(5005, state.gotoStep);
        assertEquals(14, state.stepIndex);
        assertFalse(state.repeat);

        // One flipped data bit breaks the CRC; the refused frame leaves the earlier state in
        // place.
        frame[10] ^= 1;
        assertEquals(-1, protocol.decode(frame));
        assertEquals(5005, protocol.getState().gotoStep);
    }

    @Test
    public void setPointsAndOutputReachTheSupplyAndShowInTheNextPoll() throws Exception {
        connectToSupply();
        // Replies to writes echo six request bytes plus a CRC, 8 bytes in all.
        protocol.writeSettings(new ProgramStep(12.5f, 0.8f, 0), driver, 5005);
        assertEquals(0x10, protocol.decode(reply(8)));
        protocol.setOutput(true, driver);
        assertEquals(0x06, protocol.decode(reply(8)));
        assertEquals(1250, supply.register(0));
        assertEquals(800, supply.register(1));

        protocol.requestState(driver);
        assertEquals(0x03, protocol.decode(reply(31)));
        ProgramStep state = protocol.getState();
        assertTrue(state.repeat);
        assertEquals(12.5f, state.voltageSet, 0.001);
        // 12.5 V into 10 ohms would draw 1.25 A: the 0.8 A limit holds it (CC).
        assertEquals(0.8f, state.measuredCurrent, 0.001);
        assertEquals(8.0f, state.measuredVoltage, 0.001);
        // 8.0 V × 0.8 A = 6.4 W; startCurrentLimit carries the CV/CC register, which is 1 in CC.
        assertEquals(6.4f, state.power, 0.001);
        assertEquals(1, state.startCurrentLimit);
    }

    /** Keeps the frames the protocol sends. */
    private static class FrameDriver extends ConnectionDriver {
        /**
         * The last frame written; each write replaces it, and reads always give 0.
         */
        byte[] written;

        FrameDriver() {
            super(null);
        }

        @Override
        public boolean requestPermissions(Activity activity) {
            return true;
        }

        @Override
        public void writeBytes(byte[] bytes) {
            written = bytes;
        }

        @Override
        protected int readByte() {
            return 0;
        }

        @Override
        public void findDevices(Context context) {
        }
    }

    @Test
    public void framesCarryTheModbusCrcLowByteFirst() {
        assertEquals(0xCDC5, DeviceProtocol.crc(new int[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x0A}, 6));
        FrameDriver frames = new FrameDriver();
        protocol.requestState(frames);
        // A read of 13 registers from 0, then the CRC with its low byte first.
        assertArrayEquals(new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x0D, (byte) 0x84, 0x0F}, frames.written);
    }

    @Test
    public void currentIsScaledByModel() {
        FrameDriver frames = new FrameDriver();
        protocol.writeSettings(new ProgramStep(5f, 12.34f, 0), frames, 5020);
        // Bytes 9–10 of a write-many frame hold the current set point. 12.34 A in 0.01 A steps on
        // model 5020 and 1.234 A in 0.001 A steps on 5005 both give 1234.
        assertEquals(1234, (frames.written[9] & 0xFF) << 8 | (frames.written[10] & 0xFF));
        protocol.writeSettings(new ProgramStep(5f, 1.234f, 0), frames, 5005);
        assertEquals(1234, (frames.written[9] & 0xFF) << 8 | (frames.written[10] & 0xFF));

        PowerSupply twentyAmps = new PowerSupply(5020, 10);
        protocol.requestState(frames);
        byte[] answer = twentyAmps.handle(frames.written);
        int[] frame = new int[answer.length];
        for (int i = 0; i < answer.length; i++) {
            frame[i] = answer[i] & 0xFF;
        }
        assertEquals(0x03, protocol.decode(frame));
        // The I-SET value of 100 decodes as 1.0 A only at the 5020 scale. At the scale of the 5005
        // passed to the last writeSettings it would be 0.1 A.
        assertEquals(1.0f, protocol.getState().currentSet, 0.001);
    }

    @Test
    public void incompleteFramesAreRefusedAndTrailingBytesIgnored() {
        int[] writeReply = {0x01, 0x06, 0x00, 0x09, 0x00, 0x01, 0x98, 0x08};
        // A full write echo decodes to 0x06 even with trailing bytes. A frame one byte short gives
        // -1, and so does a byte count of 0x1A that runs past the data, or a reply from address 2.
        assertEquals(0x06, protocol.decode(writeReply));
        assertEquals(0x06, protocol.decode(new int[]{0x01, 0x06, 0x00, 0x09, 0x00, 0x01, 0x98, 0x08, 0x01, 0x03}));
        assertEquals(-1, protocol.decode(new int[]{0x01, 0x06, 0x00, 0x09, 0x00, 0x01, 0x98}));
        assertEquals(-1, protocol.decode(new int[]{0x01, 0x03, 0x1A, 0x01, 0xF4}));
        assertEquals(-1, protocol.decode(new int[]{0x02, 0x06, 0x00, 0x09, 0x00, 0x01, 0x98, 0x08}));
    }
}
