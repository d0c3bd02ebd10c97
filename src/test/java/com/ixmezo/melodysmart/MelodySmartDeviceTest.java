/*
 * Uses MelodySmartDevice's data, remote command, I2C and device information services the way the
 * app does. The device runs against a standin Amplifier with a fixed serial and software version.
 * Each test connects through Events, which clears its log, and registers Events on one service. It
 * then queues requests and idles the main looper. Finally it compares what the unit got with the
 * log lines Events wrote, in order.
 */
package com.ixmezo.melodysmart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import standin.Amplifier;

import static com.ixmezo.melodysmart.Events.ADDRESS;
import static com.ixmezo.melodysmart.Events.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/**
 * The module's services through MelodySmartDevice, as the app uses them, against the stand-in
 * amplifier.
 */
@RunWith(RobolectricTestRunner.class)
public class MelodySmartDeviceTest {
    private final Events events = new Events();
    private final Amplifier amp = new Amplifier("CYRUS ONE", ADDRESS);

    @Before
    public void switchOn() {
        amp.setSerial("AB123");
        amp.setSoftwareVersion("2.1");
        amp.switchOn();
    }

    @Test
    public void dataLongerThanOneWriteArrivesWholeAndTheRepliesComeBack() {
        DataService data = events.connect().getDataService();
        data.registerListener(events);
        // These 26 bytes hold four frames. The unit must record them split at each frame, and each
        // reply must reach the listener as its own data line.
        data.send("@+V245%@+X212%@+A11%@+M11%".getBytes(StandardCharsets.US_ASCII));
        idle();
        assertEquals(asList("@+V245%", "@+X212%", "@+A11%", "@+M11%"), amp.getFrames());
        assertEquals(asList("data @+V245%", "data @+X212%", "data @+A11%", "data @+M11%"), events.log);
    }

    @Test
    public void remoteCommandsAreAnswered() {
        RemoteCommandsService commands = events.connect().getRemoteCommandsService();
        commands.registerListener(events);
        commands.send("AT+NAME?");
        commands.send("AT+NO-SUCH-COMMAND-AT-ALL");
        idle();
        // An unknown command is answered with ERROR rather than left without a reply.
        assertEquals(asList("reply CYRUS ONE\r\n", "reply ERROR\r\n"), events.log);
    }

    @Test
    public void i2cWriteIsReadBackAndAReadOfNothingFails() {
        I2CService i2c = events.connect().getI2CService();
        i2c.registerListener(events);
        i2c.writeData(new byte[]{0x10, 0x20, 0x30}, (byte) 0xA0);
        i2c.readData(new byte[]{0x10}, (byte) 0xA0, (byte) 2);
        i2c.readData(new byte[0], (byte) 0xB0, (byte) 1);
        idle();
        // The read at 0xA0 returns the bytes 10 20. The read of no bytes at 0xB0 is reported as
        // failed, with an empty hex string.
        assertEquals(asList("i2c true 1020", "i2c false "), events.log);
    }

    @Test
    public void everyDeviceInformationIsRead() {
        DeviceInfoService info = events.connect().getDeviceInfoService();
        info.registerListener(events);
        for (DeviceInfoService.INFO_TYPE type : DeviceInfoService.INFO_TYPE.values()) {
            info.read(type);
        }
        idle();
        // Lines come in INFO_TYPE order, as the reads are queued in that order. The serial and
        // software revision are the values set in switchOn.
        assertEquals(asList("MANUFACTURER_NAME Stand-in", "MODEL_NUMBER ONE", "SERIAL_NUMBER AB123",
                "HARDWARE_REV 1.0", "FIRMWARE_REV 1.7.2", "SOFTWARE_REV 2.1", "SYSTEM_ID 010000FEFF000020",
                "PNP_ID 010A0034120001"), events.log);
    }

    @Test
    public void disconnectionFromEitherSideIsTold() {
        MelodySmartDevice device = events.connect();
        device.disconnect();
        idle();
        device.connect(ADDRESS);
        idle();
        amp.dropLink();
        idle();
        // The log was cleared by connect, so it starts with the local disconnect. The reconnect
        // also reports otau available, and a drop by the unit gives status 0 as well.
        assertEquals(asList("disconnected 0", "connected", "otau available", "disconnected 0"), events.log);
    }
}
