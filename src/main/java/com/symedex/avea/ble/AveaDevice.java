/*
 * Models one bulb reached over Bluetooth LE. It derives a session token, flags and serial number
 * from the advertisement, turns colour, brightness, name, scene and lock requests into command
 * bytes with little-endian payloads, and parses notifications back into cached fields. Most
 * commands become WriteCommand objects on the control characteristic and go through the shared
 * CommandQueue; scene frames use the write characteristic, while the notify, secondary and lock
 * sends write at once. The device and gatt fields plus the ready flag decide isConnected, which
 * gates the request methods. A FirmwareUpdater made by startHandshake shares state with
 * handleNotification, which hands replies to it while its dialog is active.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Log;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.callback.AdvertisementData;
import com.symedex.avea.ble.callback.BleManager;
import com.symedex.avea.util.CommonUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

/**
 * This class represents a single Bulb and all the settings/behaviour that belong to it.
 */
public class AveaDevice {

	private static final String logTag = AveaDevice.class.getSimpleName();
	
	/**
	 * Service and characteristic pairs. Queued commands and the first notification switch use
	 * control, scene frame packets use write, and readCharacteristicValue uses read. The secondary
	 * characteristic is looked up under the notify service, not a service of its own.
	 */
	static final UUID controlService = UUID.fromString("49b89f83-d6c1-45c8-b2c0-3c75ac966ee4".toLowerCase());
	static final UUID controlCharacteristic = UUID.fromString("6c05a318-fadb-48e9-9b9d-373fd0a13d8f".toLowerCase());
	static final UUID writeService = UUID.fromString("7dfd374b-b4a9-4ad0-a09b-cbc4d05f8e1b".toLowerCase());
	static final UUID writeCharacteristic = UUID.fromString("b4e656dd-d4eb-49ee-a418-649ec72970e0".toLowerCase());
	static final UUID readService = UUID.fromString("2b9464b9-2064-4355-ac1c-8e5fe7e0d240".toLowerCase());
	static final UUID readCharacteristic = UUID.fromString("33c61bf3-4ea6-41b4-8245-798acc345ee3".toLowerCase());
	static final UUID notifyService = UUID.fromString("fddb759e-4000-4e80-9f49-124caf9b815e".toLowerCase());
	static final UUID notifyCharacteristic = UUID.fromString("ed5bb68e-0f6b-4e5d-846f-b5d56311f90c".toLowerCase());
	static final UUID secondaryCharacteristic = UUID.fromString("02731d42-4c5b-4759-bb12-d5b1f73362b3".toLowerCase());

	/**
	 * The result is (val XOR 0x6c) rotated left by one bit. 0x6c has a clear top bit, so val's top
	 * bit is the bit shifted out, and it is put back into bit 0. For example, 0x00 gives 0xD8 and
	 * 0x80 gives 0xEC, shifted to 0xD8 with bit 0 set, so 0xD9.
	 */
	public static byte scrambleByte(byte val) {
		byte rc = (byte) (((val ^ 0x6c) << 1) & 0xFF);
		if ((val & 0x80) != 0) rc |= 1;
		return rc;
	}

	BluetoothDevice device;
	BluetoothGatt gatt;

	private FirmwareUpdater handshake;
	@SerializedName("sessionToken") @Expose
	private int sessionToken;
	private byte sessionFlags;
	@SerializedName("serialNumber") @Expose
	private int serialNumber;
	@SerializedName("deviceAddress") @Expose
	private String deviceAddress;
	@SerializedName("name") @Expose
	private String name;
	private boolean welcomed;
	private boolean ready;
	private boolean unlocked;
	@SerializedName("masterBrightness") @Expose
	private int masterBrightness;
	@SerializedName("leds") @Expose
	private ColorReading leds;
	@SerializedName("ledsFadeTo") @Expose
	private ColorFrame ledsFadeTo;
	@SerializedName("isFlare") @Expose
	private boolean flare;
	@SerializedName("batteryLevel") @Expose
	private int batteryLevel;
	private int batteryProgLevel;
	private boolean lowBattery;
	private boolean pluggedIn;
	private boolean charging;
	/**
	 * Both progress values stay -1 until a 0x66 notification arrives. Until then the progress
	 * condition in isVersionCompatible cannot hold.
	 */
	private int progressA = -1;
	private int progressB = -1;
	private String firmwareVersion;
	
