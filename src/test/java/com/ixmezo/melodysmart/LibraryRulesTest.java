/*
 * Checks two library rules on their own. GattActionQueue must run queued actions one at a time in
 * the order added, and Crc must give the standard check value.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.ixmezo.melodysmart.Events.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/**
 * The library's rules: one GATT operation at a time in FIFO order, and the image CRC.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void gattActionsRunOneAtATimeInOrder() {
        final List<String> ran = new ArrayList<>();
        // The gatt is null; each action ignores its argument and only records its name.
        GattActionQueue queue = new GattActionQueue(null, new Handler(Looper.getMainLooper()));
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        for (final String name : asList("a", "b", "c")) {
            queue.add(new GattActionQueue.GattAction(c, null) {
                @Override
                void execute(BluetoothGatt g) {
                    ran.add(name);
                }
            });
        }
        // After the first idle only a has run. Each actionFinished lets exactly one more action
        // run once the looper idles again.
        idle();
        assertEquals(asList("a"), ran);
        queue.actionFinished();
        idle();
        assertEquals(asList("a", "b"), ran);
        queue.actionFinished();
        idle();
        assertEquals(asList("a", "b", "c"), ran);
    }

    @Test
    public void crcIsCcittFalse() {
        // 0x29B1 is the standard CRC-16/CCITT-FALSE check value for the ASCII string 123456789.
        assertEquals(0x29B1, Crc.of("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
