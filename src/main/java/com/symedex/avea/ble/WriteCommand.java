/*
 * One characteristic write to a bulb: the value byte plus optional payload bytes go to the given
 * service and characteristic of the bulb's GATT connection. write throttles against the last
 * attempt by any command and counts attempts in retryCount for the runner's retry rule. It returns
 * whether Android accepted the write. matches and copyFrom let the queue overwrite a pending
 * command in place.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.symedex.avea.AveaApplication;

import java.util.UUID;

public class WriteCommand {

    /**
     * Sent as the first byte; also compared by matches and hasCommand.
     */
    byte value;

    private byte[] payload;

    private UUID serviceUuid;
    UUID characteristicUuid;

    AveaDevice bulb;

    /**
     * Incremented on every write call, including calls that find no connection.
     */
    int retryCount = 0;

    public WriteCommand(UUID service, UUID characteristic, byte value, byte[] data, AveaDevice bulb) {
        super();
        this.value = value;
        payload = data;
        serviceUuid = service;
        characteristicUuid = characteristic;
        this.bulb = bulb;
    }

    private void logWrite(BluetoothGattCharacteristic c, BluetoothGattService s, boolean result) {
        StringBuffer sb = new StringBuffer();
        for (byte b : c.getValue()) {
            sb.append(String.format("0x%02X ", b));
        }
        AveaApplication.log("write to service: " + bulb.getAddress() + ": " + result, 0, !result);
        if (result) {
            Log.d(CommandQueue.TAG, result + ", " + bulb.getAddress() + ": write to service " + s.getUuid() + ", " + c.getUuid() + " : " + sb.toString());
        } else {
            Log.e(CommandQueue.TAG, result + ", " + bulb.getAddress() + ": write to service " + s.getUuid() + ", " + c.getUuid() + " : " + sb.toString());
        }
    }

    /**
     * Prefixes value: value 5 with payload {1, 2} gives {5, 1, 2}; a null payload gives {5}.
     */
    private byte[] buildPayload() {
        byte[] p;
        if (payload != null) {
            p = new byte[payload.length + 1];
            p[0] = value;
            for (int i = 0; i < payload.length; i++) {
                p[i + 1] = payload[i];
            }
        } else {
            p = new byte[] {value};
        }
        return p;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Payload bytes are not compared, so two commands with the same value and non-empty payloads
     * match and a replace takes the newer data; an empty payload matches nothing, not even itself.
     */
    public boolean matches(WriteCommand o) {
        return
                (bulb.getAddress().equals(o.bulb.getAddress())) &&
                        (serviceUuid.equals(o.serviceUuid)) &&
                        (characteristicUuid.equals(o.characteristicUuid)) &&
                        (value == o.value) && (
                                (payload == null && o.payload == null) ||
                                        (payload != null && o.payload != null && payload.length > 0 && o.payload.length > 0)
                        );
    }

    public boolean write(boolean throttle) {

        // lastWriteTime is set before any sleep, so it records the start of this attempt.
        long delta = System.currentTimeMillis() - CommandQueue.lastWriteTime;
        CommandQueue.lastWriteTime = System.currentTimeMillis();

        Log.d(CommandQueue.TAG, "write to: time since last write = " + delta + "ms");

        boolean written = false;
        // Less than 70 ms since any command's previous attempt costs a fixed 100 ms sleep.
        if (throttle && (delta < 70)) {
            Log.w(CommandQueue.TAG, "write to: time since last write too small... sleep");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        retryCount++;

        if (bulb == null || bulb.getGatt() == null) {
            Log.d(CommandQueue.TAG, "write to: bulb = " + bulb + " or gatt null");
        } else {

            BluetoothGatt gatt = bulb.getGatt();
            BluetoothGattService s = gatt.getService(getServiceUuid());
            if (s != null) {
                BluetoothGattCharacteristic c = s.getCharacteristic(getCharacteristicUuid());
                if (c != null) {
                    // A false from setValue skips writeCharacteristic, which only reports whether
                    // the write was started.
                    written = c.setValue(buildPayload());
                    if (written) {
                        written = gatt.writeCharacteristic(c);
                    }
                    logWrite(c, s, written);

                } else {
                    Log.d(CommandQueue.TAG, "write to: characteristic = " + c);
                }
            } else {
                Log.d(CommandQueue.TAG, "write to: service = " + s);
            }

        }
        return written;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    /**
     * Every field but retryCount is overwritten, so a replaced command keeps its attempt count.
     */
    public void copyFrom(WriteCommand o) {
        value = o.value;
        payload = o.payload;
        serviceUuid = o.serviceUuid;
        characteristicUuid = o.characteristicUuid;
        bulb = o.bulb;
    }
}
