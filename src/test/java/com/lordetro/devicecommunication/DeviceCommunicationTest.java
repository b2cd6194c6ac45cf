/*
 * Exercises the native framing layer through DeviceCommunication and DeviceCommunicationWrapper,
 * with no Robolectric. Each command travels as a two-byte big-endian length followed by its UTF-8
 * bytes, and frame() builds that layout so the tests can compare exact bytes. Outgoing frames
 * reach sent through the transport callback and decoded commands reach received through the
 * command listener. setUp calls init() before each test, which clears what earlier tests left in
 * the library.
 */
package com.lordetro.devicecommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Plain JUnit: the classes load srcp-lib from java.library.path. */
public class DeviceCommunicationTest {
    private final List<byte[]> sent = new ArrayList<>();
    private final List<String> received = new ArrayList<>();

    /** init() is the first call into srcp-lib in this JVM, as it is for the app. */
    @Before
    public void setUp() {
        // init() returns 0 on success; initAndDisposeStartFromAnEmptyState shows that calling it
        // again resets the library's state.
        assertEquals(0, ComponentControlJniJava.init());
    }

    /**
     * Example: "ANC" is 3 bytes, giving {0x00, 0x03, 'A', 'N', 'C'}. "Lautstärke" has 10
     * characters but 11 UTF-8 bytes, since ä takes two, so its frame is 13 bytes long. A length
     * over 65535 would lose its high bits in the two-byte header.
     */
    private static byte[] frame(String command) {
        byte[] utf8 = command.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[utf8.length + 2];
        frame[0] = (byte) (utf8.length >> 8);
        frame[1] = (byte) utf8.length;
        System.arraycopy(utf8, 0, frame, 2, utf8.length);
        return frame;
    }

    @Test
    public void commandsTravelAsFramesBetweenDevicesAndTransports() {
        int device = DeviceCommunication.pepareNewDevice();
        int channel = DeviceCommunication.openChannel(device, "ble", sent::add);
        DeviceCommunication.registerCommandListener(device, received::add);

        // sendCommand returns the number of bytes written: 11 payload bytes plus the 2-byte header
        // gives 13.
        assertEquals(13, DeviceCommunication.sendCommand("Lautstärke"));
        assertArrayEquals(frame("Lautstärke"), sent.get(0));

        // One frame in two halves, then two frames at once.
        byte[] anc = frame("ANC");
        // The first 3 bytes hold the header and one payload byte, so no command is complete and 0
        // comes back. The last 2 bytes finish "ANC" and the count is 1, so the library must keep
        // the partial frame for this device between calls.
        assertEquals(0, DeviceCommunication.handleData(Arrays.copyOf(anc, 3), device));
        assertEquals(1, DeviceCommunication.handleData(Arrays.copyOfRange(anc, 3, anc.length), device));
        // "EQ" takes 4 bytes and "ANC" 5, 9 in all, so copyOf(two, 9) drops the unused tenth slot.
        byte[] two = new byte[10];
        System.arraycopy(frame("EQ"), 0, two, 0, 4);
        System.arraycopy(frame("ANC"), 0, two, 4, 5);
        assertEquals(2, DeviceCommunication.handleData(Arrays.copyOf(two, 9), device));
        assertEquals(List.of("ANC", "EQ", "ANC"), received);
        // The supported list holds each distinct command in the order first seen, joined by
        // commas: ANC, EQ, ANC gives "ANC,EQ". getCommand indexes that list from 0 and gives null
        // past its end.
        assertEquals("ANC,EQ", DeviceCommunication.getSupportedCommands());
        assertEquals("EQ", DeviceCommunication.getCommand(1));
        assertNull(DeviceCommunication.getCommand(2));

        // After closeChannel the next command reaches no transport, and after abandonDevice the
        // device's data decodes nothing, so sent stays at 1 and received at 3.
        DeviceCommunication.closeChannel(device, channel);
        DeviceCommunication.sendCommand("EQ");
        DeviceCommunication.abandonDevice(device);
        assertEquals(0, DeviceCommunication.handleData(frame("EQ"), device));
        assertEquals(1, sent.size());
        assertEquals(3, received.size());
    }

    @Test
    public void wrapperWritesAndReceivesOverItsSingleConnection() {
        DeviceCommunicationWrapper.getInstance();
        assertEquals("srcp-lib", DeviceCommunicationWrapper.stringFromJNI());
        // The first listener is the transport and only its handleDataToWrite is used; the second
        // only receives decoded commands.
        DeviceCommunicationWrapper.initConnection(new DeviceCommunicationListener() {
            @Override
            public void handleDataToWrite(byte[] data, int length) {
                sent.add(Arrays.copyOf(data, length));
            }

            @Override
            public void handleReceivedCommand(String command) {
            }
        }, new DeviceCommunicationListener() {
            @Override
            public void handleDataToWrite(byte[] data, int length) {
            }

            @Override
            public void handleReceivedCommand(String command) {
                received.add(command);
            }
        });

        // "PLAY" is 4 bytes, so the frame is 6.
        assertEquals(6, DeviceCommunicationWrapper.sendCommand("PLAY"));
        assertArrayEquals(frame("PLAY"), sent.get(0));

        // Only the first length bytes count: the rest of the buffer is old data.
        byte[] buffer = Arrays.copyOf(frame("STOP"), 16);
        // Bytes 6 to 15 are filled with 7s as old buffer content that handleData must ignore
        // beyond the length it is given.
        Arrays.fill(buffer, 6, 16, (byte) 7);
        // Only the header and "ST" are read, so nothing completes. The second call gets the slice
        // from index 4 with length 2, "OP", which finishes "STOP".
        assertEquals(0, DeviceCommunicationWrapper.handleData(buffer, 4));
        assertEquals(1, DeviceCommunicationWrapper.handleData(Arrays.copyOfRange(buffer, 4, 16), 2));
        assertEquals(List.of("STOP"), received);
    }

    @Test
    public void initAndDisposeStartFromAnEmptyState() {
        int device = DeviceCommunication.pepareNewDevice();
        DeviceCommunication.registerCommandListener(device, received::add);
        DeviceCommunication.handleData(frame("ANC"), device);

        // A command was decoded before this init; afterwards the supported list is empty and the
        // device from before init decodes nothing. received stays at 1, as no listener is called
        // again.
        assertEquals(0, ComponentControlJniJava.init());
        assertEquals("", DeviceCommunication.getSupportedCommands());
        assertEquals(0, DeviceCommunication.handleData(frame("ANC"), device));
        // dispose also returns 0 on success.
        assertEquals(0, ComponentControlJniJava.dispose());
        assertEquals(1, received.size());
    }
}
