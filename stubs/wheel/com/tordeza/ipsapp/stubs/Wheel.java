/*
 * Stand-in for the wheel, a Bluetooth LE device that these machines lack. It works over
 * Robolectric's Bluetooth shadows: it advertises to the app's LE scan, takes the app's GATT
 * connections, and answers reads, writes and notifications from its state, which
 * stubs/wheel/wheel.properties starts and the app's writes change. After the factory command it
 * comes back as the bootloader, which programs rows sent in firmware/BootLoaderCommands's packets.
 */
package com.tordeza.ipsapp.stubs;

import static org.robolectric.Shadows.shadowOf;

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

import com.tordeza.ipsapp.utils.GattAttributes;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class Wheel {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final String[] WHEEL = {"9000", "9001", "9002", "9003", "9004", "9005", "9006", "9007", "9008",
            "9009", "900a", "900b", "900c", "900d", "900e", "900f", "902f", "903a"};
    private static final Set<String> NOTIFYING = new HashSet<>(Arrays.asList("9002", "9003", "0001"));

    private final Properties state = new Properties();
    private final Map<String, List<byte[]>> written = new HashMap<>();
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<String> notifying = new HashSet<>();
    private final Map<Integer, byte[]> rows = new HashMap<>();
    private final ByteArrayOutputStream upgrade = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean bootloader, factoryArmed;

    public Wheel() throws IOException {
        this("stubs/wheel/wheel.properties");
    }

    public Wheel(String settings) throws IOException {
        try (FileReader in = new FileReader(settings)) {
            state.load(in);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(state.getProperty("name"));
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        advertise();
    }

    public synchronized String get(String key) {
        return state.getProperty(key);
    }

    /** Changes the state as the rider would, and notifies a new speed or power. */
    public synchronized void set(String key, String value) {
        state.setProperty(key, value);
        refresh();
        notifyValue("9002");
        notifyValue("9003");
    }

    /** Every value the app wrote to a characteristic, by its short id ("9000"). */
    public synchronized List<byte[]> written(String id) {
        return written.getOrDefault(id, new ArrayList<>());
    }

    /** The connection drops, as when the wheel is switched off or restarts. */
    public void drop() {
        main.post(() -> {
            if (gatt != null) {
                shadowOf(gatt).notifyDisconnection(ADDRESS);
            }
        });
    }

    // Advertises the wheel service while nobody is connected
    private void advertise() {
        if (gatt == null) {
            byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                    .putLong(UUID.fromString(GattAttributes.EWHEEL_SERVICE).getLeastSignificantBits())
                    .putLong(UUID.fromString(GattAttributes.EWHEEL_SERVICE).getMostSignificantBits()).array();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, -50, record);
            }
        }
        main.postDelayed(this::advertise, 100);
    }

    private synchronized void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Listener(newGatt, app));
        characteristics.clear();
        notifying.clear();
        if (bootloader) {
            addService(newGatt, GattAttributes.BOOTLOADER_SERVICE, GattAttributes.BOOTLOADER_CHARACTERISTIC);
        } else {
            addService(newGatt, GattAttributes.GENERIC_ACCESS_SERVICE, GattAttributes.DEVICE_NAME);
            String[] wheel = new String[WHEEL.length];
            for (int i = 0; i < wheel.length; i++) {
                wheel[i] = "0000" + WHEEL[i] + "-0000-1000-8000-00805f9b34fb";
            }
            addService(newGatt, GattAttributes.EWHEEL_SERVICE, wheel);
        }
        refresh();
        main.post(() -> shadowOf(newGatt).notifyConnection(ADDRESS));
    }

    private void addService(BluetoothGatt gatt, String uuid, String... uuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String u : uuids) {
            String id = u.substring(4, 8).toLowerCase();
            int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(u),
                    NOTIFYING.contains(id) ? properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY : properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            String descriptor = NOTIFYING.contains(id) ? GattAttributes.CLIENT_CHARACTERISTIC_CONFIG
                    : id.equals("900f") ? GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG : null;
            if (descriptor != null) {
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(descriptor), BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
            characteristics.put(id, c);
            if (NOTIFYING.contains(id)) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(gatt).addDiscoverableService(service);
    }

    // Sets each characteristic's value from the state, so reads show it
    private void refresh() {
        for (Map.Entry<String, BluetoothGattCharacteristic> e : characteristics.entrySet()) {
            byte[] value = value(e.getKey());
            if (value != null) {
                e.getValue().setValue(value);
            }
        }
    }

    private byte[] value(String id) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        switch (id) {
            case "2a00": return get("name").getBytes(StandardCharsets.US_ASCII);
            case "9000": b.put(number("control").byteValue()); break;
            case "9001": b.put(number("status").byteValue()); break;
            case "9002": b.putFloat(number("speed").floatValue()); break;
            case "9003": b.put(number("power").byteValue()).putFloat(number("current").floatValue()); break;
            case "9004": b.putFloat(number("distance").floatValue()); break;
            case "9005": b.putFloat(number("mileage").floatValue()); break;
            case "9006": b.put(number("battery").byteValue()).putFloat(number("voltage").floatValue()); break;
            case "9007": for (String v : get("cell_voltages").split(",")) b.putFloat(Float.parseFloat(v)); break;
            case "9008": b.putFloat(number("temperature").floatValue()); break;
            case "9009": b.put(number("light_mode").byteValue()).put(hex(get("colours").replace(",", ""))); break;
            case "900a": b.put(number("top_speed").byteValue()); break;
            case "900b": b.put(number("run_mode").byteValue()); break;
            case "900c": b.put(number("balance").byteValue()); break;
            case "900d":
                b.put(String.format("%-20.20s%-13.13s", get("vehicle_type"), get("serial_number")).getBytes(StandardCharsets.US_ASCII))
                        .put(version(get("ble_version"))).putShort(number("battery_wh").shortValue()).put(number("cells").byteValue());
                break;
            case "900e": b.put(version(get("driver_version"))); break;
            default: return null;
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private Number number(String key) {
        return Float.parseFloat(get(key));
    }

    private static byte[] version(String version) {
        String[] parts = version.split("\\.");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            s.append(String.format("%02x", bytes[i]));
        }
        return s.toString();
    }

    private void notifyValue(String id) {
        BluetoothGattCharacteristic c = characteristics.get(id);
        if (c != null && notifying.contains(id)) {
            final byte[] value = id.equals("0001") ? c.getValue() : value(id);
            final BluetoothGatt to = gatt;
            main.post(() -> {
                if (to == gatt) {
                    c.setValue(value);
                    app.onCharacteristicChanged(to, c, value);
                }
            });
        }
    }

    // What the wheel does with a write, before the app hears that it was written
    private synchronized void received(String id, byte[] v) {
        written.computeIfAbsent(id, k -> new ArrayList<>()).add(v.clone());
        switch (id) {
            case "9000": state.setProperty("control", "" + v[0]); break;
            case "9009":
                state.setProperty("light_mode", "" + v[0]);
                if (v.length >= 13) {
                    state.setProperty("colours", hex(v, 1, 4) + "," + hex(v, 4, 7) + "," + hex(v, 7, 10) + "," + hex(v, 10, 13));
                }
                break;
            case "900a": state.setProperty("top_speed", "" + (v[0] & 0xff)); break;
            case "900b": state.setProperty("run_mode", "" + v[0]); break;
            case "900c": state.setProperty("balance", "" + v[0]); break;
            case "903a": state.setProperty("name", new String(v, StandardCharsets.US_ASCII).replace("\0", "")); break;
            case "900f": upgrade.write(v, 0, v.length); break;
            case "902f":
                if (factoryArmed && v.length == 1 && v[0] == GattAttributes.FACTORY_BLE_UPDATE) {
                    restart(true);
                }
                factoryArmed = v.length == 2 && v[0] == GattAttributes.FACTORY_HEAD && v[1] == GattAttributes.FACTORY_KEY;
                break;
            case "0001": bootloaderCommand(v); break;
        }
        refresh();
    }

    private synchronized void descriptorWritten(BluetoothGattDescriptor d) {
        String id = d.getCharacteristic().getUuid().toString().substring(4, 8);
        if (d.getUuid().toString().equalsIgnoreCase(GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG)) {
            int sum = 0;
            for (byte b : upgrade.toByteArray()) {
                sum += b & 0xff;
            }
            state.setProperty("upgrade", (byte) sum == d.getValue()[0] ? upgrade.size() + " bytes, checksum good" : "checksum bad");
        } else if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(id);
        } else {
            notifying.remove(id);
        }
    }

    // The wheel restarts: it drops the connection and comes back as the bootloader or as the wheel
    private void restart(boolean intoBootloader) {
        main.post(() -> {
            bootloader = intoBootloader;
            drop();
        });
    }

    private void bootloaderCommand(byte[] p) {
        int length = p.length < 4 ? -1 : (p[2] & 0xff) | (p[3] & 0xff) << 8;
        ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        int status = 0;
        if (length < 0 || p.length != length + 7 || p[0] != 0x01 || p[p.length - 1] != 0x17) {
            status = 0x03;
        } else if (checksum(p, length + 4) != ((p[length + 4] & 0xff) | (p[length + 5] & 0xff) << 8)) {
            status = 0x08;
        } else {
            int key = length >= 3 ? (p[4] & 0xff) << 16 | (p[5] & 0xff) | (p[6] & 0xff) << 8 : -1;
            int lastRow = number("flash_rows").intValue() - 1;
            switch (p[1]) {
                case 0x38:
                    reply.putInt((int) Long.parseLong(get("silicon_id"), 16)).put(hex(get("silicon_rev"))).put(version(get("bootloader_version")));
                    break;
                case 0x32: reply.putShort((short) 0).putShort((short) lastRow); break;
                case 0x39:
                    if ((key & 0xffff) > lastRow) {
                        status = 0x0a;
                    } else {
                        rows.put(key, Arrays.copyOfRange(p, 7, length + 4));
                        state.setProperty("rows", "" + rows.size());
                    }
                    break;
                case 0x3a:
                    if (rows.containsKey(key)) {
                        reply.put((byte) checksum(rows.get(key), rows.get(key).length));
                    } else {
                        status = 0x0a;
                    }
                    break;
                case 0x31: reply.put((byte) (rows.isEmpty() ? 0 : 1)); break;
                case 0x3b: restart(false); return;
                default: status = 0x05;
            }
        }
        int n = reply.position();
        byte[] packet = ByteBuffer.allocate(n + 7).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x01).put((byte) status)
                .putShort((short) n).put(reply.array(), 0, n).array();
        int sum = checksum(packet, n + 4);
        packet[n + 4] = (byte) sum;
        packet[n + 5] = (byte) (sum >> 8);
        packet[n + 6] = 0x17;
        characteristics.get("0001").setValue(packet);
        notifyValue("0001");
    }

    private static int checksum(byte[] p, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += p[i] & 0xff;
        }
        return -sum & 0xffff;
    }

    /**
     * Sees the app's writes and the connection's changes, then answers the app as a device does:
     * later, on the main looper, not from inside the app's call.
     */
    private class Listener extends BluetoothGattCallback {
        private final BluetoothGatt mine;
        private final BluetoothGattCallback app;

        Listener(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.mine = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (Wheel.this) {
                    if (gatt == mine) {
                        gatt = null;
                    }
                }
            }
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            main.post(() -> {
                c.setValue(value);
                app.onCharacteristicRead(g, c, value, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(c.getUuid().toString().substring(4, 8), c.getValue());
            main.post(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            descriptorWritten(d);
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }
    }
}
