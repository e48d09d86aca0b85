package com.symedex.avea.ble.callback;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The parts of an advertisement's AD structures that the app reads: the local name, the
 * manufacturer data by company id and the advertised service UUIDs. Each structure is a length
 * byte, a type byte and length - 1 data bytes; a zero length ends the record.
 */
public class AdvertisementData {

    private static final int TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_INCOMPLETE = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_NAME_SHORT = 0x08;
    private static final int TYPE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    /**
     * Short UUIDs are offsets into this base UUID.
     */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    private String deviceName;
    private final Map<Integer, byte[]> manufacturerData = new HashMap<>();
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();

    private AdvertisementData() {
    }

    /**
     * Returns null when a structure runs past the end of the record.
     */
    public static AdvertisementData parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        AdvertisementData data = new AdvertisementData();
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0) {
                break;
            }
            if (pos + length >= scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int dataLength = length - 1;
            switch (type) {
                case TYPE_UUID16_INCOMPLETE:
                case TYPE_UUID16:
                    data.addUuids(scanRecord, start, dataLength, 2);
                    break;
                case TYPE_UUID32_INCOMPLETE:
                case TYPE_UUID32:
                    data.addUuids(scanRecord, start, dataLength, 4);
                    break;
                case TYPE_UUID128_INCOMPLETE:
                case TYPE_UUID128:
                    data.addUuids(scanRecord, start, dataLength, 16);
                    break;
                case TYPE_NAME_SHORT:
                case TYPE_NAME:
                    data.deviceName = new String(scanRecord, start, dataLength);
                    break;
                case TYPE_MANUFACTURER_DATA:
                    if (dataLength >= 2) {
                        // the company id comes first, low byte first
                        int companyId = ((scanRecord[start + 1] & 0xFF) << 8) | (scanRecord[start] & 0xFF);
                        byte[] bytes = new byte[dataLength - 2];
                        System.arraycopy(scanRecord, start + 2, bytes, 0, bytes.length);
                        data.manufacturerData.put(companyId, bytes);
                    }
                    break;
                default:
            }
            pos += length + 1;
        }
        return data;
    }

    private void addUuids(byte[] record, int start, int length, int size) {
        for (int i = start; i + size <= start + length; i += size) {
            // UUIDs are sent least significant byte first
            byte[] reversed = new byte[size];
            for (int j = 0; j < size; j++) {
                reversed[j] = record[i + size - 1 - j];
            }
            ByteBuffer buffer = ByteBuffer.wrap(reversed).order(ByteOrder.BIG_ENDIAN);
            UUID uuid;
            if (size == 16) {
                uuid = new UUID(buffer.getLong(), buffer.getLong());
            } else {
                long shortUuid = size == 2 ? (buffer.getShort() & 0xFFFFL) : (buffer.getInt() & 0xFFFFFFFFL);
                uuid = new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32), BASE_UUID.getLeastSignificantBits());
            }
            serviceUuids.add(new ParcelUuid(uuid));
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The data sent under the given company id, without the id itself; null if there is none.
     */
    public byte[] getManufacturerData(int companyId) {
        return manufacturerData.get(companyId);
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }
}
