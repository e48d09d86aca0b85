/*
 * Foreground service that keeps an ongoing notification with the same controls as the home-screen
 * widget and follows the screen state. onCreate registers ServiceScreenReceiver for screen on,
 * screen off and the notification update action, restarts bulb scanning when the screen is on and
 * bulbs can be reached, and posts the notification under id 101. Start commands and update
 * broadcasts both go through onHandleIntent, which runs a widget action or else rebuilds the
 * notification under that same id, replacing it. The running flag is set at the end of onCreate
 * and cleared in onDestroy, so notifications are posted only in between.
 */
package com.symedex.avea.ui.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.symedex.avea.ble.BulbManager;
import com.elgato.avea.R;

public class NotificationWidgetService extends Service
{
  static final String TAG = NotificationWidgetService.class.getSimpleName();
  private Notification.Builder builder;
  /**
   * Screen on and off broadcasts reach only receivers registered at run time, which is why this
   * receiver is registered in onCreate instead of being declared.
   */
  private final BroadcastReceiver mReceiver = new ServiceScreenReceiver(this);
  private NotificationManager notificationManager;
  private boolean running = false;

  private Notification buildNotification()
  {
    // The views are rebuilt from current bulb and scene state on each call; minimum priority keeps
    // the entry low in the notification shade.
    return this.builder.setContent(WidgetUtils.buildRemoteViews(true)).setSmallIcon(R.drawable.ic_launcher_avea).setPriority(Notification.PRIORITY_MIN).build();
  }

  private static boolean isScreenOn(Context context)
  {
    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    // isInteractive() is not available up to API 19
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? powerManager.isScreenOn() : powerManager.isInteractive();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction("com.elgato.avea.notification.action.ACTION_UPDATE");
    registerReceiver(this.mReceiver, filter);
    if ((BulbManager.getInstance().isBluetoothEnabled()) && (BulbManager.getInstance().isBluetoothReady()) && (BulbManager.getInstance().hasSavedBulbs(getApplicationContext())) && (isScreenOn(getApplicationContext())))
    {
      // Stopping first makes startScan begin a fresh scan even if one is already running.
      BulbManager.getInstance().stopScan();
      BulbManager.getInstance().startScan();
    }
    if (!isScreenOn(getApplicationContext()))
    {
      Log.i(TAG, "Screen is OFF");
      BulbManager.getInstance().startResetTimer(false);
    }
    this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
    this.builder = new Notification.Builder(this);
    // With this set, the repeated notify calls that refresh the content do not sound or vibrate
    // again.
    this.builder.setOnlyAlertOnce(true);
    startForeground(101, buildNotification());
    this.running = true;
  }

  @Override
  public void onDestroy()
  {
    unregisterReceiver(this.mReceiver);
    this.notificationManager = null;
    this.builder = null;
    this.running = false;
    super.onDestroy();
  }

  // refreshes the notification unless the intent carried a widget action
  void onHandleIntent(Intent intent)
  {
    // A null intent, such as a sticky restart may deliver, counts as an empty action, which
    // handleAction does not claim, so the notification is refreshed.
    if (!WidgetUtils.handleAction(this, intent != null ? intent.getAction() : "") && this.running)
      this.notificationManager.notify(101, buildNotification());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    onHandleIntent(intent);
    return START_STICKY;
  }
}
