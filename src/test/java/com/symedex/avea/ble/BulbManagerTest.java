/*
 * Exercises BulbManager and AveaDevice against StandInLamp objects installed on Robolectric's
 * Bluetooth adapter: scanning, connecting saved lamps, queued command writes, reply handling,
 * reconnection and reset, the saved-lamp cache, pairing, version checks and ColorFrame parsing.
 * Events collects what the app posts on its bus. connectSavedLamp brings a cached lamp to the end
 * of its connect sequence, which most tests take as their starting state. commands reduces a
 * lamp's recorded writes to the command bytes sent on the control characteristic, so whole
 * sequences compare as plain lists.
 */
package com.symedex.avea.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.ble.callback.AdvertisementData;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbScanResult;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.model.ScanState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.StandInLamp;

public class BulbManagerTest extends LampTestCase {

    static final String ADDRESS = "00:11:22:33:44:55";
    static final String OTHER = "00:11:22:33:44:66";

    /** What the app posts on its bus. */
    public static class Events {
        /**
         * Copy-on-write, so the test thread can stream over the list while posts are still
         * appending to it.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        /**
         * Only the scan state of a scan result is kept, so seen mixes ScanState values with event
         * objects; tests find the former with contains and the latter with has.
         */
        public void onEvent(BulbScanResult e) { seen.add(e.getScanState()); }
        public void onEvent(BulbInfo e) { seen.add(e); }
        public void onEvent(BulbStatus e) { seen.add(e); }
        public void onEvent(BulbState e) { seen.add(e); }

        boolean has(Class<?> type) { return seen.stream().anyMatch(type::isInstance); }
    }

    static Events listen() {
        Events events = new Events();
        AveaApplication.getEventBus().register(events);
        return events;
    }

    /** A lamp saved on an earlier run, connected as NotificationWidgetService does it. */
    static AveaDevice connectSavedLamp(StandInLamp lamp, String savedName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The cache file exists before the manager is first obtained, so hasSavedBulbs already
        // sees the lamp.
        saveLamp(ADDRESS, savedName);
        BulbManager manager = BulbManager.getInstance();
        assertTrue(manager.hasSavedBulbs(context));
        Events events = listen();
        manager.stopScan();
        manager.startScan();
        // 0x35 is the last command of the connect sequence that connectsSavedLamp checks, so
        // waiting for it and for a BulbStatus means the lamp is fully set up, not just linked.
        assertTrue(idleUntil(() -> events.has(BulbStatus.class) && commands(lamp).contains(0x35)));
        AveaApplication.getEventBus().unregister(events);
        // Only one lamp was saved, so the first connected bulb is that lamp.
        return manager.getConnectedBulbs().get(0);
    }

    static List<Integer> commands(StandInLamp lamp) {
        // Descriptor writes, such as the notification setup, and writes to other characteristics
        // are dropped, leaving one command byte per control write.
        return lamp.writes().stream().filter(w -> w.descriptor == null && StandInLamp.CONTROL_CHARACTERISTIC.equals(w.characteristic))
                .map(StandInLamp.Write::command).collect(Collectors.toList());
    }

