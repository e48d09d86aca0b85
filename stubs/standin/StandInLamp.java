package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A stand-in for the lamp device, for tests: no real lamp is driven. It sits on Robolectric's
 * Bluetooth shadows the way a lamp sits on the air. It advertises (name, session data under
 * company id 0xCE, the control service), accepts GATT connections and serves the lamp's
 * services and characteristics. It records every write it receives and answers from its own
 * state, in the form AveaDevice.handleNotification parses:
 * <ul>
 * <li>control characteristic, a command byte with a payload sets a value: 0x57 brightness
 * (12 bits, low byte first), 0x58 name, 0x34 colour, 0x35 fade target (duration, then the
 * colour), 0x44 welcome flag, 0x3C lock (answered with the lock state), and the numbers (16
 * bits, low byte first) 0x47 scene id, 0x48 scene version, 0x49 dynamics, 0x51 to 0x53 the
 * scene timing;</li>
 * <li>control characteristic, a command byte alone asks for a value, sent back as a
 * notification: 0x57, 0x58, 0x34 (16 bytes), 0x35 (19 bytes), 0x44, 0x66 (image blocks received
 * of an unfinished update, 0 0 when none); a lamp has no battery, so 0x64 gets no answer;</li>
 * <li>read characteristic: its firmware version as text, "a.b.c.d";</li>
 * <li>notify characteristic: an image header (page count, word count, signature, 4 more bytes).
 * The lamp runs one of two banks, A for an even page count, B for an odd one; it answers only a
 * header for the bank it is not running (the next block index wanted, 0), which is how the app
 * finds the running bank;</li>
 * <li>secondary characteristic: image blocks (2-byte index, then up to 16 bytes). Once every
 * block of an accepted header has arrived and the image carries the header's page count, word
 * count and signature, the lamp switches to that bank, takes the version given to
 * installsVersion (if any) and reboots after REBOOT_DELAY_MS of main looper time.</li>
 * </ul>
 * Notifications go out only on characteristics whose client configuration descriptor was written
 * with ENABLE_NOTIFICATION_VALUE on the current connection. Answers are delivered on the thread that
 * wrote, right after the write callback; connections are reported through the main looper, so
 * tests idle it.
 */
@SuppressWarnings("deprecation")
public final class StandInLamp {

    public static final UUID CONTROL_SERVICE = UUID.fromString("49b89f83-d6c1-45c8-b2c0-3c75ac966ee4");
    public static final UUID CONTROL_CHARACTERISTIC = UUID.fromString("6c05a318-fadb-48e9-9b9d-373fd0a13d8f");
    public static final UUID WRITE_SERVICE = UUID.fromString("7dfd374b-b4a9-4ad0-a09b-cbc4d05f8e1b");
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("b4e656dd-d4eb-49ee-a418-649ec72970e0");
    public static final UUID READ_SERVICE = UUID.fromString("2b9464b9-2064-4355-ac1c-8e5fe7e0d240");
    public static final UUID READ_CHARACTERISTIC = UUID.fromString("33c61bf3-4ea6-41b4-8245-798acc345ee3");
    public static final UUID NOTIFY_SERVICE = UUID.fromString("fddb759e-4000-4e80-9f49-124caf9b815e");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("ed5bb68e-0f6b-4e5d-846f-b5d56311f90c");
    public static final UUID SECONDARY_CHARACTERISTIC = UUID.fromString("02731d42-4c5b-4759-bb12-d5b1f73362b3");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int COMPANY_ID = 0xCE;
    public static final long REBOOT_DELAY_MS = 1500;

    /**
     * One write the lamp received: a characteristic's new value, or (descriptor set) a descriptor's.
     */
    public static final class Write {
        public final UUID characteristic;
        public final UUID descriptor;
        public final byte[] value;

        Write(UUID characteristic, UUID descriptor, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }

        /**
         * The first byte, the command of a control write; -1 for an empty value.
         */
        public int command() {
            return value.length > 0 ? value[0] & 0xFF : -1;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (byte b : value) {
                sb.append(String.format("%02X ", b));
            }
            return characteristic + (descriptor != null ? "/" + descriptor : "") + ": " + sb.toString().trim();
        }
    }

