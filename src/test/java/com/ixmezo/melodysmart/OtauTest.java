/*
 * Tests the DeviceDatabase store and firmware updates (OTAU) through MelodySmartDevice. They run
 * against a standin Amplifier and a FirmwareServer that is started before and stopped after each
 * test. An update is started with an OtauRelease naming the image and key files. The download runs
 * off the main thread, so tests poll with waitFor until the unit enters its bootloader, then
 * advance the main looper's clock to let the update finish. assertImage then checks the image the
 * unit received.
 */
package com.ixmezo.melodysmart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Amplifier;
import standin.FirmwareServer;

import static com.ixmezo.melodysmart.Events.ADDRESS;
import static com.ixmezo.melodysmart.Events.idle;
import static com.ixmezo.melodysmart.Events.waitFor;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The device database, and firmware updates through MelodySmartDevice against the stand-in
 * amplifier and the stand-in firmware server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtauTest {
    private static final OtauRelease RELEASE = new OtauRelease("cyrus_one_test.img", "cyrus_one_test.keys");
    /**
     * The same address as ADDRESS, one int per byte, as DeviceData holds it.
     */
    private static final int[] UNIT = {0x20, 0xFA, 0xBB, 0x12, 0x34, 0x56};
    private static final int TRIM = 0x2B;

    private final Events events = new Events();
    private final Amplifier amp = new Amplifier("CYRUS ONE", ADDRESS);
    private FirmwareServer server;

    @Before
    public void startServer() throws Exception {
        server = FirmwareServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void deviceDataSurvivesAReopen() {
        // Written through one open and read through a second open of the same file name.
        DeviceDatabase.open(RuntimeEnvironment.getApplication(), "devices.db").put(ADDRESS, new DeviceDatabase.DeviceData(UNIT, TRIM));
        DeviceDatabase.DeviceData data = DeviceDatabase.open(RuntimeEnvironment.getApplication(), "devices.db").get(ADDRESS);
        assertArrayEquals(UNIT, data.getBluetoothAddress());
        assertEquals(TRIM, data.getXtaltrim());
    }

    @Test
    public void anUpdateCompletesWithTheUnitsKeysWrittenIntoTheImage() throws Exception {
        amp.switchOn();
        MelodySmartDevice device = events.connect();
        device.startOtau(RELEASE);
        waitFor(amp::isInBootloader);
        // Moves the looper clock 200 ms. By then the unit must have left its bootloader and the
        // finished line must be logged.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertFalse(amp.isInBootloader());
        assertTrue(events.log.toString(), events.log.contains("finished COMPLETED NO_ERROR"));
        List<Integer> progress = new ArrayList<>();
        for (String line : events.log) {
            if (line.startsWith("progress ")) {
                // Takes the number after the 9-character prefix, progress and a space.
                progress.add(Integer.valueOf(line.substring(9)));
            }
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            // Progress must never go down and must end at 100.
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        assertImage(amp.getImage());
    }

    @Test
    public void theModuleVersionIsRead() {
        amp.switchOn();
        events.connect().readDeviceVersion();
        idle();
        assertEquals(asList("version 1.7.2"), events.log);
    }

    @Test
    public void aUnitLeftInItsBootloaderIsRecoveredWithItsSavedData() throws Exception {
        // Saved under melodysmart_devices.db. The recovery line must carry this address and trim,
        // so this is the file the library reads on open.
        DeviceDatabase.open(RuntimeEnvironment.getApplication(), "melodysmart_devices.db").put(ADDRESS, new DeviceDatabase.DeviceData(UNIT, TRIM));
        amp.setBootloaderMode(true);
        amp.switchOn();
        MelodySmartDevice device = events.open();
        // open, unlike connect, keeps the log. The connection is followed by a recovery callback
        // with the saved address and trim, and by nothing else.
        assertEquals(asList("connected", "recovery " + ADDRESS + " " + TRIM), events.log);
        // The recovered data is passed in, and assertImage then finds its address and trim written
        // into the image.
        device.startOtau(RELEASE, events.recovered);
        waitFor(() -> events.log.contains("finished COMPLETED NO_ERROR"));
        assertFalse(amp.isInBootloader());
        assertImage(amp.getImage());
    }

    @Test
    public void aUnitThatNeverAnswersItsKeysFailsWithATimeout() {
        amp.setAnswerCsKeys(false);
        amp.switchOn();
        events.connect().startOtau(RELEASE);
        // 26 s of looper time with no key answers ends in a disconnect and a DEVICE_TIMEOUT
        // failure.
        ShadowLooper.idleMainLooper(26, SECONDS);
        assertEquals(asList("disconnected 0", "finished FAILED DEVICE_TIMEOUT"), events.log);
    }

    @Test
    public void aLostKeyRequestIsSentAgain() throws Exception {
        amp.setAnswerCsKeys(false);
        amp.switchOn();
        events.connect().startOtau(RELEASE);
        idle();
        amp.setAnswerCsKeys(true);
        // Keys are answered again only after the first request was lost. 6 s of looper time lets
        // the request be sent again, and the update goes on to completion.
        ShadowLooper.idleMainLooper(6, SECONDS);
        waitFor(amp::isInBootloader);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(events.log.toString(), events.log.contains("finished COMPLETED NO_ERROR"));
    }

    @Test
    public void aRefusedImageWriteFailsTheUpdate() throws Exception {
        amp.setRefuseImage(true);
        amp.switchOn();
        events.connect().startOtau(RELEASE);
        waitFor(amp::isInBootloader);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(events.log.toString(), events.log.contains("finished FAILED UPGRADE_FAILED"));
        assertFalse(events.log.toString(), events.log.contains("finished COMPLETED NO_ERROR"));
    }

    @Test
    public void aReleaseMissingOnTheServerFailsWithoutRebootingTheUnit() throws Exception {
        amp.switchOn();
        // An earlier update leaves its image behind.
        events.connect().startOtau(RELEASE);
        waitFor(amp::isInBootloader);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        // Makes AsyncTasks run inline on the calling thread, so the failed download is reported
        // while the looper is driven.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // connect clears the log, so only this update's lines remain.
        events.connect().startOtau(new OtauRelease("missing.img", "cyrus_one_test.keys"));
        ShadowLooper.idleMainLooper(25, SECONDS);
        assertEquals(asList("finished FAILED DOWNLOAD_FAILED"), events.log);
        assertFalse(amp.isInBootloader());
    }

    /**
     * The test image's 48 words, the key file's words at CS keys 0, 5 and 6, the unit's address
     * and trim at keys 1-4, and both CRCs over the bytes they cover.
     */
    private static void assertImage(byte[] image) {
        assertEquals(96, image.length);
        int[] words = new int[48];
        for (int i = 0; i < words.length; i++) {
            // Two bytes per word, low byte first: the bytes 2B 1A read as 0x1A2B.
            words[i] = (image[2 * i] & 0xFF) | (image[2 * i + 1] & 0xFF) << 8;
        }
        // Words 7 to 14 hold the key file's words and, between them, the address and TRIM. The
        // address 20 FA BB 12 34 56 is stored as 3456, BB12, 20FA, taking byte pairs from the end.
        assertArrayEquals(new int[]{0x1A2B, 0x3456, 0xBB12, 0x20FA, TRIM, 0xC0DE, 0xBEEF, 0}, Arrays.copyOfRange(words, 7, 15));
        // Word 6 is the CRC over bytes 14 to 29, which are words 7 to 14. Word 0 is the CRC over
        // bytes 2 to 13, which are words 1 to 6.
        assertEquals(Crc.of(Arrays.copyOfRange(image, 14, 30)), words[6]);
        assertEquals(Crc.of(Arrays.copyOfRange(image, 2, 14)), words[0]);
        assertEquals(0x1000, words[15]);
    }
}