    /** Job 1: with pairing on, the advertising lamp is found and reported; a device without the control service is not. */
    @Test
    public void scanWithPairingFindsTheLamp() throws Exception {
        StandInLamp lamp = StandInLamp.install(RuntimeEnvironment.getApplication(), ADDRESS, "Lamp", "1.1.2.328");
        // a device with a name and unlocked session data, but without the control service
        byte[] record = {2, 1, 6, 6, 9, 'O', 't', 'h', 'e', 'r', 9, (byte) 0xFF, (byte) 0xCE, 0,
                0, AveaDevice.scrambleByte((byte) 0), 0, 0, 1, 0};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The extra result goes to the shadow scanner, so the scan reports both devices; only the
        // lamp may end up in foundDevices.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice(OTHER), ScanRecord.parseFromBytes(record), -60, 0));
        Events events = listen();

        BulbManager manager = BulbManager.getInstance();
        // Pairing is turned on before the scan here; connectSavedLamp scans without it and relies
        // on the saved cache instead.
        manager.setPairingEnabled(true);
        manager.startScan();
        assertTrue(idleUntil(() -> events.seen.contains(ScanState.SCAN_FINISHED)));

        // A key set holding only ADDRESS shows OTHER was left out despite its name and
        // manufacturer data.
        assertEquals(Collections.singleton(ADDRESS), manager.foundDevices.keySet());
        // The first three events must come in exactly this order; later entries, from connecting,
        // are not checked.
        assertEquals(Arrays.asList(ScanState.SCAN_STARTED, ScanState.FOUND_DEVICE, ScanState.SCAN_FINISHED),
                events.seen.subList(0, 3));
        // the manager hears SCAN_FINISHED and connects the lamp it found
        assertTrue(idleUntil(lamp::isConnected));
    }