    private final String address;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Write> writes = new ArrayList<>();

    // kept across connections and reboots
    private String name;
    private String firmwareVersion;
    private String nextVersion;
    private boolean runningBankA = true;
    private int brightness = 4095;
    private final int[] leds = new int[4];
    private final int[] fadeTarget = new int[4];
    private int fadeDuration;
    private long fadeStart;
    private boolean welcomed;
    private int sceneId;
    private int sceneVersion;
    private int dynamics;
    private final int[] timing = new int[3];

    // lost on a reboot
    private boolean locked;
    private Transfer transfer;
    private Link link;

    /**
     * Turns the adapter on and puts a lamp with this address on it, advertising so that a scan
     * finds it. The name and firmware version are its own until something writes new ones.
     */
    public static StandInLamp install(Context context, String address, String name, String firmwareVersion) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInLamp lamp = new StandInLamp(adapter.getRemoteDevice(address), name, firmwareVersion);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(lamp.device,
                ScanRecord.parseFromBytes(lamp.advertisement()), -50, SystemClock.elapsedRealtimeNanos()));
        return lamp;
    }

    private StandInLamp(BluetoothDevice device, String name, String firmwareVersion) {
        this.device = device;
        this.address = device.getAddress();
        this.name = name;
        this.firmwareVersion = firmwareVersion;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * The version a complete firmware image brings; without it the version stays as it is.
     */
    public synchronized StandInLamp installsVersion(String version) {
        nextVersion = version;
        return this;
    }

    public synchronized List<Write> writes() {
        return new ArrayList<>(writes);
    }

    public synchronized String name() {
        return name;
    }

    public synchronized String firmwareVersion() {
        return firmwareVersion;
    }

    public synchronized int brightness() {
        return brightness;
    }

    public synchronized int sceneId() {
        return sceneId;
    }

    public synchronized int sceneVersion() {
        return sceneVersion;
    }

    public synchronized int dynamics() {
        return dynamics;
    }

    /**
     * The scene timing last written by 0x51, 0x52 and 0x53.
     */
    public synchronized int[] timing() {
        return timing.clone();
    }

    /**
     * The colour last written, as 12-bit white, blue, green and red.
     */
    public synchronized int[] leds() {
        return leds.clone();
    }

    /**
     * The fade target last written, as 12-bit white, blue, green and red.
     */
    public synchronized int[] fadeTarget() {
        return fadeTarget.clone();
    }

    public synchronized boolean isConnected() {
        return link != null && link.connected();
    }

    /**
     * The lamp drops the connection, as when it goes out of range; it can be connected again.
     */
    public void disconnect() {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null) {
            current.drop();
        }
    }

    /**
     * The lamp restarts: the connection drops, a lock and an unfinished update are forgotten.
     */
    public void reboot() {
        synchronized (this) {
            locked = false;
            transfer = null;
        }
        disconnect();
    }

    /**
     * Called by the shadow device for each connectGatt: serves this lamp's services on the new
     * gatt and reports the connection through the main looper.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link newLink = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(newLink);
        synchronized (this) {
            link = newLink;
        }
        mainHandler.post(() -> shadow.notifyConnection(address));
    }

    /**
     * Works out the lamp's answer to one write, or null when there is none.
     */
    private synchronized byte[] receive(UUID characteristic, byte[] value) {
        if (CONTROL_CHARACTERISTIC.equals(characteristic) && value.length > 0) {
            int command = value[0] & 0xFF;
            byte[] payload = Arrays.copyOfRange(value, 1, value.length);
            if (payload.length == 0) {
                return currentValue(command);
            }
            set(command, payload);
            return command == 0x3C ? new byte[] {0x3C, (byte) (locked ? 1 : 0)} : null;
        }
        if (NOTIFY_CHARACTERISTIC.equals(characteristic) && value.length >= 12) {
            int pageCount = le16(value, 0);
            boolean bankA = (pageCount & 1) == 0;
            if (bankA == runningBankA) {
                return null;
            }
            transfer = new Transfer(Arrays.copyOf(value, 8), bankA, le16(value, 2));
            return new byte[] {0, 0};
        }
        if (SECONDARY_CHARACTERISTIC.equals(characteristic) && value.length >= 2 && transfer != null) {
            transfer.blocks.put(le16(value, 0), Arrays.copyOfRange(value, 2, value.length));
            if (transfer.blocks.size() >= transfer.blockCount) {
                if (transfer.isValid()) {
                    runningBankA = transfer.bankA;
                    if (nextVersion != null) {
                        firmwareVersion = nextVersion;
                    }
                    mainHandler.postDelayed(this::reboot, REBOOT_DELAY_MS);
                }
                transfer = null;
            }
        }
        return null;
    }

    private void set(int command, byte[] payload) {
        switch (command) {
            case 0x57:
                if (payload.length > 1) {
                    brightness = le16(payload, 0) & 0x0FFF;
                }
                break;
            case 0x58:
                name = new String(payload, StandardCharsets.UTF_8);
                shadowOf(device).setName(name);
                break;
            case 0x34:
                if (payload.length >= 8) {
                    readChannels(payload, 0, leds);
                }
                break;
            case 0x35:
                if (payload.length >= 12) {
                    fadeDuration = le16(payload, 0);
                    fadeStart = SystemClock.uptimeMillis();
                    readChannels(payload, 4, fadeTarget);
                    readChannels(payload, 4, leds);
                }
                break;
            case 0x44:
                welcomed = payload[0] == 1;
                break;
            case 0x3C:
                locked = payload[0] == 1;
                break;
            case 0x47:
                sceneId = le16(payload, 0);
                break;
            case 0x48:
                sceneVersion = le16(payload, 0);
                break;
            case 0x49:
                dynamics = le16(payload, 0);
                break;
            case 0x51:
            case 0x52:
            case 0x53:
                timing[command - 0x51] = le16(payload, 0);
                break;
            default:
        }
    }

    private byte[] currentValue(int command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command);
        switch (command) {
            case 0x57:
                writeLe16(out, brightness);
                break;
            case 0x58:
                if (name != null) {
                    byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
                    out.write(bytes, 0, bytes.length);
                }
                break;
            case 0x34:
                writeChannels(out, leds);
                break;
            case 0x35:
                long remaining = Math.max(0, fadeDuration - (SystemClock.uptimeMillis() - fadeStart));
                out.write((int) (remaining >> 16) & 0xFF);
                out.write((int) (remaining >> 8) & 0xFF);
                out.write((int) remaining & 0xFF);
                writeChannels(out, fadeTarget);
                break;
            case 0x44:
                out.write(welcomed ? 1 : 0);
                break;
            case 0x66:
                int received = transfer != null ? transfer.blocks.size() : 0;
                out.write(received & 0xFF);
                out.write((received >> 8) & 0xFF);
                break;
            default:
                return null;
        }
        return out.toByteArray();
    }

    /**
     * Each channel is 12 bits, low byte first; the high nibble of the second byte names the
     * channel by its place in an answer: 1 blue, 2 green, 3 red, anything else (0 or a flag) white.
     */
    private static void readChannels(byte[] data, int offset, int[] into) {
        for (int i = offset; i + 1 < offset + 8; i += 2) {
            int tag = (data[i + 1] >> 4) & 0x0F;
            into[tag <= 3 ? tag : 0] = ((data[i + 1] & 0x0F) << 8) | (data[i] & 0xFF);
        }
    }

    /**
     * The four channels as sent, then as they shine at the current brightness.
     */
    private void writeChannels(ByteArrayOutputStream out, int[] channels) {
        for (int value : channels) {
            writeLe16(out, value);
        }
        for (int value : channels) {
            writeLe16(out, value * brightness / 4095);
        }
    }

    private static int le16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static void writeLe16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static byte scramble(byte value) {
        byte result = (byte) (((value ^ 0x6c) << 1) & 0xFF);
        if ((value & 0x80) != 0) result |= 1;
        return result;
    }

    /**
     * Flags, a name, the session data under COMPANY_ID and the control service. The session data
     * hides the flags (unlocked: bit 0 clear), a session token and the serial number (both from
     * the address) behind a chain of scrambled key bytes that starts from its first byte.
     */
    private byte[] advertisement() {
        String[] parts = address.split(":");
        int serial = (Integer.parseInt(parts[4], 16) << 8) | Integer.parseInt(parts[5], 16);
        int token = (Integer.parseInt(parts[2], 16) << 8) | Integer.parseInt(parts[3], 16) | 1;
        byte seed = (byte) Integer.parseInt(parts[1], 16);
        byte b0 = scramble(seed);
        byte b1 = scramble(b0);
        byte b2 = scramble(b1);
        byte b3 = scramble(b2);
        byte b4 = scramble(b3);
        byte flags = 0;
        byte[] session = {seed, (byte) (b0 ^ flags), (byte) (b1 ^ token), (byte) (b2 ^ (token >> 8)),
                (byte) (b3 ^ serial), (byte) (b4 ^ (serial >> 8))};

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(session.length + 3);
        out.write(0xFF);
        writeLe16(out, COMPANY_ID);
        out.write(session, 0, session.length);
        out.write(17);
        out.write(0x07);
        long lsb = CONTROL_SERVICE.getLeastSignificantBits();
        long msb = CONTROL_SERVICE.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            out.write((int) (lsb >> (8 * i)) & 0xFF);
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (msb >> (8 * i)) & 0xFF);
        }
        return out.toByteArray();
    }

    /**
     * An image transfer the lamp accepted: the header's first 8 bytes and the blocks so far.
     */
    private static final class Transfer {
        final byte[] header;
        final boolean bankA;
        final int blockCount;
        final Map<Integer, byte[]> blocks = new TreeMap<>();

        Transfer(byte[] header, boolean bankA, int wordCount) {
            this.header = header;
            this.bankA = bankA;
            this.blockCount = (wordCount * 4 + 15) / 16;
        }

        /**
         * The image repeats page count, word count and signature from byte 4 on.
         */
        boolean isValid() {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            for (byte[] block : blocks.values()) {
                image.write(block, 0, block.length);
            }
            byte[] bytes = image.toByteArray();
            return bytes.length >= 12 && Arrays.equals(Arrays.copyOfRange(bytes, 4, 12), header);
        }
    }

    /**
     * One connection: the lamp's side of one gatt. It sits between the shadow gatt and the app's
     * callback, so it sees every write before passing the callback on.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        final Set<UUID> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            BluetoothGattService control = service(CONTROL_SERVICE);
            characteristic(control, CONTROL_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            BluetoothGattService write = service(WRITE_SERVICE);
            characteristic(write, WRITE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE);
            BluetoothGattService read = service(READ_SERVICE);
            characteristic(read, READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ)
                    .setValue(firmwareVersion.getBytes(StandardCharsets.UTF_8));
            BluetoothGattService notify = service(NOTIFY_SERVICE);
            characteristic(notify, NOTIFY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(notify, SECONDARY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        }

        private BluetoothGattService service(UUID uuid) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            shadow.addDiscoverableService(service);
            return service;
        }

        private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
            characteristics.put(uuid, c);
            return c;
        }

        /**
         * The shadow gatt's own state: connected once the connection was reported, no longer after a
         * disconnect or close.
         */
        boolean connected() {
            return shadow.isConnected();
        }

        void drop() {
            if (connected()) {
                shadow.notifyDisconnection(address);
            }
        }

        void notify(UUID uuid, byte[] value) {
            if (connected() && notifying.contains(uuid)) {
                BluetoothGattCharacteristic c = characteristics.get(uuid);
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                notifying.clear();
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        /**
         * A write on a dropped connection never reaches the lamp, and the app hears it failed.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!connected()) {
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : new byte[0];
            synchronized (StandInLamp.this) {
                writes.add(new Write(characteristic.getUuid(), null, value));
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] answer = receive(characteristic.getUuid(), value);
            if (answer != null) {
                notify(NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid()) ? NOTIFY_CHARACTERISTIC : CONTROL_CHARACTERISTIC, answer);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!connected()) {
                app.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                return;
            }
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            byte[] value = descriptor.getValue() != null ? descriptor.getValue().clone() : new byte[0];
            synchronized (StandInLamp.this) {
                writes.add(new Write(characteristic, descriptor.getUuid(), value));
            }
            if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(characteristic);
                } else {
                    notifying.remove(characteristic);
                }
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
