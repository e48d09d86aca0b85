/*
 * Runs a firmware update on an AsyncTask worker thread. It unlocks the bulb, turns on
 * notifications, then probes which bank is running by sending image headers and checking whether
 * controller.waitingForReply is still set. It then streams the other bank's image block by block,
 * waiting for a reply after each block. Progress goes to the dialog as triples, and the result
 * moves the dialog to rebooting, failed or disconnected.
 */
package com.symedex.avea.ble;

import android.os.AsyncTask;
import android.util.Log;

import com.symedex.avea.ui.fragments.FirmwareUpdateState;

class FirmwareUpdateTask extends AsyncTask<FirmwareImage, Integer, Boolean>
{
	final FirmwareUpdater controller;
	boolean active;

	FirmwareUpdateTask(final FirmwareUpdater controller)
	{
		this.controller = controller;
	}

	private boolean isActive()
	{
		// The flag is ANDed, so once false it stays false. It also drops on a null or disconnected
		// bulb or on cancellation.
		active = active && controller.bulb != null && controller.bulb.isConnected() && isCancelled() == false;
		return active;
	}

	private boolean sendHeader(FirmwareImage image)
	{
		// The flag is raised before sending so the caller can tell afterwards whether a reply
		// cleared it.
		controller.waitingForReply = true;
		boolean success = controller.bulb.sendViaNotifyChannel(image.getHeader());

		try {
			// This pause gives the bulb time to answer before the caller inspects the reply flag.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return success;
	}

	protected Boolean performUpdate(FirmwareImage... images)
	{
		// The flag starts true, so this first check only tests the bulb and cancellation.
		active = true;

		if (isActive())
		{
			controller.waitingForReply = true;
			Log.d(FirmwareUpdater.TAG, "setAllowObserver");
			active = controller.bulb.sendLockState(false);

			if (isActive())
				controller.waitForReply();

			Log.d(FirmwareUpdater.TAG, "setAllowObserver = false");

			if (isActive())
			{
				// Progress triples are (percent, step, total), passed through to
				// dialog.updateProgress.
				publishProgress(3, 0, 3);
				Log.d(FirmwareUpdater.TAG, "setFirmwareUpdateNotifications");
				active = controller.bulb.setNotifications(true);
				if (active) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (isActive() && images != null && images.length > 0)
			{
				publishProgress(4, 0, 4);
				// determine if we are running first bank (and thus update second)
				// or if we are running second bank (then we need to update first)
				// by sending an image header and checking whether a reply arrives
				boolean keepTrying = true;
				// Failed rounds retry while tries is 0, 1 or 2, so at most four header rounds run
				// before giving up.
				int tries = 0;
				int maxTries = 3;
				boolean runningFirstBank = false;

				while (keepTrying) // will loop only once if first try works
				{
					controller.waitingForReply = true;
					Log.d(FirmwareUpdater.TAG, "writeImageNotifyData");

					active = sendHeader(images[0]);

					if (isActive())
					{
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// If a reply cleared the flag, or only one image was given, the bulb is
						// treated as running the first bank.
						if (controller.waitingForReply && images.length==2)
						{
							Log.d(FirmwareUpdater.TAG, "writeImageNotifyData for other bank");

							active = sendHeader(images[1]);
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (controller.waitingForReply) // still no reply
							{
								Log.e(FirmwareUpdater.TAG, "writeImageNotifyData found invalid firmware!!!");

								// This branch means neither header got a reply within its wait.
								if (tries < maxTries) {
									keepTrying = true;
									tries++;
								}
								else
								{
									// no reply after all retries, give up
									keepTrying = false;
									active = false;
								}
							}
							else // reply to the second header, so we are running the second bank and can update the first
							{
								Log.d(FirmwareUpdater.TAG, "current firmware is second bank");
								runningFirstBank = false;
								keepTrying = false;
								active = true;
							}
						}
						else
						{
							Log.d(FirmwareUpdater.TAG, "current firmware is first bank");
							runningFirstBank = true;
							keepTrying = false;
							active = true;
						}
					}
					else
					{
						keepTrying = false; // failed to send header for some reason
					}
				}

				FirmwareImage newer = null;

				if (isActive())
				{
					active = false;
					// When the first bank is running, the first image with bankA false is chosen;
					// otherwise the first with bankA true. With no match, active stays false.
					for (FirmwareImage image : images)
					{
						// pick the image for the bank that is not running
						if ((runningFirstBank && !image.bankA) || (!runningFirstBank && image.bankA)) {
							newer = image;
							active = true;
							break;
						}
					}
				}

				if (isActive() && newer != null)
				{
					publishProgress(5, 0, 5);
					Log.d(FirmwareUpdater.TAG, "Updating bank " + (newer.bankA?"A":"B") + "!");
					// The chosen image's header is sent again before its blocks.
					active = sendHeader(newer);

					if (isActive())
					{
						byte[][] blocks = newer.blocks;
						int n;
						// send the image block by block
						for (n=0; n<blocks.length; n++)
						{
							// Percent spans 5 to 99 across the blocks. For example, block 10 of 40
							// gives 10/40 × 95 = 23.75, published as 28.
							float progress = ((float)n / (float)blocks.length) * 1.0f * 95.0f;
							Log.d(FirmwareUpdater.TAG, "progress " + progress);
							publishProgress(5 + (int)progress, n, blocks.length);

							controller.waitingForReply = true;
							Log.d(FirmwareUpdater.TAG, "write block " + n + "/" + blocks.length);
							active = controller.bulb.sendViaSecondaryChannel(blocks[n]);

							// Blocks 0, 4, 8 and so on add a 50 ms pause.
							if (n % 4 == 0) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if (!isActive()) {
								active = false;
								break;
							}

							// If no reply arrives for a block, the whole update fails.
							if (controller.waitForReply() == false) {
								active = false;
								break;
							}
						}
					}
				}
			}
		}
		return active;
	}

	protected void handleResult(Boolean result)
	{
		super.onPostExecute(result);

		if (result)
		{
			controller.updating = true;
			controller.dialog.setCurrentState(FirmwareUpdateState.REBOOTING);
		}
		else
		{
			// A failure is reported as disconnection when the bulb is gone or not connected.
			if (controller.bulb != null && controller.bulb.isConnected())
			{
				controller.dialog.setCurrentState(FirmwareUpdateState.FAILED);
			}
			else
			{
				controller.dialog.setCurrentState(FirmwareUpdateState.DISCONNECTED);
			}
		}
	}

	protected void handleProgress(Integer... progress)
	{
		controller.dialog.updateProgress(progress[0],progress[1],progress[2]);
	}

	@Override
	protected Boolean doInBackground(FirmwareImage[] images)
	{
		// Runs on the worker thread; progress and the result are delivered on the UI thread.
		return performUpdate(images);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		handleResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		handleProgress(progress);
	}
}