	/**
	 * Registered with the application in startPairing and given this device, so it can act on bond
	 * events for it.
	 */
	private final BroadcastReceiver pairingReceiver = new PairingReceiver(this);

	/**
	 * Creates the device from its advertisement data
	 */
	public AveaDevice(BluetoothDevice device, AdvertisementData advertData) {
		initSession(device, advertData);
	}

	/**
	 * Compares the given firmware version with the bulb's firmware version, segment by segment.
	 */
	public boolean isVersionCompatible(String firmwareVersion) {
		// An unknown firmware version, which is the state until setFirmwareVersion is called, is
		// never compatible.
		if (this.firmwareVersion == null)
		{
			return false;
		}
		
		String targetVersion = firmwareVersion;
		String[] targetVersionIndexes = targetVersion.split("\\.");
		targetVersionIndexes[3] = targetVersionIndexes[3].replace("", "").replace("", "").replace("", "").replace("", "").trim();
		String currentVersion = this.firmwareVersion;
		String[] currentVersionIndexes = currentVersion.split("\\.");
		currentVersionIndexes[3] = currentVersionIndexes[3].replace("", "").replace("", "").replace("", "").replace("", "").trim();
		
		for(int i = 0; i < 4; i++)
		{
			if (Integer.parseInt(targetVersionIndexes[i]) > Integer.parseInt(currentVersionIndexes[i])
					&& this.progressA == 0 && this.progressB == 0 && flare == false)
			{
				return false;
			}
			// the first segment that differs decides
			if (Integer.parseInt(targetVersionIndexes[i]) != Integer.parseInt(currentVersionIndexes[i]))
			{
				break;
			}
		}

		return true;
	}

	/**
	 * Extracts the session token, flags and serial number from the advertisement data
	 * @param scanRecord advertisement data of the bulb
	 */
	private void initSession(BluetoothDevice device, AdvertisementData scanRecord) {
		// save the BluetoothDevice
		this.device = device;
		// The address is stored before the length check, so a device with short advertisement data
		// still has an address.
		this.deviceAddress = device.getAddress();
		
		// get data from the scan record that contains the session token (security) for the bulb
		byte[] manufacturerData = scanRecord.getManufacturerData(0xCE);
		Log.d(logTag, "SessionToken (manufacturerData): " + CommonUtils.toHexString(manufacturerData));
		// On short or missing data, the token and serial number stay 0 and unlocked stays false.
		if (manufacturerData == null || manufacturerData.length < 6) {
			Log.w(logTag, "Manufacturer data too short: " + getAddress());
			return;
		}
		// each key byte is derived from the previous one
		byte b0 = scrambleByte(manufacturerData[0]);
		byte b1 = scrambleByte(b0);
		byte b2 = scrambleByte(b1);
		byte b3 = scrambleByte(b2);
		// unscramble flag byte
		this.sessionFlags = b0; 
		// The compound XOR narrows the int result back to a byte.
		this.sessionFlags ^= (manufacturerData[1] & 0xFF);
		// extract the unlock status bit
		this.unlocked = ((this.sessionFlags & 1) != 1);
		// Each byte is masked after XOR, because bytes sign-extend when widened to int. Example:
		// if b1^m[2] is 0x34 and b2^m[3] is 0x12, the token is 0x1234 = 4660.
		this.sessionToken = ((b1 ^ manufacturerData[2]) & 0xFF) + (((b2 ^ manufacturerData[3]) << 8) & 0xFF00);
		// bulb serial number
		this.serialNumber =
			((b3 ^ manufacturerData[4]) & 0xFF) + (((scrambleByte(b3) ^ manufacturerData[5]) << 8) & 0xFF00);

		Log.d(logTag, "SessionToken (scanRecord): " + String.format("", this.sessionToken&0xFF) + ", " + String.format("", (this.sessionToken&0xFF00)>>8) +  "; " + getAddress());
		Log.d(logTag, "SessionToken (serialnumber): " + String.format("", this.serialNumber&0xFF) + ", " + String.format("", (this.serialNumber&0xFF00)>>8) +  "; " + getAddress());

		// A token that decodes to zero falls back to the serial number.
		if(this.sessionToken == 0)
		{
			this.sessionToken = this.serialNumber;
		}
	}
	
