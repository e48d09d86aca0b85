/*
 * Reports each update outcome for a bulb: success, cancellation, failure or retry.
 */
package com.symedex.avea.ble;

public interface UpdateCallback
{
	void onUpdateSucceeded(AveaDevice bulb);
	void onUpdateCancelled(AveaDevice bulb);
	void onUpdateFailed(AveaDevice bulb);
	void onUpdateRetry(AveaDevice bulb);
}
