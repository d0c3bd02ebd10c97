/*
 * Simulates a BLE peripheral through Robolectric's shadows rather than a radio. switchOn hooks the
 * device's GATT connections, and accept publishes the table for the current mode and wraps the
 * app's callback in Link. Each write the shadow reports goes through received, and reply posts its
 * answers as notifications. No link timing, signal loss or MTU limit applies: writes of any length
 * are taken whole, and the link ends only through dropLink, switchOff or a reboot.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in amplifier: a Cyrus ONE with its BLE module, as the app meets it under Robolectric.
 * It replaces the real unit and its radio. Switched on, it advertises its name and address to the
 * app's LE scans, accepts the app's GATT connection through Robolectric's shadows and answers from
 * its own state: data frames on the module's data characteristic, remote commands, I2C packets,
 * device information reads, and a firmware update (CS key reads, reboot to its bootloader, the
 * image, reboot back). Everything it sends is posted to the main looper, so a test idles the main
 * looper to see it; advertisements come every 200 ms of the main looper's clock while it is on and
 * nobody is connected.
 */
public class Amplifier {
    private static final UUID MODULE = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");
    private static final UUID DATA = UUID.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");
    private static final UUID REMOTE = UUID.fromString("818ae306-9c5b-448d-b51a-7add6a5d314d");
    private static final UUID I2C = UUID.fromString("eb718970-adca-11e3-aca6-425861b86ab6");
    private static final UUID UPGRADE = UUID.fromString("9bc5d610-c57b-11e3-9c1a-0800200c9a66");
    private static final UUID CS_KEY = UUID.fromString("9bc5d611-c57b-11e3-9c1a-0800200c9a66");
    private static final UUID CURRENT_APP = UUID.fromString("9bc5d612-c57b-11e3-9c1a-0800200c9a66");
    private static final UUID KEY_DATA = UUID.fromString("9bc5d613-c57b-11e3-9c1a-0800200c9a66");
    private static final UUID BOOT = UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
    private static final UUID BOOT_VERSION = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
    private static final UUID BOOT_APP = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
    private static final UUID BOOT_DATA = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
    private static final UUID BOOT_CONTROL = UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");
    private static final UUID CCCD = uuid("2902");

    /** The module's firmware version (CS key 0, firmware revision) and its crystal trim (CS key 2). */
    private static final byte[] MODULE_VERSION = {1, 7, 2};
    private static final byte TRIM = 0x2B;

    private final String name;
    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String software = "2.0";
    private String serial = "CF2HB";
    private boolean dac, headphones, muted, avDirect;
    private int volume = 30, balance = 10, brightness = 5;
    private char input = '1';
    private final Map<Integer, byte[]> i2cData = new HashMap<>();

