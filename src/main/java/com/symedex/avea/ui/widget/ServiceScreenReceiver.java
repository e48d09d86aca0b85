/*
 * Receives the screen and update broadcasts that NotificationWidgetService registers it for.
 * Screen off starts BulbManager's reset timer; screen on restarts scanning when Bluetooth is
 * enabled and ready and bulbs are saved; the update action makes the service refresh its
 * notification.
 */
package com.symedex.avea.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symedex.avea.ble.BulbManager;

class ServiceScreenReceiver extends BroadcastReceiver
{
  final NotificationWidgetService service;

  ServiceScreenReceiver(NotificationWidgetService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
    {
      Log.i(NotificationWidgetService.TAG, "Screen went OFF");
      BulbManager.getInstance().startResetTimer(false);
    }
    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
    {
      Log.i(NotificationWidgetService.TAG, "Screen went ON");
      if ((BulbManager.getInstance().isBluetoothEnabled()) && (BulbManager.getInstance().isBluetoothReady()) && (BulbManager.getInstance().hasSavedBulbs(context)))
      {
        BulbManager.getInstance().stopScan();
        BulbManager.getInstance().startScan();
      }
    }
    else if ("com.elgato.avea.notification.action.ACTION_UPDATE".equals(intent.getAction()))
    {
      Log.i(NotificationWidgetService.TAG, "ACTION_UPDATE");
      // ACTION_UPDATE is not a widget action, so this ends in a notification refresh whenever the
      // service's running flag is set.
      this.service.onHandleIntent(intent);
    }
  }
}