	private void sendCommand(byte command, byte[] value) {
		sendCommand(command, value, false);
	}
	
	/**
	 * The head flag is passed unchanged to CommandQueue.enqueue, so its effect on ordering depends
	 * on the queue.
	 */
	private void sendCommand(byte command, byte[] value, boolean head) {
		enqueueWrite(controlService, controlCharacteristic, command, value, head);
	}
	
	/**
	 * Create a Gatt Command and send it to the queue for execution
	 * @param service UUID of the GATT service to write to
	 * @param characteristic UUID of the GATT characteristic
	 * @param messageType The AVEA command to send
	 * @param value The payload for the command
	 */
	private void enqueueWrite(UUID service, UUID characteristic, byte messageType, byte[] value, boolean head) {
		// Nothing is written here. The WriteCommand only carries the target, the type byte, the
		// payload and this device until the queue runs it.
		WriteCommand writeCommand = new WriteCommand(service, characteristic, messageType, value, this);
		
		CommandQueue commandQueue = CommandQueue.getInstance();
		
		commandQueue.enqueue(writeCommand, head);
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	/**
	 * Sends an empty welcome command to the bulb.
	 * @param numberOfFrames not used
	 */
	public void sendWelcomeRequest(int numberOfFrames){
		Log.d(AveaDevice.class.getSimpleName(), "write start sequence");
		// The same 0x44 type with a one-byte payload is sent by setWelcome, and replies of this
		// type are handled in handleNotification.
		sendCommand((byte) 0x44, new byte[]{});
	}
	
	/**
	 * Sends the three scene sequence commands, each with its value, two bytes low byte first.
	 */
	public void sendSceneSequence(int sceneId, int version, int frameLength){
		// Only the low 16 bits of each value are kept. Example: sceneId 300 is sent as {0x2C,
		// 0x01}.
		sendCommand((byte) 0x51, new byte[]{(byte) sceneId, (byte) (sceneId>>8)});
		sendCommand((byte) 0x52, new byte[]{(byte) version, (byte) (version>>8)});
		sendCommand((byte) 0x53, new byte[]{(byte) frameLength, (byte) (frameLength>>8)});
	}

	/**
	 * sends the frame data to the bulbs, followed by the scene id and version
	 * @param sceneId  unique id of the scene
	 * @param version  version of the scene
	 * @param frames  list of frames.  A scene cannot have more than 233 frames
	 */
	public void writeScene(int sceneId, int version, List<byte[]> frames){
		// An empty or null list, or one with 234 or more frames, is ignored without sending
		// anything.
		if(frames == null || frames.size()<=0 || frames.size()>=234)
		{
			return;
		}

		for(int i=0;i<frames.size();i++)
		{
			// Frame 0 gets 0x15 and frame 232 gets 0xFD, so the byte never wraps within the
			// allowed frame count. This byte is the message type of every packet of that frame.
			byte toWrite = (byte) ((i&0xFF)+0x15);//sequence is a 1 byte cyclical sequence starting with 0x15

			Log.d(AveaDevice.class.getSimpleName(), "write sequence: " + i);

			byte[] frame = frames.get(i);
			int currentIndex = 0;
			// Packets carry at most 18 data bytes. Example: a 40-byte frame gives 3 packets at
			// offsets 0, 18 and 36, with 18, 18 and 4 bytes. When the length is an exact multiple
			// of 18, the extra packet carries only its offset byte.
			int packetCount = (frame.length/18)+1;

			for(int packetIndex=0;packetIndex<packetCount;packetIndex++)
			{
				currentIndex = packetIndex*18;
				int toWriteCount = 18;
				int dif = toWriteCount - (frame.length-currentIndex);
				if(dif>0)//last packet is shorter
				{
					toWriteCount = Math.min(toWriteCount, frame.length-currentIndex);
				}
				byte[] packet = new byte[1+toWriteCount];//offset
				// The first byte is the packet's offset within the frame, cast to a byte, so
				// offsets past 255 wrap.
				packet[0] = (byte)currentIndex;
				System.arraycopy(frame, currentIndex, packet, 1, toWriteCount);

				enqueueWrite(writeService, writeCharacteristic, toWrite, packet, false);
			}
		}

		// Id and version are queued only after every frame packet.
		writeSceneId(sceneId);
		writeSceneVersion(version);
	}
	
	
	public void setBrightness(int brightness, boolean forceSend) {
		byte[] dataValue = new byte[2];
		
		// The value is clamped to 0..4095 and sent low byte first. For example, 4095 becomes
		// {0xFF, 0x0F}.
		if (brightness < 0) {
			brightness = 0;
		} else if (brightness > 4095) {
			brightness = 4095;
		}

		dataValue[0] = (byte) brightness;
		dataValue[1] = (byte) (brightness>>8);
		sendCommand((byte) 0x57, dataValue, forceSend);
	}

	public void setGatt(BluetoothGatt newGatt) {
		this.gatt = newGatt;
		
		// An existing device is kept; the gatt's device fills it only when none is set.
		if (this.device == null) {
			this.device = newGatt.getDevice();
		}
	}

	/**
	 * Starts the handshake with the bulb.
	 */
	public void startHandshake(android.support.v7.app.AppCompatActivity activity, UpdateCallback callback) {
		if (deviceAddress != null) {
			// Each call replaces any earlier updater. handleNotification and isHandshaking read
			// the dialog state of the newest one.
			handshake = new FirmwareUpdater(activity, this, callback);
			handshake.start();
		}
	}	

	/**
	 * Copy the connection and battery state from the other AveaDevice.
	 * @param other the device you want to copy from
	 */
	public void copyFrom(AveaDevice other) {
		// Only the connection and battery flags move. Name, colours, brightness, token and serial
		// number stay as they are. If the other device has no BluetoothDevice, the address is left
		// unchanged.
		device = other.device;
		if (device != null) {
			deviceAddress = device.getAddress();
		}
		gatt = other.gatt;
		ready = other.ready;
		charging = other.charging;
		pluggedIn = other.pluggedIn;
		lowBattery = other.lowBattery;
	}


	public void setName(String name) {
		this.name = name;
	}

	/*
	  * @param newLeds 16 hex digits, two per byte
	  * @param duration fade duration, 100 if not positive
	  */
	public void setFadeTo(String newLeds, int duration, boolean forceSend) {
		// The payload is the duration low byte first, then the bytes 10 and 0, then four two-byte
		// channels from the 16 hex digits. Each channel sends its second hex pair, then its first
		// pair ORed with 0x80, 0x30, 0x20 or 0x10. Example: a string starting with "0FFF" gives
		// 0xFF, 0x8F. A shorter string or a non-hex pair throws.
		if (duration <= 0) {
			duration = 100;
		}
		byte[] dataValue = new byte[] {
				(byte) (duration & 0xFF),
				(byte) ((duration >> 8) & 0xFF),
				10,
				0,
				(byte) Integer.parseInt(newLeds.substring (2, 4), 16),
				(byte) (0x80 | Integer.parseInt(newLeds.substring (0, 2), 16)),
				(byte) Integer.parseInt(newLeds.substring (6, 8), 16),
				(byte) (0x30 | Integer.parseInt(newLeds.substring (4, 6), 16)),
				(byte) Integer.parseInt(newLeds.substring (10, 12), 16),
				(byte) (0x20 | Integer.parseInt(newLeds.substring (8, 10), 16)),
				(byte) Integer.parseInt(newLeds.substring (14, 16), 16),
				(byte) (0x10 | Integer.parseInt(newLeds.substring (12, 14), 16))};
		sendCommand((byte) 0x35, dataValue, forceSend);
	}

	/*
	  * @param newLeds 16 hex digits, two per byte
	  * @param first, second select the flag bits of the first channel; nothing is sent if both are false
	  */
	public void setLeds(String newLeds, boolean first, boolean second) {
		byte[] dataValue = null;
		int firstAdd = 0x00;
		int secondAdd = 0x00;
		// Both true leaves the first channel's flag bits at 0. Only first adds 0x40, and only
		// second adds 0x80. secondAdd is never changed, so the second channel always carries just
		// 0x30.
		if (first || second) {
			if (!first || !second) {
				if (first && !second) {
					firstAdd += 0x40;
				} else {
					firstAdd += 0x80;
				}
			}
			dataValue = new byte[] {
					(byte) Integer.parseInt(newLeds.substring (2, 4), 16),
					(byte) (firstAdd | Integer.parseInt(newLeds.substring (0, 2), 16)),
					(byte) Integer.parseInt(newLeds.substring (6, 8), 16),
					(byte) (secondAdd | (0x30 | Integer.parseInt(newLeds.substring (4, 6), 16))),
					(byte) Integer.parseInt(newLeds.substring (10, 12), 16),
					(byte) (0x20 | Integer.parseInt(newLeds.substring (8, 10), 16)),
					(byte) Integer.parseInt(newLeds.substring (14, 16), 16),
					(byte) (0x10 | Integer.parseInt(newLeds.substring (12, 14), 16))};
			sendCommand((byte) 0x34, dataValue);
		}
	}
	
	public void setReady(boolean isReady) {
		this.ready = isReady;
	}

	public boolean handleNotification(BluetoothGattCharacteristic characteristic) {
		
		// While a handshake dialog is active, any value on the notify or secondary characteristic
		// only releases the updater's wait and is not parsed.
		if (	(notifyCharacteristic.equals(characteristic.getUuid())||secondaryCharacteristic.equals(characteristic.getUuid()))
			&& handshake != null
			&& handshake.isDialogActive()) {
			handshake.clearWaiting();
			return false;
		}
		
		byte[] value = characteristic.getValue();
		if (value == null || value.length == 0) {
			return false;
		}
		// The first byte selects the field and the rest is its payload. The method returns true
		// only for the command types listed below.
		int command = value[0] & 0xFF;

		byte payload[] = new byte[value.length-1];
		for (int i=1; i < value.length; i++) {
			payload[i-1] = value[i];
		}

		boolean result = false;

		switch (command) {
		case 0x20:
		case 0x90:
		case 0x91:
			// Outside a handshake, these replies start pairing, drop the cached name and ask the
			// BulbManager to close this bulb's connection.
			if (handshake == null || !handshake.isDialogActive()) {
				startPairing();
				name = null;
				BulbManager.getInstance().closeBulbGatt(this);
			}
			result = true;
			break;

		case 0x58:
			Log.d(logTag, "update: VALUE_NAME");
			// Decoded with the platform default charset, the same one sendName uses for encoding.
			name = new String(payload).trim();
			result = true;
			break;

		case 0x57:
			Log.d(logTag, "update: VALUE_MASTER_BRIGHTNESS");
			if (payload.length > 1) {
				// Little-endian: payload {0x00, 0x10} gives 4096.
				masterBrightness = (payload[1] & 0x000000FF) << 8;
				masterBrightness |= payload[0] & 0x000000FF;
			}
			result = true;
			break;
		case 0x34:
			Log.d(logTag, "update: VALUE_LEDS");
			leds = new ColorReading(payload);
			Log.d(logTag, "update color: " + getAddress() + ", " + leds + "; " + CommonUtils.toHexString(payload));
			result = true;
			break;
		case 0x35:
			Log.d(logTag, "update: VALUE_LEDS_FADE_TO");
			ledsFadeTo = new ColorFrame(payload);
			result = true;
			break;

		case 0x3C:
			if (handshake != null) {
				handshake.clearWaiting();
			}
			result = true;
			break;
		case 0x44:
			Log.d(logTag, "update: VALUE_LEDWelcome");
			if (payload != null && payload.length > 0)
			{
				// A reply of 1 is answered at once by writing 0 back. Any other reply, or an empty
				// one, leaves welcomed false.
				welcomed = payload[0] == 0x01;
			}
			else
			{
				welcomed = false;
			}
			if(welcomed) setWelcome(false);
			result = true;
			break;

		case 0x64:
			if (payload.length > 2) {
				// Any battery report marks the bulb as a flare, which changes the
				// isVersionCompatible result. The payload bytes are signed, so values above 127
				// are stored as negatives.
				flare = true;
				Log.d("VALUE_BATTERY_LEVEL", "batteryLevel = " + payload[0] + ", batteryProgLevel: " + payload[1] + ", flags: " + (payload[2])+""+String.format("", Integer.toBinaryString(payload[2])).replace(" ", "0"));
				batteryLevel = payload[0];
				batteryProgLevel = payload[1];
				// Flag bits: bit 0 is charging, bit 1 is plugged in, and bit 2 is low battery.
				charging = ((payload[2] & 0x01) == 0x01);
				pluggedIn = ((payload[2] & 0x02) == 0x02);
				lowBattery = ((payload[2] & 0x04) == 0x04);
			}
			result = true;
			break;

		case 0x66:
			if (payload.length > 1) {
				progressA = payload[0];
				progressB = payload[1];
			} else {
				// A short reply counts as zero progress, which enables the progress condition in
				// isVersionCompatible.
				progressA = 0;
				progressB = 0;
			}
			result = true;
			break;

		default:
		}
		
		return result;
	}

	public boolean writeWith(BleManager bleManager) {
		boolean result = false;
		
		// Returns false if the gatt, the control service or its characteristic is missing.
		// Otherwise it returns what the manager's write reports.
		if (gatt != null) {
			BluetoothGattService aveaService = gatt.getService(controlService);
			if (aveaService != null) {
				BluetoothGattCharacteristic sessionCharacteristic = aveaService.getCharacteristic(controlCharacteristic);
				if (sessionCharacteristic != null) {
					result = bleManager.write(gatt, sessionCharacteristic, true);
				}
			}
		}
		
		return result;
	}
	
	boolean sendViaNotifyChannel(byte[] data) {
		// data must hold at least the command byte, or indexing throws. The write happens
		// immediately and does not go through CommandQueue.
		byte command = data[0];
		byte[] payload = new byte[data.length-1];
		
		System.arraycopy(data, 1, payload, 0, payload.length);
		
		WriteCommand writeCommand = new WriteCommand(notifyService, notifyCharacteristic, command, payload, this);
		
		return writeCommand.write(true);
	}

	/**
	 * Sends the start sequence command with the sequence byte for the given frame count.
	 * @param frameLength number of frames of the scene
	 */
	public void sendStartSequence(int frameLength){
		Log.d(AveaDevice.class.getSimpleName(), "write start sequence");
		// Uses the same 0x15 base as the frame bytes in writeScene, so for n frames this is the
		// byte just past the last frame. For example, 3 frames give 0x18.
		sendCommand((byte) 0x2A, new byte[]{(byte) (frameLength+0x15)});
	}
	
	public void sendName(String newName) {
		// The command is sent only when the trimmed name differs. The cached name changes only
		// when the bulb answers with a 0x58 notification. A null newName throws.
		if (name == null || !name.trim().equals(newName.trim())) {
			sendCommand((byte) 0x58, newName.getBytes());
		}
	}
		
	/**
	 * 
	 * @param welcomed Sets the welcome flag of the bulb.
	 */
	public void setWelcome(boolean welcomed) {
		byte value = (byte) (welcomed ? 1 : 0);
		sendCommand((byte) 0x44, new byte[] {value});
	}

	public boolean authenticate() {
		boolean result = false;
		
		Log.d(logTag, "SessionToken for: " + getAddress());
		Log.d(logTag, "SessionToken: " + String.format("", sessionToken&0xFF) + ", " + String.format("", (sessionToken&0xFF00)>>8));
		Log.d(logTag, "SessionToken (serialNumber): " + String.format("", serialNumber&0xFF) + ", " + String.format("", (serialNumber&0xFF00)>>8));

		// True means the 0x0B command was queued, not that the bulb accepted it.
		if (isConnected()) {
			sendCommand((byte) 0x0B, new byte[] {});
			
			result = true;
		}
		
		return result;
	}

	boolean sendViaSecondaryChannel(byte[] data){
		byte command = data[0];
		byte[] payload = new byte[data.length-1];
		
		System.arraycopy(data, 1, payload, 0, payload.length);
		
		WriteCommand writeCommand = new WriteCommand(notifyService, secondaryCharacteristic, command, payload, this);
		
		return writeCommand.write(true);
	}

	boolean sendLockState(boolean lock) {
		// Bypasses CommandQueue. The bulb's 0x3C reply is what releases the handshake wait in
		// handleNotification.
		WriteCommand writeCommand = lock
				? new WriteCommand(controlService, controlCharacteristic, (byte) 0x3C, new byte[] {1}, this)
				: new WriteCommand(controlService, controlCharacteristic, (byte) 0x3C, new byte[] {0}, this);
		
		return writeCommand.write(true);
	}

	/**
	 * Sends the scene id command with the id, two bytes low byte first.
	 * @param sceneId id of the scene
	 */
	public void writeSceneId(int sceneId){
		Log.d(AveaDevice.class.getSimpleName(), "write scene id: " + sceneId);
		sendCommand((byte) 0x47, new byte[]{(byte) sceneId, (byte) (sceneId>>8)});//scene_id set
	}
	
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Sends the dynamics flag to the bulb.
	 * @param enable if this is a dynamic scene
	 */
	public void setDynamicsEnabled(boolean enable) {
		byte value = (byte) (enable ? 1 : 0);
		// Unlike writeDynamics, this uses the default queue position.
		sendCommand((byte) 0x5A, new byte[] {value});
	}
	
	public boolean readCharacteristicValue() {
		boolean result = false;
		
		if (isConnected()) {
			// Only starts the read; the value arrives through the gatt callback, not through this
			// return value.
			BluetoothGattService aveaService = gatt.getService(readService);
			if (aveaService != null) {
				BluetoothGattCharacteristic aveaCharacteristic = aveaService.getCharacteristic(readCharacteristic);
				if (aveaCharacteristic != null) {
					result = gatt.readCharacteristic(aveaCharacteristic);
				}
			}
		}
		
		return result;
	}

	/**
	 * Sends the scene version command with the version, two bytes low byte first.
	 * @param version version of the scene
	 */
	public void writeSceneVersion(int version){
		Log.d(AveaDevice.class.getSimpleName(), "write scene version: " + version);
		sendCommand((byte) 0x48, new byte[]{(byte) version, (byte) (version>>8)});//scene version
	}
	
	public boolean refreshAll() {
		boolean result = false;
		
		if (isConnected()) {
			// A null payload makes each command a read request. Every type here has a case in
			// handleNotification that stores the reply. All are queued with the head flag set.
			sendCommand((byte) 0x64, null, true);
			sendCommand((byte) 0x66, null, true);
			sendCommand((byte) 0x58, null, true);
			sendCommand((byte) 0x44, null, true);
			sendCommand((byte) 0x57, null, true);
			sendCommand((byte) 0x34, null, true);
			sendCommand((byte) 0x35, null, true);
			
			result = true;
		}
		
		return result;
	}

	public void writeDynamics(int dynamics){
		Log.d(AveaDevice.class.getSimpleName(), "write dynamics: " + dynamics);
		// Negative values become 0, and only the low 16 bits are sent, low byte first.
		if(dynamics<0) dynamics=0;
		byte[] data = new byte[] {(byte) dynamics, (byte) (dynamics>>8)};
		sendCommand((byte) 0x49, data, true);
	}
	
	public boolean readName() {
		// Does not read anything. It only reports whether a name command for this bulb is waiting
		// in the queue.
		return CommandQueue.getInstance().hasCommand(this, controlCharacteristic, 0x58);
	}

	boolean setNotifications(boolean on) {
		boolean result = false;
		
		if (gatt != null) {
			BluetoothGattService aveaService = gatt.getService(controlService);
			if (aveaService != null) {
				BluetoothGattCharacteristic aveaCharacteristic = aveaService.getCharacteristic(controlCharacteristic);
				if (aveaCharacteristic != null) {
	 
					if (gatt.setCharacteristicNotification(aveaCharacteristic, !on)) {
						// 00002902 is the standard client characteristic configuration descriptor.
						// Writing it tells the bulb whether to push values.
						BluetoothGattDescriptor clientConfig = aveaCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
	
						if (clientConfig != null) {
							clientConfig.setValue(!on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(clientConfig);
						}
					}
				}
			}
			

			// short pause between the two descriptor writes
			try {
				// An interrupt is only printed, and the interrupt flag is not restored.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			BluetoothGattService notifyGattService = gatt.getService(AveaDevice.notifyService);
			if (notifyGattService != null) {
				BluetoothGattCharacteristic notifyCharacteristic = notifyGattService.getCharacteristic(AveaDevice.notifyCharacteristic);
				if (notifyCharacteristic != null) {
	 
					if (gatt.setCharacteristicNotification(notifyCharacteristic, on)) {
						BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
	
						if (clientConfig != null) {
							clientConfig.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
							// The return value reflects only this second descriptor write.
							result = gatt.writeDescriptor(clientConfig);
						} 
					}
				}
			}
		}
		
		return result;
	}

	public void setConnected(boolean connected) {
		if (connected) {
			// With work still queued, a ConnectionWatchdog listens to the queue. With nothing to
			// send, the link is dropped right away. The ready flag is not touched here.
			if (CommandQueue.getInstance().hasCommand(this)) {
				ConnectionWatchdog watchdog  = new ConnectionWatchdog(this);
				
				CommandQueue.getInstance().addListener(watchdog);
			} else {
				if (gatt != null) {
					gatt.disconnect();
				}
			}
		}  else { 
			if (gatt != null) {
				gatt.disconnect();
			}
		}
	}

	public boolean refreshLeds() {
		boolean result = false;
		
		if (isConnected()) {
			// Same requests as the colour part of refreshAll, but queued without the head flag.
			sendCommand((byte) 0x57, null);
			sendCommand((byte) 0x35, null);
			sendCommand((byte) 0x34, null);
			
			result = true;
		}
		
		return result;
	}

	public boolean requestName() {
		boolean result = false;
		
		if (isConnected()) {
			sendCommand((byte) 0x58, null);
			
			result = true;
		}
		
		return result;
	}

	public boolean requestBattery() {
		boolean result = false;
		
		if (isConnected()) {
			sendCommand((byte) 0x64, null);
			
			result = true;
		}
		
		return result;
	}

	public void startPairing() {
		if (device != null) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			// The receiver is registered before bonding starts, so it receives the pairing and
			// bond-state broadcasts that createBond triggers.
			AveaApplication.getInstance().registerReceiver(pairingReceiver, filter);
			
			device.setPin(new byte[] { 0, 0, 0, 0 });
			
			device.setPairingConfirmation(true);
			
			device.createBond();
		}
	}

	public void disconnectAndClose() {
		if (gatt != null) {
			gatt.disconnect();
		}
		if (gatt != null) {
			gatt.close();
		}
		// Clearing both makes isConnected false, and getAddress falls back to the stored address.
		device = null;
		gatt = null;
	}

	public boolean isConnected() {
		// ready is set only through setReady or copyFrom. A live gatt alone is not enough.
		return (device != null && gatt != null && ready);
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public String getAddress() {
		// Prefers the live device's address and otherwise uses the one saved in initSession or
		// copyFrom.
		return (device != null ? device.getAddress() : deviceAddress);
	}

	public String getName() {
		return name;
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}
	
	public boolean isPluggedIn() {
		return pluggedIn;
	}
	
	public boolean isLowBattery() {
		return lowBattery;
	}
	
	public boolean isCharging() {
		return charging;
	}

	public ColorReading getLeds() {
		return leds;
	}

	/**
	 * Fades every channel to 0, then asks for the fade target, which the lamp answers with the
	 * zero target.
	 */
	public void clearFade() {
		setFadeTo("0000000000000000", 0, false);
		sendCommand((byte) 0x35, new byte[] {});
	}

	@Override
	public String toString() {
		return super.toString() + ": " + getAddress() + ", " + serialNumber + ", " + name +""+  isConnected();
	}

	public void resetFade() {
		// Same 0x35 type with an empty payload as the second step of clearFade.
		sendCommand((byte) 0x35, new byte[] {});
	}

	public boolean hasFadeTarget() {
		// ledsFadeTo is filled only by 0x35 notifications. False until one arrives, or when all
		// four adjusted channels are zero.
		return (ledsFadeTo != null
				&& (ledsFadeTo.getRedAdjusted() != 0
				|| ledsFadeTo.getGreenAdjusted() != 0
				|| ledsFadeTo.getBlueAdjusted() != 0
				|| ledsFadeTo.getWhiteAdjusted() != 0));
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public boolean isHandshaking() {
		return handshake != null
				&& handshake.isDialogActive();
	}

	public boolean isFlare() {
		return flare;
	}
}
