/*
 * Timer task that, when it fires, asks the updater's dialog to dismiss itself through postDismiss.
 */
package com.symedex.avea.ble;

import java.util.TimerTask;

class StatusPollTask extends TimerTask
{
	final FirmwareUpdater controller;

	StatusPollTask(final FirmwareUpdater controller) {
		this.controller = controller;
	}

	@Override
	public void run()
	{
		controller.dialog.postDismiss();
	}
}
