/*
 * Handles Bluetooth scan and GATT events and moves each bulb, by address, through the manager's
 * maps: found devices, then connecting bulbs, then connected bulbs. After a connect, service
 * discovery starts 1000 ms later. Found services start the attach step 500 ms later. A descriptor
 * write on the control service marks the bulb connected and starts its setup another 1000 ms
 * later. Characteristic writes and write failures release the shared command queue. A disconnect
 * removes the bulb from all three maps and may reconnect saved bulbs.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.util.Log;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.callback.AdvertisementData;
import com.symedex.avea.ble.callback.BleEventListener;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbState;

import java.util.List;

class BulbGattCallback implements BleEventListener {

    /**
     * The posted tasks reach the handler, the Bluetooth manager and the found devices through this
     * field.
     */
    final BulbManager manager;

    BulbGattCallback(BulbManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServicesFound(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {
        // BulbAttachTask checks again that the bulb is still connecting when it runs.
        manager.handler.postDelayed(new BulbAttachTask(this, device), 500);
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A device is listed only if its advertisement has a name, manufacturer data under key
        // 0xCE and the control service UUID.
        long time = System.currentTimeMillis();
        Log.v(BulbManager.TAG, "foundDevices: " + manager.foundDevices);
        // Parsing works on its own copy rather than on the caller's scan record array.
        byte[] scanRecordCopy = new byte[scanRecord.length];
        System.arraycopy(scanRecord, 0, scanRecordCopy, 0, scanRecord.length);

        AdvertisementData adData = AdvertisementData.parse(scanRecordCopy);
        byte[] manufacturerData = null;
        List<ParcelUuid> serviceUuids = null;
        // Without a device name, the manufacturer data and the service list stay null and the
        // device is ignored.
        if (adData != null && adData.getDeviceName() != null) {
            manufacturerData = adData.getManufacturerData(0xCE);
            Log.v(BulbManager.TAG, "manufacturerData: " + manufacturerData);
            serviceUuids = adData.getServiceUuids();
            Log.v(BulbManager.TAG, "serviceUuids: " + serviceUuids);
        }

        // One matching UUID in the advertised list is enough.
        if (manufacturerData != null && serviceUuids != null && !serviceUuids.isEmpty()) {
            boolean serviceEligible = false;
            for (ParcelUuid uuid : serviceUuids) {
                if (AveaDevice.controlService.equals(uuid.getUuid())) {
                    serviceEligible = true;
                    break;
                }
            }

            if (serviceEligible) {
                final AveaDevice newBulb = new AveaDevice(device, adData);
                // A device already found in this scan is ignored, and so is any device seen while
                // no scan is running.
                if (!manager.foundDevices.containsKey(device.getAddress()) && manager.scanning) {

                    Log.v(BulbManager.TAG, "newBulb.isPairing(): " + newBulb.isUnlocked());
                    // Only unlocked, unsaved bulbs are listed, and only while pairing is on. Saved
                    // bulbs are connected by address instead.
                    if (newBulb.isUnlocked() && manager.pairingEnabled &&
                            !BulbManager.savedBulbs.containsKey(newBulb.getAddress())) {
                        manager.foundDevices.put(device.getAddress(), newBulb);
                        // The whole list goes to the UI. The scan timeout is pushed back 4 s, so
                        // the scan keeps going while new bulbs turn up.
                        manager.handler.post(new FoundDevicesNotifier(this));
                        manager.scheduleScanTimeout();
                    }
                }
            }
        }
        Log.v(BulbManager.TAG, "foundDevices took: " + String.valueOf(System.currentTimeMillis() - time) + "ms");
    }


    @Override
    public void onDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {

        // During shutdown, disconnect events are ignored entirely.
        if (!manager.shuttingDown) {
            // The gatt is closed even when the device is null or unknown.
            if (gatt != null) {
                manager.bluetooth.close(gatt);
            }

            if (device == null) {
                return;
            }

            AveaApplication.log("disconnected from: " + device.getAddress(), 48, true);

            // The bulb may be in either map, depending on how far the connection got. The
            // connecting entry is checked first.
            AveaDevice bulb = BulbManager.connectingBulbs.get(device.getAddress());
            if (bulb == null) {
                bulb = BulbManager.connectedBulbs.get(device.getAddress());
            }
            if (bulb != null) {
                bulb.setReady(false);
                bulb.disconnectAndClose();

            }
            // The saved entry is reset as well; after a connect it is often the same object as the
            // bulb above.
            if (BulbManager.savedBulbs != null && BulbManager.savedBulbs.containsKey(device.getAddress())) {
                BulbManager.savedBulbs.get(device.getAddress()).disconnectAndClose();
                BulbManager.savedBulbs.get(device.getAddress()).setReady(false);
            }
            // Removing the address from all three maps and the queue tag lets a later connectBulb
            // start over, since connectBulb skips addresses still connecting or connected.
            BulbManager.connectedBulbs.remove(device.getAddress());
            BulbManager.connectingBulbs.remove(device.getAddress());
            manager.foundDevices.remove(device.getAddress());
            CommandQueue.getInstance().removeTag(device.getAddress());

            // The event is sticky, so a subscriber that registers later still gets the last state.
            AveaApplication.getEventBus().postSticky(new BulbState(bulb));

            // Saved bulbs are reconnected only when Bluetooth is on and ready, pairing is off, and
            // stopScan has run since the last reset cleared scanStopped.
            if (manager.isBluetoothEnabled() && manager.isBluetoothReady() && !manager.pairingEnabled && manager.scanStopped) {
                // attempt to reconnect
                manager.handler.postDelayed(new ScanRestartTask(this), 500);
            }
        }
    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {

        // The three branches are both device and gatt, device only, or gatt only. When both are
        // null, nothing happens.
        if (device != null && gatt != null) {
            AveaApplication.log("connected to: " + device.getAddress(), 48, false);

            Log.d(BulbManager.TAG, "uiDeviceConnected: connectingBulbs(" + BulbManager.connectingBulbs + ")");
            // Only a bulb that connectBulb placed in the connecting map is accepted. Any other
            // connection is disconnected and closed below.
            AveaDevice bulb = BulbManager.connectingBulbs.get(device.getAddress());
            if (bulb != null) {
                bulb.setReady(true);

                Log.d(BulbManager.TAG, "uiDeviceConnected: savedBulbs(" + BulbManager.savedBulbs + ")");
                // For a saved bulb, the saved instance takes the new data and replaces the
                // connecting object, so the saved and connecting maps share one instance.
                if (BulbManager.savedBulbs.containsKey(bulb.getAddress())) {
                    AveaDevice saved = BulbManager.savedBulbs.get(bulb.getAddress());
                    saved.copyFrom(bulb);
                    bulb = saved;
                    // put saved one back
                    BulbManager.savedBulbs.put(bulb.getAddress(), bulb);
                }
                Log.d(BulbManager.TAG, "uiDeviceConnected: savedBulbs(" + BulbManager.savedBulbs + ")");

                bulb.setGatt(gatt);

                // The bulb is put again because it may now be the saved instance.
                BulbManager.connectingBulbs.put(device.getAddress(), bulb);
                // Service discovery is delayed 1000 ms. ServiceDiscoveryTask skips the bulb if it
                // has left the connecting map by then.
                manager.handler.postDelayed(new ServiceDiscoveryTask(this, device, gatt), 1000);
            } else {
                manager.bluetooth.disconnect(gatt);
                manager.bluetooth.close(gatt);
            }

        } else if (device != null) {
            // With no gatt, the address leaves the connecting map, so connectBulb can try again.
            BulbManager.connectingBulbs.remove(device.getAddress());
        } else if (gatt != null) {
            // With no device to look the connection up by, the gatt is only disconnected and
            // closed on the handler.
            manager.handler.post(new GattCloseTask(this, gatt));
        }
    }


    @Override
    public void onRssiRead(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothDevice device,
            BluetoothGattDescriptor descriptor) {
    }


    @Override
    public void onDescriptorWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattDescriptor descriptor) {

        // The device must not be null here, since its address is read at once.
        AveaDevice bulb = BulbManager.connectingBulbs.get(device.getAddress());
        // A descriptor write on the control service while the bulb is connecting is the point at
        // which it counts as connected.
        if (bulb != null && descriptor != null && descriptor.getCharacteristic() != null
                && descriptor.getCharacteristic().getService() != null
                && descriptor.getCharacteristic().getService().getUuid().equals(AveaDevice.controlService)) {
            // The bulb moves from found and connecting to connected, and its saved copy, if any,
            // takes its data.
            manager.foundDevices.remove(device.getAddress());

            BulbManager.connectingBulbs.remove(device.getAddress());
            BulbManager.connectedBulbs.put(device.getAddress(), bulb);
            if (BulbManager.savedBulbs.containsKey(device.getAddress())) {
                BulbManager.savedBulbs.get(bulb.getAddress()).copyFrom(bulb);
            }

            // Setup runs 1000 ms later. BulbConnectedTask skips the bulb if it has left the
            // connected map by then.
            manager.handler.postDelayed(new BulbConnectedTask(this, device, bulb), 1000);

            AveaApplication.getEventBus().postSticky(new BulbInfo(bulb));
        } else if (bulb == null) {
            // For a bulb that is already connected, the descriptor is passed on only while the
            // bulb is handshaking.
            bulb = BulbManager.connectedBulbs.get(device.getAddress());
            if (bulb != null && bulb.isHandshaking()) {
                bulb.handleNotification(descriptor.getCharacteristic());
            }
        }

    }

    @Override
    public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device,
            BluetoothGattService service, BluetoothGattCharacteristic characteristic,
            String message) {

        if (AveaDevice.controlCharacteristic.equals(characteristic.getUuid()) ||
                AveaDevice.writeCharacteristic.equals(characteristic.getUuid())) {
            AveaDevice connectedBulb = BulbManager.connectedBulbs.get(device.getAddress());
            // While the bulb is handshaking, these writes do not release the command queue.
            // Otherwise each write finishes the current queued command.
            if (connectedBulb == null || !connectedBulb.isHandshaking()) {
                CommandQueue.getInstance().onCommandDone();
            }

        } else if (AveaDevice.secondaryCharacteristic.equals(characteristic.getUuid())) {
            // A write to the secondary characteristic is handled like a notification.
            AveaDevice bulb = BulbManager.connectedBulbs.get(device.getAddress());
            if (bulb != null) {
                bulb.handleNotification(characteristic);
            }
        }
    }

    @Override
    public void onCharacteristicReadDetail(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
            BluetoothGattCharacteristic characteristic, String version, int status, byte[] value,
            String command) {

        AveaDevice bulb = BulbManager.connectedBulbs.get(device.getAddress());
        if (bulb != null && characteristic != null) {
            // Only a read of the read characteristic on a connected bulb counts. It stores the
            // firmware version, schedules one grouped status event and drops the bulb's queue tag.
            if (characteristic.getUuid().equals(AveaDevice.readCharacteristic)) {

                bulb.setFirmwareVersion(version);
                manager.scheduleFoundNotify(bulb);

                CommandQueue.getInstance().removeTag(bulb.getAddress());
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device,
            BluetoothGattService service, BluetoothGattCharacteristic characteristic) {

        AveaDevice bulb = BulbManager.connectedBulbs.get(device.getAddress());
        if (bulb != null) {

            Log.v(BulbManager.TAG, "uiGotNotification: device=" + device.getAddress() + "; UUID: " + (characteristic != null ? characteristic.getUuid() : null) + "; value=" + characteristic.getStringValue(0));
            // When handleNotification returns true, a status event is scheduled.
            // scheduleFoundNotify merges such events into one per bulb every 500 ms.
            if (bulb.handleNotification(characteristic)) {
                manager.scheduleFoundNotify(bulb);
            }
        }
    }

    @Override
    public void onCharacteristicWriteFailed(BluetoothGatt gatt, BluetoothDevice device,
            BluetoothGattService service, BluetoothGattCharacteristic characteristic,
            String message) {
        // A failed write also finishes the current command, so one failure does not stall the
        // commands queued behind it.
        CommandQueue.getInstance().onCommandDone();
    }
}
