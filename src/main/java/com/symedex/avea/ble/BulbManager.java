package com.symedex.avea.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbScanResult;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.model.PlaceholderModel;
import com.symedex.avea.model.ScanState;
import com.symedex.avea.ui.widget.WidgetUtils;
import com.symedex.avea.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Singleton that tracks bulbs by address in three static maps: connecting, connected and saved. A
 * bulb moves from connectingBulbs to connectedBulbs once a descriptor on its control service has
 * been written.
 */
public class BulbManager {

    final static String TAG = BulbManager.class.getSimpleName();

    /**
     * These maps are shared with the callback and task classes, which read and change them
     * directly.
     */
    static Map<String, AveaDevice> connectedBulbs;
    static Map<String, AveaDevice> connectingBulbs;
    /**
     * Read from the cache when the manager is created; reloadSavedBulbs replaces it.
     */
    static Map<String, AveaDevice> savedBulbs;
    com.symedex.avea.ble.callback.BleManager bluetooth = null;

    private static BulbManager instance;

    public boolean shuttingDown;

    boolean pairingEnabled = false;
    boolean scanning;
    boolean scanStopped = false;

    Map<String, BulbFoundTask> pendingFoundTasks = new HashMap<>();
    Map<String, Integer> notifyCounts = new HashMap<>();
    Handler handler;
    int foundEventCount = 0;
    boolean foundEventScheduled = false;
    Map<String, AveaDevice> foundDevices = new HashMap<>();
    long lastConnectTime;
    long lastDiscoverTime;
    private ScanTimeoutTask scanTimeoutTask;
    private Timer timer;

    public static synchronized BulbManager getInstance() {
        if (instance == null) {
            instance = new BulbManager();
        }

        return instance;
    }

    // Counts notifications per bulb and posts a single status event after a short delay
    void scheduleFoundNotify(AveaDevice newBulb) {
        if (notifyCounts.containsKey(newBulb.getAddress())) {
            final int count = notifyCounts.get(newBulb.getAddress());
            notifyCounts.put(newBulb.getAddress(), count + 1);
        } else {
            notifyCounts.put(newBulb.getAddress(), 1);
        }
        // Only one BulbFoundTask is pending per address. Further notifications in its 500 ms
        // window only raise the count that the task checks.
        if (!pendingFoundTasks.containsKey(newBulb.getAddress())) {
            pendingFoundTasks.put(newBulb.getAddress(), new BulbFoundTask(this, newBulb));
            handler.postDelayed(pendingFoundTasks.get(newBulb.getAddress()), 500);
        }
    }

    private BulbManager() {
        connectingBulbs = new HashMap<>();
        connectedBulbs = new HashMap<>();
        timer = new Timer();

        // This is the main looper, so every posted task runs on the UI thread, including the
        // sleeps in ConnectBulbTask and ServiceDiscoveryTask.
        handler = new Handler(Looper.getMainLooper());

        initBluetooth();
        reloadSavedBulbs(CommonUtils.getAppContext());
    }

    private void initBluetooth() {
        if (bluetooth == null) {
            bluetooth = new com.symedex.avea.ble.callback.BleManager(CommonUtils.getAppContext(), new BulbGattCallback(this));
        }
    }

