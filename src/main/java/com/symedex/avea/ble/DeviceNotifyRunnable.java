/*
 * Asks the shared DeviceManager to notify the updater's current bulb, passing true.
 */
package com.symedex.avea.ble;

class DeviceNotifyRunnable implements Runnable
{
	final FirmwareUpdater controller;

	DeviceNotifyRunnable(final FirmwareUpdater controller) {
		this.controller = controller;
	}

	@Override
	public void run()
	{
		DeviceManager.getInstance().notifyDevice(controller.bulb, true);
	}
}