    private boolean bootloader, answerCsKeys = true, refuseImage, imageComplete;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    private boolean on;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Set<UUID> notifying = new HashSet<>();
    private final StringBuilder dataIn = new StringBuilder();
    private final StringBuilder commandIn = new StringBuilder();
    private final List<String> frames = new ArrayList<>();

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (on && gatt == null) {
                advertise();
                handler.postDelayed(this, 200);
            }
        }
    };

    public Amplifier(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public void setSoftwareVersion(String version) { software = version; }

    /** null: the unit has no serial number. */
    public void setSerial(String serial) { this.serial = serial; }

    public void setDac(boolean dac) { this.dac = dac; }

    public void setHeadphones(boolean headphones) { this.headphones = headphones; }

    public void setBalance(int balance) { this.balance = balance; }

    /** Starts in its bootloader, as a unit left there by an unfinished update. */
    public void setBootloaderMode(boolean bootloader) { this.bootloader = bootloader; }

    /** false: CS key reads are never answered. */
    public void setAnswerCsKeys(boolean answer) { answerCsKeys = answer; }

    /** true: the bootloader answers each write of image data with an error. */
    public void setRefuseImage(boolean refuse) { refuseImage = refuse; }

    public void switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Switching the unit on also enables the phone's own adapter, which a real peripheral
        // cannot do, so tests start with Bluetooth already on.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // createBond on this device then returns true without any pairing exchange, unlike a real
        // device, which has to pair.
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        on = true;
        handler.postDelayed(advertising, 200);
    }

    public void switchOff() {
        on = false;
        handler.removeCallbacks(advertising);
        dropLink();
    }

    /** The link drops as when the unit is switched off at the wall. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Delivers one advertisement to every LE scan running now. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] n = (name == null ? "" : name).getBytes(StandardCharsets.US_ASCII);
        // The record holds only the flags structure and the complete local name, sized exactly to
        // the name with no padding. A name longer than 26 ASCII bytes pushes it past the 31 bytes
        // a legacy advertisement can carry, and nothing here truncates it.
        byte[] record = new byte[5 + n.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every scan reports a fixed RSSI of -60, where a real unit's signal strength varies.
            callback.onLeScan(device, -60, record);
        }
    }

    public int getVolume() { return volume; }

    public boolean isMuted() { return muted; }

    /** The input's digit, '1' to '8'. */
    public char getInput() { return input; }

    public int getBalance() { return balance; }

    public int getBrightness() { return brightness; }

    public boolean isAvDirect() { return avDirect; }

    public boolean isConnected() { return gatt != null; }

    public boolean isInBootloader() { return bootloader; }

    /** Every complete data frame received, in order. */
    public List<String> getFrames() { return frames; }

    /** The firmware image bytes received by the bootloader in its last transfer. */
    public byte[] getImage() { return image.toByteArray(); }

    //==============================================================================================
    //  The link
    //==============================================================================================

    private void accept(final BluetoothGatt g) {
        if (!on) {
            return;
        }
        gatt = g;
        notifying.clear();
        List<BluetoothGattService> services = new ArrayList<>();
        if (bootloader) {
            BluetoothGattService boot = service(BOOT, services);
            characteristic(boot, BOOT_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{6});
            characteristic(boot, BOOT_APP, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            characteristic(boot, BOOT_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            characteristic(boot, BOOT_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        } else {
            int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattService module = service(MODULE, services);
            characteristic(module, DATA, writeNotify, null);
            characteristic(module, REMOTE, writeNotify, null);
            characteristic(module, I2C, writeNotify, null);
            BluetoothGattService info = service(uuid("180a"), services);
            String[][] values = {{"2a29", "Stand-in"}, {"2a24", "ONE"}, {"2a25", serial == null ? "" : serial},
                    {"2a26", "1.0"}, {"2a27", MODULE_VERSION[0] + "." + MODULE_VERSION[1] + "." + MODULE_VERSION[2]},
                    {"2a28", software}};
            for (String[] v : values) {
                characteristic(info, uuid(v[0]), BluetoothGattCharacteristic.PROPERTY_READ, v[1].getBytes(StandardCharsets.US_ASCII));
            }
            characteristic(info, uuid("2a23"), BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{0x01, 0, 0, (byte) 0xFE, (byte) 0xFF, 0, 0, 0x20});
            characteristic(info, uuid("2a50"), BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{0x01, 0x0A, 0, 0x34, 0x12, 0x00, 0x01});
            BluetoothGattService upgrade = service(UPGRADE, services);
            characteristic(upgrade, CS_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            characteristic(upgrade, CURRENT_APP, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            characteristic(upgrade, KEY_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        }
        for (BluetoothGattService s : services) {
            shadowOf(g).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadowOf(g).allowCharacteristicNotification(c);
            }
        }
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Link(app));
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(g).notifyConnection(address);
            }
        });
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattService service(UUID uuid, List<BluetoothGattService> services) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    private static void characteristic(BluetoothGattService s, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        s.addCharacteristic(c);
    }

    /**
     * Stands between the shadow and the app's callback: sees each write and notification switch,
     * and the link's end, and hands every event on.
     */
    private class Link extends BluetoothGattCallback {
        /**
         * Callbacks that Link does not override, such as onReadRemoteRssi or onDescriptorRead,
         * fall to BluetoothGattCallback's empty bodies and never reach the app.
         */
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                handler.removeCallbacks(advertising);
                handler.postDelayed(advertising, 200);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (received(c.getUuid(), c.getValue())) {
                app.onCharacteristicWrite(g, c, refuseImage && c.getUuid().equals(BOOT_DATA) ? BluetoothGatt.GATT_FAILURE : status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(d.getCharacteristic().getUuid());
            } else {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    /**
     * Notifies the client of value on the characteristic uuid, later on the main looper, if its
     * notifications are on then.
     */
    private void reply(final UUID uuid, final byte[] value) {
        final BluetoothGatt g = gatt;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (g != gatt || !notifying.contains(uuid)) {
                    return;
                }
                for (BluetoothGattService s : g.getServices()) {
                    BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
                    if (c != null) {
                        c.setValue(value);
                        app.onCharacteristicChanged(g, c, value);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Acts on a write; false when the unit reboots on it and so never acknowledges it.
     */
    private boolean received(UUID uuid, byte[] value) {
        if (uuid.equals(DATA)) {
            dataIn.append(new String(value, StandardCharsets.US_ASCII));
            for (int end = dataIn.indexOf("%"); end >= 0; end = dataIn.indexOf("%")) {
                String frame = dataIn.substring(0, end + 1);
                dataIn.delete(0, end + 1);
                frames.add(frame);
                frame(frame.charAt(2), frame.substring(4, frame.length() - 1));
            }
        } else if (uuid.equals(REMOTE)) {
            commandIn.append(new String(value, StandardCharsets.US_ASCII));
            for (int end = commandIn.indexOf("\r"); end >= 0; end = commandIn.indexOf("\r")) {
                command(commandIn.substring(0, end));
                commandIn.delete(0, end + 1);
            }
        } else if (uuid.equals(I2C)) {
            i2c(value);
        } else if (uuid.equals(CS_KEY)) {
            if (answerCsKeys) {
                reply(KEY_DATA, value[0] == 0 ? MODULE_VERSION : value[0] == 1 ? addressBytes() : new byte[]{TRIM});
            }
        } else if (uuid.equals(CURRENT_APP) && value[0] == 0) {
            reboot(true);
            return false;
        } else if (uuid.equals(BOOT_APP) && value[0] == 1 && imageComplete) {
            reboot(false);
            return false;
        } else if (uuid.equals(BOOT_DATA)) {
            image.write(value, 0, value.length);
        } else if (uuid.equals(BOOT_CONTROL)) {
            if (value[0] == 2) {
                image.reset();
            }
            imageComplete = value[0] == 4;
        }
        return true;
    }

    private void frame(char letter, String value) {
        switch (letter) {
            case 'V':
                volume = Integer.parseInt(value);
                send('V', String.format("%02d", volume));
                break;
            case 'M':
                muted = !value.equals("0");
                send('M', muted ? "1" : "0");
                break;
            case 'I':
                input = value.charAt(0);
                send('I', "" + input);
                break;
            case 'X':
                balance = Integer.parseInt(value);
                send('X', String.format("%02d", balance));
                break;
            case 'B':
                brightness = Math.max(0, Math.min(9, brightness + (value.equals("+") ? 1 : -1)));
                send('B', "" + brightness);
                break;
            case 'A':
                avDirect = !avDirect;
                send('A', avDirect ? "1" : "0");
                break;
            case 'F':
                send('T', software.replace(".", ""));
                send('S', serial == null ? "" : serial);
                send('D', dac ? "1" : "0");
                send('I', "" + input);
                send('V', String.format("%02d", volume));
                send('M', muted ? "1" : "0");
                send('X', String.format("%02d", balance));
                send('H', headphones ? "1" : "0");
                send('A', avDirect ? "1" : "0");
                break;
        }
    }

    private void send(char letter, String value) {
        reply(DATA, ("@+" + letter + value.length() + value + "%").getBytes(StandardCharsets.US_ASCII));
    }

    private void command(String command) {
        String answer = "ERROR";
        if (command.equals("AT")) {
            answer = "OK";
        } else if (command.equals("AT+NAME?")) {
            answer = name;
        } else if (command.equals("AT+VER?")) {
            answer = MODULE_VERSION[0] + "." + MODULE_VERSION[1] + "." + MODULE_VERSION[2];
        }
        reply(REMOTE, (answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A write [address, data...] keeps data for address; a read [address | 1, length, ...] answers
     * status 0 and length bytes of it, or status 1 when nothing is kept there.
     */
    private void i2c(byte[] packet) {
        int device = packet[0] & 0xFE;
        if ((packet[0] & 1) == 0) {
            i2cData.put(device, Arrays.copyOfRange(packet, 1, packet.length));
            return;
        }
        byte[] kept = i2cData.get(device);
        if (kept == null) {
            reply(I2C, new byte[]{1});
        } else {
            byte[] answer = new byte[1 + packet[1]];
            System.arraycopy(kept, 0, answer, 1, Math.min(packet[1], kept.length));
            reply(I2C, answer);
        }
    }

    private byte[] addressBytes() {
        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** The module restarts in its bootloader, or in its application: the link drops at once. */
    private void reboot(final boolean toBootloader) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bootloader = toBootloader;
                imageComplete = false;
                dropLink();
            }
        });
    }
}