    /**
     * Removes the pending timeout before queuing a new one, so this method keeps at most one 4 s
     * timeout queued.
     */
    final void scheduleScanTimeout() {
        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
        }
        scanTimeoutTask = new ScanTimeoutTask(this);
        handler.postDelayed(scanTimeoutTask, 4000);
    }

    public void saveBulbs(Context context) {
        BulbCache.saveBulbs(context, new ArrayList<>(savedBulbs.values()));
    }

    /**
     * Appends to the list read from the file rather than to savedBulbs. A bulb already in the file
     * takes the place of its earlier entry, so the file, like savedBulbs, keeps one entry per
     * address.
     */
    public void saveNewBulb(Context context, AveaDevice newBulb, String name) {
        newBulb.sendName(name);
        newBulb.setName(name);

        List<AveaDevice> saved = BulbCache.loadBulbs(context);
        if (saved == null) {
            saved = new ArrayList<>();
        }
        for (int i = saved.size() - 1; i >= 0; i--) {
            if (saved.get(i).getAddress().equals(newBulb.getAddress())) {
                saved.remove(i);
            }
        }
        saved.add(newBulb);
        BulbCache.saveBulbs(context, saved);
        savedBulbs.put(newBulb.getAddress(), newBulb);
    }

    public void closeBulbGatt(AveaDevice bulb) {
        if (bulb != null && bulb.getGatt() != null) {
            bluetooth.disconnect(bulb.getGatt());
            bluetooth.close(bulb.getGatt());
        }
    }

    /**
     * Skips bulbs that are already connecting or connected. The bulb is marked connecting before
     * the task is posted, so a repeated call cannot queue a second connect for the same address.
     */
    public void connectBulb(AveaDevice bulb, boolean waitDiscovery) {
        if (!connectedBulbs.containsKey(bulb.getAddress())
                && !connectingBulbs.containsKey(bulb.getAddress())) {
            connectingBulbs.put(bulb.getAddress(), bulb);
            ConnectBulbTask task = new ConnectBulbTask(this, bulb, waitDiscovery);
            handler.post(task);
        }
    }


    public void setPairingEnabled(boolean pairingEnabled) {
        this.pairingEnabled = pairingEnabled;
    }

    public void removeBulb(AveaDevice bulb) {
        if (bulb.isConnected()) {
            // The disconnect callback may clear the bulb's gatt before close runs.
            BluetoothGatt gatt = bulb.getGatt();
            bluetooth.disconnect(gatt);
            bluetooth.close(gatt);
        }

        savedBulbs.remove(bulb.getAddress());
        saveBulbs(AveaApplication.getContext());

        AveaApplication.getEventBus().post(new PlaceholderModel());
    }

    public void connectSavedBulbs(boolean waitDiscovery) {
        for (AveaDevice bulb : getSavedBulbs()) {
            if (!connectedBulbs.containsKey(bulb.getAddress()) && !connectingBulbs.containsKey(bulb.getAddress())) {
                connectBulb(bulb, waitDiscovery);
            }
        }
        // Posted after the connect tasks, so the scan stops only once they have run on the handler
        // queue.
        handler.post(new ScanStopTask(this));
    }

    public boolean isBluetoothEnabled() {
        return bluetooth.isBluetoothEnabled();
    }

    public boolean hasSavedBulbs(Context context) {
        reloadSavedBulbs(context);
        return savedBulbs != null && savedBulbs.size() > 0;
    }

    /**
     * Walking the file list from the end means that when an address appears twice, the earliest
     * entry wins. Each connected bulb that is also saved then takes its saved copy's place, so both
     * maps hold one shared instance and the bulb keeps what it has reported.
     */
    public void reloadSavedBulbs(Context context) {
        List<AveaDevice> saved = BulbCache.loadBulbs(context);

        savedBulbs = new HashMap<>();
        if (saved != null) {
            for (int i = saved.size() - 1; i >= 0; i--) {
                AveaDevice bulb = saved.get(i);
                savedBulbs.put(bulb.getAddress(), bulb);
            }
        }

        for (AveaDevice bulb : connectedBulbs.values()) {
            if (savedBulbs.containsKey(bulb.getAddress())) {
                savedBulbs.put(bulb.getAddress(), bulb);
            }
        }
    }

    public boolean isBluetoothReady() {
        return bluetooth.isBluetoothReady();
    }

    public void startResetTimer(boolean scanDelay) {
        // Cancels and replaces the timer, so only the most recent reset is pending and stopScan
        // cancels it. BulbResetTask runs 2 s later on the timer's own thread.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new BulbResetTask(this), 2000);
    }

    /**
     * Ends a running scan, so a following startScan starts a new one. initialize runs only on the
     * first call after BulbResetTask clears scanStopped. Later calls return false.
     */
    public synchronized boolean stopScan() {
        timer.cancel();
        timer.purge();
        finishScan();
        boolean result = false;
        if (!scanStopped) {
            scanStopped = true;
            result = bluetooth.initialize();
        }

        return result;
    }

    /**
     * Does nothing while a scan is running. foundDevices is emptied for the new scan, so the start
     * event carries an empty list.
     */
    public synchronized void startScan() {
        if (!scanning) {
            // The bus delivers the scan results to this manager only while it is registered.
            if (!AveaApplication.getEventBus().isRegistered(this)) {
                AveaApplication.getEventBus().register(this);
            }
            scanning = true;
            foundDevices = new HashMap<>();
            bluetooth.startScan();
            scheduleScanTimeout();
            AveaApplication.getEventBus().postSticky(new BulbScanResult(new ArrayList<>(foundDevices.values()), ScanState.SCAN_STARTED));
            // The scan finds only new bulbs; saved ones are connected by address, as on a reconnect.
            if (!pairingEnabled) {
                connectSavedBulbs(true);
            }
        }
    }

    public void finishScan() {
        scanning = false;
        bluetooth.stopScan();
    }

    public void resetTimer() {
        startResetTimer(false);
    }

    public List<AveaDevice> getConnectedBulbs() {
        if (connectedBulbs != null) {
            return new ArrayList<>(connectedBulbs.values());
        } else {
            return new ArrayList<>();
        }
    }

    public List<AveaDevice> getSavedBulbs() {
        if (savedBulbs != null) {
            return new ArrayList<>(savedBulbs.values());
        } else {
            return new ArrayList<>();
        }
    }

    public boolean hasActiveBulb() {
        boolean foundBulb = false;
        List<AveaDevice> bulbs = BulbManager.getInstance().getConnectedBulbs();

        for (AveaDevice bulb : bulbs) {
            if (bulb.isConnected() && bulb.hasFadeTarget()) {
                foundBulb = true;
                break;
            }
        }
        return foundBulb;
    }

    /**
     * Asks every connected bulb for all its values again; the replies come back as BulbStatus
     * events.
     */
    public void refreshLamps() {
        for (AveaDevice bulb : getConnectedBulbs()) {
            bulb.refreshAll();
        }
    }

    public boolean hasConnectedBulbs() {
        return connectedBulbs != null && !connectedBulbs.isEmpty();
    }

    public void onEventMainThread(BulbInfo bulbInfo) {
        WidgetUtils.requestWidgetUpdate(AveaApplication.getContext());
    }

    /**
     * Coalesces BulbStatus events: at most one ScanCountResetTask is queued per 500 ms window
     * while events keep arriving.
     */
    public void onEventMainThread(BulbStatus event) {
        foundEventCount++;
        if (!foundEventScheduled) {
            foundEventScheduled = true;
            handler.postDelayed(new ScanCountResetTask(this), 500);
        }
    }

    public void onEventMainThread(BulbState bulbState) {
        WidgetUtils.requestWidgetUpdate(AveaApplication.getContext());
    }

    public void onEventMainThread(BulbScanResult result) {
        // Connect requests for the found bulbs are posted before the result is passed on.
        if (result.getBulbs() != null && result.getScanState() == ScanState.SCAN_FINISHED) {
            // If scan finished, connect found bulbs
            for (AveaDevice bulb : result.getBulbs()) {
                BulbManager.getInstance().connectBulb(bulb, true);
            }
        }
        AveaApplication.getEventBus().removeStickyEvent(result);
    }
}