    /** Job 2: a saved lamp is connected, its notifications enabled, authenticated and refreshed. */
    @Test
    public void connectsSavedLamp() throws Exception {
        StandInLamp lamp = StandInLamp.install(RuntimeEnvironment.getApplication(), ADDRESS, "Lamp", "1.1.2.328");
        Events events = listen();

        connectSavedLamp(lamp, "Lamp");

        // Index 0 of all writes, not of commands, so the notification setup must come before every
        // command.
        StandInLamp.Write first = lamp.writes().get(0);
        assertEquals(StandInLamp.CONTROL_CHARACTERISTIC, first.characteristic);
        assertEquals(StandInLamp.CLIENT_CONFIG, first.descriptor);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, first.value);
        assertEquals(Arrays.asList(0x0B, 0x64, 0x66, 0x58, 0x44, 0x57, 0x34, 0x35), commands(lamp));
        assertTrue(events.has(BulbInfo.class));
        // the lamp keeps what it reported when the saved lamps are read again, as widgets do
        assertTrue(BulbManager.getInstance().hasSavedBulbs(RuntimeEnvironment.getApplication()));
        // The version can only come from the lamp's own report, since the cache written by
        // saveLamp holds just the address and the name.
        assertEquals("1.1.2.328", BulbManager.getInstance().getConnectedBulbs().get(0).getFirmwareVersion());
    }

    /** Job 3: commands reach the lamp through the queue, in order, as the bytes AveaDevice composes. */
    @Test
    public void commandsReachTheLamp() throws Exception {
        StandInLamp lamp = StandInLamp.install(RuntimeEnvironment.getApplication(), ADDRESS, "Lamp", "1.1.2.328");
        AveaDevice bulb = connectSavedLamp(lamp, "Lamp");
        // Counting from here keeps the connect traffic out of the two writes under test.
        int before = lamp.writes().size();

        bulb.setBrightness(2048, false);
        bulb.setFadeTo("0000000004000FFF", 500, false);
        assertEquals(before, lamp.writes().size()); // queued, not written on the caller's thread
        // Exactly two new writes: one per call, nothing merged or repeated.
        assertTrue(idleUntil(() -> lamp.writes().size() == before + 2));

        // 2048 is 0x0800, sent low byte first after the 0x57 command byte.
        assertArrayEquals(new byte[] {0x57, 0x00, 0x08}, lamp.writes().get(before).value);
        // After 0x35, 500 ms appears as 0x01F4, low byte first; the last four pairs are
        // little-endian words whose low 12 bits carry the colour string's four hex groups in
        // order: 0x000, 0x000, 0x400, 0xFFF.
        assertArrayEquals(new byte[] {0x35, (byte) 0xF4, 0x01, 10, 0, 0x00, (byte) 0x80, 0x00, 0x30,
                0x00, 0x24, (byte) 0xFF, 0x1F}, lamp.writes().get(before + 1).value);
        // The lamp's own state confirms it decoded those bytes to the values that were set.
        assertEquals(2048, lamp.brightness());
        assertArrayEquals(new int[] {0, 0xFFF, 0x400, 0}, lamp.fadeTarget()); // white, blue, green, red
    }

    /** Job 4: the lamp's replies update the device (name, colour, brightness) and a BulbStatus is posted. */
    @Test
    public void repliesUpdateTheDevice() throws Exception {
        StandInLamp lamp = StandInLamp.install(RuntimeEnvironment.getApplication(), ADDRESS, "Lamp", "1.1.2.328");
        AveaDevice bulb = connectSavedLamp(lamp, "Old name");
        // The lamp reported "Lamp" while connecting, and that replaces the cached "Old name".
        assertEquals("Lamp", bulb.getName());
        bulb.setBrightness(2048, false);
        bulb.setFadeTo("0000000004000FFF", 500, false);
        // Listening starts only now, so events from the connect do not count.
        Events events = listen();

        assertTrue(bulb.refreshLeds());
        // Matching on this bulb instance skips a status posted for any other device.
        assertTrue(idleUntil(() -> events.seen.stream().anyMatch(e -> e instanceof BulbStatus && ((BulbStatus) e).getBulb() == bulb)));

        Field brightness = AveaDevice.class.getDeclaredField("masterBrightness");
        brightness.setAccessible(true);
        // Read through reflection; it must equal the 2048 set earlier, as the lamp reported it
        // back.
        assertEquals(2048, brightness.getInt(bulb));
        assertEquals(0x400, bulb.getLeds().green);
        // The adjusted blue is scaled by master brightness over 4095: 0xFFF × 2048 / 4095 = 2048.
        assertEquals(0xFFF * 2048 / 4095, bulb.getLeds().blueAdjusted);
        assertTrue(bulb.hasFadeTarget());
    }

    /** Job 5: a lamp that drops is connected again; the idle reset lets it go for good. */
    @Test
    public void reconnectsAndResets() throws Exception {
        StandInLamp lamp = StandInLamp.install(RuntimeEnvironment.getApplication(), ADDRESS, "Lamp", "1.1.2.328");
        BulbManager manager = BulbManager.getInstance();
        AveaDevice bulb = connectSavedLamp(lamp, "Lamp");
        Events events = listen();

        // The BulbState and the disconnected flag are checked with no idling, so both must be in
        // place as soon as disconnect returns.
        lamp.disconnect();
        assertTrue(events.has(BulbState.class));
        assertFalse(bulb.isConnected());
        // All three must hold: the lamp linked again, the manager counting it, and the same
        // AveaDevice object marked connected.
        assertTrue(idleUntil(() -> lamp.isConnected() && manager.hasConnectedBulbs() && bulb.isConnected()));

        manager.startResetTimer(false);
        // The reset must drop both the link and the manager's connected list.
        assertTrue(idleUntil(() -> !lamp.isConnected() && !manager.hasConnectedBulbs()));
        // Two more seconds of looper time give any reconnect attempt room to run; the lamp must
        // stay disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(lamp.isConnected());
    }

    /** Job 6: saved lamps are kept in files/data/bulbCache and come back after a restart, a lamp saved again under its new name. */
    @Test
    public void savedLampsSurviveRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp.install(context, ADDRESS, "Lamp", "1.1.2.328");
        // Both lamps advertise the same name, so only the address tells them apart.
        StandInLamp.install(context, OTHER, "Lamp", "1.1.2.328");
        BulbManager manager = BulbManager.getInstance();
        manager.setPairingEnabled(true);
        manager.startScan();
        // saveNewBulb takes devices from foundDevices, so both must be found first.
        assertTrue(idleUntil(() -> manager.foundDevices.size() == 2));

        manager.saveNewBulb(context, manager.foundDevices.get(ADDRESS), "Desk");
        manager.saveNewBulb(context, manager.foundDevices.get(OTHER), "Bed");
        // OTHER's removal must reach the file, and saving ADDRESS again as "Study" must replace
        // its entry, leaving exactly one lamp.
        manager.removeBulb(manager.foundDevices.get(OTHER));
        manager.saveNewBulb(context, manager.foundDevices.get(ADDRESS), "Study");
        assertTrue(new File(context.getFilesDir(), "data/bulbCache").exists());

        // Clearing the singletons acts as a restart: the new manager can learn the lamps only from
        // the file.
        clearSingletons();
        List<AveaDevice> saved = BulbManager.getInstance().getSavedBulbs();
        assertEquals(1, saved.size());
        assertEquals(ADDRESS, saved.get(0).getAddress());
        assertEquals("Study", saved.get(0).getName());
    }

    /** Job 7: an OS pairing request for the lamp is answered with PIN 0000 and a confirmation. */
    @Test
    public void answersPairingRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp.install(context, ADDRESS, "Lamp", "1.1.2.328");
        BulbManager manager = BulbManager.getInstance();
        manager.setPairingEnabled(true);
        manager.startScan();
        assertTrue(idleUntil(() -> manager.foundDevices.containsKey(ADDRESS)));
        AveaDevice bulb = manager.foundDevices.get(ADDRESS);
        bulb.startPairing();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The PIN and the confirmation start at other values, so the assertions can pass only if
        // the app's receiver sets them.
        device.setPin(new byte[] {9, 9, 9, 9});
        device.setPairingConfirmation(false);

        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The broadcast reaches receivers through the main looper, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[] {0, 0, 0, 0}, shadowOf(device).getPin());
        assertTrue(shadowOf(device).getPairingConfirmation());
    }

    /** The firmware check: the first segment that differs decides, and only an idle lamp is judged older. */
    @Test
    public void versionComparison() {
        // Empty advertisement data gives a device with no firmware version yet.
        AveaDevice bulb = new AveaDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS),
                AdvertisementData.parse(new byte[0]));
        // With no version set, the device counts as incompatible.
        assertFalse(bulb.isVersionCompatible("1.1.2.328"));
        bulb.setFirmwareVersion("1.1.2.300");
        assertTrue(bulb.isVersionCompatible("1.1.2.328")); // no update state heard yet

        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(AveaDevice.controlCharacteristic, 0, 0);
        reply.setValue(new byte[] {0x66, 0, 0});
        assertTrue(bulb.handleNotification(reply));
        assertFalse(bulb.isVersionCompatible("1.1.2.328"));
        for (String version : new String[] {"1.1.2.328", "1.1.2.329", "1.1.3.0", "1.2.0.1", "2.0.0.0"}) {
            bulb.setFirmwareVersion(version);
            assertTrue(version, bulb.isVersionCompatible("1.1.2.328"));
        }
    }

    /** A fade reply: a 3-byte remaining duration, then raw and adjusted channels; a short one leaves zeros. */
    @Test
    public void colorFrameParsesFadeReply() {
        ColorFrame frame = new ColorFrame(new byte[] {0x01, 0x02, 0x03, 1, 0, 2, 0, 3, 0, 4, 0,
                (byte) 0xFF, 0x1F, 0x10, 0, 0x20, 0, 0x30, 0});
        // The first three bytes are read high byte first: 0x01, 0x02, 0x03 give 0x010203.
        assertEquals(0x010203, frame.remainingDuration);
        // Raw channels follow the duration as little-endian pairs; red, 4, comes from the fourth
        // pair.
        assertEquals(4, frame.red);
        // 0xFF, 0x1F make 0x1FFF; the adjusted value keeps only the low 12 bits, 4095.
        assertEquals(4095, frame.getWhiteAdjusted());
        assertEquals(0x30, frame.getRedAdjusted());
        // An all-zero 18-byte frame parses without error and gives zero channels.
        assertEquals(0, new ColorFrame(new byte[18]).getRedAdjusted());
    }
}
