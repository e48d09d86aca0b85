package com.symedex.avea.ble;

/**
 * Update lifecycle events, each passed the bulb it concerns.
 */
public interface UpdateCallback
{
	void onStart(AveaDevice bulb);
	void onStop(AveaDevice bulb);
	void onError(AveaDevice bulb);
	void onComplete(AveaDevice bulb);
}
