/*
 * Notifies the shared DeviceManager about the updater's bulb with flag true, skipping the call
 * when the bulb is null.
 */
package com.symedex.avea.ble;

class GuardedNotifyRunnable implements Runnable
{
	final FirmwareUpdater controller;

	GuardedNotifyRunnable(final FirmwareUpdater controller) {
		this.controller = controller;
	}

	@Override
	public void run()
	{
		if (controller.bulb != null) {
			DeviceManager.getInstance().notifyDevice(controller.bulb, true);
		}
	}
}
