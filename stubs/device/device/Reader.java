/*
 * Stand-in for the BLE glucose reader that service/BluConService talks to (test scope), on
 * Robolectric's Bluetooth shadows. It advertises under its name (the app connects to names
 * starting "BLU"), offers the reader's GATT service (command characteristic 436aa6e9-..., written
 * by the phone; data characteristic 436a0c82-..., notified, with its 2902 descriptor) and speaks
 * the plain protocol of stubs/native-blucon/native-blucon.c:
 *   notifications enabled, or wakeUp()  -> cb 01 BB 01 00: wake-up, battery code BB
 *   command 81 01 (patch info)          -> 8b d9 <uid, 8 bytes> 00 <patch name>, then the sensor
 *                                          type reply 8b 0e 01 <type, 3 bytes> (df 00 00 Libre,
 *                                          9d 08 30 Libre 2, e5 00 03 14-day, 70 00 10 Pro)
 *   command 81 02 (reading)             -> the next packet the run queued: a reading 8b b0 HH LL SS
 *                                          AA AA built from a glucose value and the sensor's age
 *                                          in minutes, or a packet as given;
 *                                          8b b1 (no new reading) when none is queued. A 14-day
 *                                          sensor answers with its memory instead: history blocks
 *                                          8b df BB NN <NN records: sensor minute (2 bytes), mg/dL
 *                                          (2 bytes)>, newest first, BB counting up to the last, 2a.
 *   command 81 03 (sleep), or others    -> nothing until the next wakeUp()
 * The GATT callbacks reach the app on the main looper, after the call that caused them, as the
 * phone's Bluetooth stack delivers them. leave(): the reader goes out of range; the link drops and
 * the phone's reconnect attempts stay pending.
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Reader {
    public static final UUID SERVICE = UUID.fromString("436a62c0-082e-4ce8-a08b-01d81f195b24");
    public static final UUID COMMAND = UUID.fromString("436aa6e9-082e-4ce8-a08b-01d81f195b24");
    public static final UUID DATA = UUID.fromString("436a0c82-082e-4ce8-a08b-01d81f195b24");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String LIBRE = "df0000", LIBRE_2 = "9d0830", FOURTEEN_DAY = "e50003";

    public final BluetoothDevice device;
    public final String name;
    /** Hex of every command the phone wrote, in order. */
    public final List<String> commands = new ArrayList<>();
    public boolean notifying;
    public String patchName = "3MA0012AB4";
    public String type = LIBRE;
    public int battery = 170;
    /** Minutes since the sensor started (5 days), sent with each reading. */
    public int sensorAge = 7200;
    public final byte[] uid = {(byte) 0xe0, 0x07, (byte) 0xa0, 0x00, 0x12, 0x34, 0x56, 0x78};

    private final Handler stack = new Handler(Looper.getMainLooper());
    private final Deque<byte[]> queued = new ArrayDeque<>();
    private final TreeMap<Integer, Integer> memory = new TreeMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic data;
    private boolean away;

    public Reader(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // As on Android 12 and later, the phone's calls on the device need the nearby-devices permission.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** One advertisement, heard by every LE scan running on the phone. */
    public void advertise() {
        byte[] record = cat(new byte[]{(byte) (name.length() + 1), 0x09}, name.getBytes());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** Queues a reading for the next reading command: glucose in mg/dL, patch status 0 active. */
    public Reader reading(int mgdl, int status) {
        queued.add(new byte[]{(byte) 0x8b, (byte) 0xb0, (byte) (mgdl >> 8), (byte) mgdl, (byte) status, (byte) (sensorAge >> 8), (byte) sensorAge});
        return this;
    }

    /** Queues a packet as given (hex), e.g. a malformed one. */
    public Reader packet(String hex) {
        queued.add(bytes(hex));
        return this;
    }

    /** A 14-day sensor stores a value at a sensor minute. */
    public Reader record(int minute, int mgdl) {
        memory.put(minute, mgdl);
        return this;
    }

    /** The reader goes out of the phone's range: the link drops. */
    public void leave() {
        away = true;
        stack.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    /** The reader wakes up (it does so every few minutes) and starts an exchange. */
    public void wakeUp() {
        send(new byte[]{(byte) 0xcb, 0x01, (byte) battery, 0x01, 0x00});
    }

    /** Notifies one packet (hex) on the data characteristic, if the phone enabled notifications. */
    public void send(String hex) {
        send(bytes(hex));
    }

    private void send(final byte[] packet) {
        if (!notifying) return;
        deliver(() -> {
            data.setValue(packet);
            app.onCharacteristicChanged(gatt, data, packet);
        });
    }

    /** Later, on the main looper; nothing reaches an app that has closed its GATT client. */
    private void deliver(Runnable callback) {
        stack.post(() -> {
            if (!shadowOf(gatt).isClosed()) callback.run();
        });
    }

    private void answer(byte[] command) {
        commands.add(hex(command));
        if (command.length < 2 || command[0] != (byte) 0x81) return;
        if (command[1] == 0x01) {
            send(cat(cat(new byte[]{(byte) 0x8b, (byte) 0xd9}, uid), cat(new byte[]{0}, patchName.getBytes())));
            send(cat(new byte[]{(byte) 0x8b, 0x0e, 0x01}, bytes(type)));
        } else if (command[1] == 0x02 && FOURTEEN_DAY.equals(type)) {
            List<Map.Entry<Integer, Integer>> records = new ArrayList<>(memory.descendingMap().entrySet());
            int blocks = Math.max(1, (records.size() + 7) / 8);
            for (int b = 0; b < blocks; b++) {
                List<Map.Entry<Integer, Integer>> part = records.subList(b * 8, Math.min(records.size(), b * 8 + 8));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x8b);
                out.write(0xdf);
                out.write(0x2a - blocks + 1 + b);
                out.write(part.size());
                for (Map.Entry<Integer, Integer> r : part) {
                    out.write(r.getKey() >> 8);
                    out.write(r.getKey());
                    out.write(r.getValue() >> 8);
                    out.write(r.getValue());
                }
                send(out.toByteArray());
            }
        } else if (command[1] == 0x02) {
            send(queued.isEmpty() ? new byte[]{(byte) 0x8b, (byte) 0xb1} : queued.poll());
        }
    }

    /** The app called connectGatt: the link comes up, offering the reader's service. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(callbacks);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        stack.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** What the shadows report goes to the app later, on the main looper; writes are answered. */
    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothGatt.STATE_DISCONNECTED) notifying = false;
            if (state == BluetoothGatt.STATE_CONNECTED && away) return; // no link to a reader out of range
            deliver(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean enable = CCCD.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(() -> app.onDescriptorWrite(g, descriptor, status));
            if (enable) {
                notifying = true;
                wakeUp();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone();
            deliver(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (COMMAND.equals(characteristic.getUuid())) answer(command);
        }
    };

    public static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
