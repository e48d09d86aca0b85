/*
 * Builds the shared views for the home-screen widget and the notification and carries out the
 * actions their buttons send. buildRemoteViews reads BulbManager and SceneManager to draw the
 * power toggle, a status line and four scene slots, and wires each control to a PendingIntent for
 * its action. Taps come back as intents to AveaAppWidgetProvider or NotificationWidgetService and
 * reach handleAction. The power and scene toggles first call refreshWidgetState, which registers
 * BulbManager on the event bus and starts scanning once Bluetooth and saved bulbs allow it. Scene
 * changes end with requestWidgetUpdate, which asks both surfaces to redraw.
 */
package com.symedex.avea.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.scenes.SceneScheduler;
import com.symedex.avea.util.CommonUtils;
import com.symedex.avea.util.ImageUtils;
import com.elgato.avea.R;

import java.util.Iterator;
import java.util.List;

public class WidgetUtils
{
  /**
   * Notification buttons start the service and widget buttons broadcast to the provider, so each
   * tap returns to the component that drew it; FLAG_UPDATE_CURRENT reuses a matching PendingIntent
   * and replaces its extras instead of making another.
   */
  private static PendingIntent createPendingIntent(Context context, String action, boolean forNotification)
  {
    if (forNotification)
    {
      Intent serviceIntent = new Intent(context, NotificationWidgetService.class);
      serviceIntent.setAction(action);
      // Intents that differ only in action stay distinct, so each button keeps its own
      // PendingIntent.
      serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return PendingIntent.getService(context, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    Intent broadcastIntent = new Intent(context, AveaAppWidgetProvider.class);
    broadcastIntent.setAction(action);
    broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getBroadcast(context, 2, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * forNotification picks the notification layouts and routes taps to the service, while false
   * picks the app widget layouts and routes them to the provider. When Bluetooth is not ready,
   * only a status text and a button that asks to enable Bluetooth are set.
   */
  public static RemoteViews buildRemoteViews(boolean forNotification)
  {
    Context context = CommonUtils.getAppContext();
    RemoteViews views;
    if (BulbManager.getInstance().isBluetoothReady())
    {
      views = new RemoteViews(context.getPackageName(), forNotification ? R.layout.widget_notification : R.layout.widget_app);
      List<AveaDevice> savedBulbs = BulbManager.getInstance().getSavedBulbs();
      List<AveaDevice> connectedBulbs = BulbManager.getInstance().getConnectedBulbs();
      if ((connectedBulbs != null) && (!connectedBulbs.isEmpty()))
      {
        // The toggle gets its active look when any connected bulb has a fade target; the loop
        // stops at the first such bulb.
        boolean anyActive = false;
        Iterator<AveaDevice> iterator = connectedBulbs.iterator();
        while (iterator.hasNext())
        {
          if (iterator.next().hasFadeTarget())
          {
            anyActive = true;
            break;
          }
        }
        // An active start scene switches the toggle to the wake-up icons, in their active or plain
        // form.
        if (SceneManager.getInstance().getStartScene().isActive())
          views.setImageViewResource(R.id.widget_power_toggle, anyActive ? R.drawable.appbar_wakeup_button_active_selector : R.drawable.appbar_wakeup_button_selector);
        else
          views.setImageViewResource(R.id.widget_power_toggle, anyActive ? R.drawable.appbar_lampsonoff_button_active_selector : R.drawable.appbar_lampsonoff_button_selector);
      }
      else
      {
        // With no connected bulbs the toggle shows a disabled image, yet it still gets its click
        // intent below.
        views.setImageViewResource(R.id.widget_power_toggle, R.drawable.appbar_lampsonoff_button_disabled);
      }
      views.setOnClickPendingIntent(R.id.widget_power_toggle, createPendingIntent(context, "com.elgato.avea.widget.action.POWER_TOGGLE", forNotification));
      // Example: 0 saved gives no lamps configured; 3 saved and 0 connected gives no lamps found;
      // 3 of 3 uses the plural string with count 3; 2 of 3 fills the lamps-of-lamps string with 2
      // and 3.
      views.setTextViewText(R.id.widget_status_text,
          savedBulbs.size() == 0 ? context.getString(R.string.widget_no_lamps_configured)
          : connectedBulbs.size() == 0 ? context.getString(R.string.widget_no_lamps_found)
          : connectedBulbs.size() == savedBulbs.size()
          ? context.getResources().getQuantityString(R.plurals.widget_lamps_connected, connectedBulbs.size(), connectedBulbs.size())
          : context.getString(R.string.widget_lamps_of_lamps_connected, connectedBulbs.size(), savedBulbs.size()));
      // Until four scenes are loaded the scene slots stay empty. The scenes are added by tasks on
      // this same main thread, so this returns at once and a later update draws them.
      if ((SceneManager.getInstance().getScenes() == null) || (SceneManager.getInstance().getScenes().size() < 4))
        return views;
      // The four slots are filled the same way from list positions 0 to 3; scenes beyond the
      // fourth are not shown.
      Scene scene1 = SceneManager.getInstance().getScenes().get(0);
      if (scene1.isSolidColor())
      {
        // A solid-colour scene is drawn as a colour banner over a white banner made visible behind
        // it; an image scene gets its loaded bitmap with rounded corners instead.
        views.setViewVisibility(R.id.widget_scene_1_white_bg, View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_scene_1_white_bg, ImageUtils.createBanner(Color.WHITE));
        views.setImageViewBitmap(R.id.widget_scene_1, ImageUtils.createBanner(scene1.getColor()));
      }
      else
      {
        views.setImageViewBitmap(R.id.widget_scene_1, ImageUtils.roundCorners(CommonUtils.loadBitmap(scene1.getImage())));
      }
      // Only the active scene shows its highlight background; GONE takes it out of the layout for
      // the others.
      views.setViewVisibility(R.id.widget_scene_1_active_bg, scene1.isActive() ? View.VISIBLE : View.GONE);
      views.setOnClickPendingIntent(R.id.widget_scene_1, createPendingIntent(context, "com.elgato.avea.widget.action.ACTIVATE_SCENE1", forNotification));
      Scene scene2 = SceneManager.getInstance().getScenes().get(1);
      if (scene2.isSolidColor())
      {
        views.setViewVisibility(R.id.widget_scene_2_white_bg, View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_scene_2_white_bg, ImageUtils.createBanner(Color.WHITE));
        views.setImageViewBitmap(R.id.widget_scene_2, ImageUtils.createBanner(scene2.getColor()));
      }
      else
      {
        views.setImageViewBitmap(R.id.widget_scene_2, ImageUtils.roundCorners(CommonUtils.loadBitmap(scene2.getImage())));
      }
      views.setViewVisibility(R.id.widget_scene_2_active_bg, scene2.isActive() ? View.VISIBLE : View.GONE);
      views.setOnClickPendingIntent(R.id.widget_scene_2, createPendingIntent(context, "com.elgato.avea.widget.action.ACTIVATE_SCENE2", forNotification));
      Scene scene3 = SceneManager.getInstance().getScenes().get(2);
      if (scene3.isSolidColor())
      {
        views.setViewVisibility(R.id.widget_scene_3_white_bg, View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_scene_3_white_bg, ImageUtils.createBanner(Color.WHITE));
        views.setImageViewBitmap(R.id.widget_scene_3, ImageUtils.createBanner(scene3.getColor()));
      }
      else
      {
        views.setImageViewBitmap(R.id.widget_scene_3, ImageUtils.roundCorners(CommonUtils.loadBitmap(scene3.getImage())));
      }
      views.setViewVisibility(R.id.widget_scene_3_active_bg, scene3.isActive() ? View.VISIBLE : View.GONE);
      views.setOnClickPendingIntent(R.id.widget_scene_3, createPendingIntent(context, "com.elgato.avea.widget.action.ACTIVATE_SCENE3", forNotification));
      Scene scene4 = SceneManager.getInstance().getScenes().get(3);
      if (scene4.isSolidColor())
      {
        views.setViewVisibility(R.id.widget_scene_4_white_bg, View.VISIBLE);
        views.setImageViewBitmap(R.id.widget_scene_4_white_bg, ImageUtils.createBanner(Color.WHITE));
        views.setImageViewBitmap(R.id.widget_scene_4, ImageUtils.createBanner(scene4.getColor()));
      }
      else
      {
        views.setImageViewBitmap(R.id.widget_scene_4, ImageUtils.roundCorners(CommonUtils.loadBitmap(scene4.getImage())));
      }
      views.setViewVisibility(R.id.widget_scene_4_active_bg, scene4.isActive() ? View.VISIBLE : View.GONE);
      views.setOnClickPendingIntent(R.id.widget_scene_4, createPendingIntent(context, "com.elgato.avea.widget.action.ACTIVATE_SCENE4", forNotification));
      return views;
    }
    // Without Bluetooth ready, the reduced layouts are used and no bulb or scene state is read.
    views = new RemoteViews(context.getPackageName(), forNotification ? R.layout.widget_notification_no_bluetooth : R.layout.widget_app_no_bluetooth);
    views.setTextViewText(R.id.widget_status_text, context.getText(R.string.widget_bluetooth_disabled));
    views.setOnClickPendingIntent(R.id.widget_open_bt_settings, createPendingIntent(context, "com.elgato.avea.widget_app.action.OPEN_BT_SETTINGS", forNotification));
    return views;
  }

  /**
   * index is 0–3, taken from the ACTIVATE_SCENE actions. Nothing changes when fewer scenes than the
   * slot are loaded or no bulbs are saved.
   */
  private static void toggleScene(Context context, int index)
  {
    // This runs before the scene is looked up, so BulbManager is registered and scanning before
    // any scene is applied.
    refreshWidgetState(context);
    if ((SceneManager.getInstance().getScenes() != null) && (SceneManager.getInstance().getScenes().size() > index))
    {
      Scene scene = SceneManager.getInstance().getScenes().get(index);
      if (BulbManager.getInstance().hasSavedBulbs(AveaApplication.getContext()))
      {
        // Tapping an inactive scene applies it to all bulbs, marks it active and schedules a
        // commit; tapping the active one clears it and turns all LEDs off.
        if (!scene.isActive())
        {
          SceneScheduler.getInstance().applySceneToAll(scene, true);
          SceneManager.getInstance().activateScene(scene);
          SceneScheduler.getInstance().scheduleCommit();
        }
        else
        {
          scene.setActive(false);
          SceneManager.getInstance().setActiveScene(null);
          SceneScheduler.getInstance().stopAllLeds();
        }
        // Both surfaces redraw so the slot's active mark follows the change.
        requestWidgetUpdate(AveaApplication.getContext());
      }
    }
  }

  /**
   * Returns true after handling one of the seven actions below and false for anything else, so the
   * caller can fall back; a null action matches nothing, since each comparison calls equals on the
   * constant.
   */
  public static boolean handleAction(Context context, String action)
  {
    if ("com.elgato.avea.widget_app.action.OPEN_BT_SETTINGS".equals(action))
    {
      // NEW_TASK is needed because context here is a service or receiver context, not an activity.
      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
    else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
    {
      // The redraw always happens; scanning is restarted or the timer reset only once
      // refreshWidgetState has registered BulbManager on the event bus.
      requestWidgetUpdate(context);
      if (AveaApplication.getEventBus().isRegistered(BulbManager.getInstance()))
      {
        if ((BulbManager.getInstance().isBluetoothEnabled()) && (BulbManager.getInstance().isBluetoothReady()))
        {
          BulbManager.getInstance().stopScan();
          BulbManager.getInstance().startScan();
        }
        else
        {
          BulbManager.getInstance().resetTimer();
        }
      }
    }
    else if ("com.elgato.avea.widget.action.POWER_TOGGLE".equals(action))
    {
      togglePower(context);
    }
    else if ("com.elgato.avea.widget.action.ACTIVATE_SCENE1".equals(action))
    {
      toggleScene(context, 0);
    }
    else if ("com.elgato.avea.widget.action.ACTIVATE_SCENE2".equals(action))
    {
      toggleScene(context, 1);
    }
    else if ("com.elgato.avea.widget.action.ACTIVATE_SCENE3".equals(action))
    {
      toggleScene(context, 2);
    }
    else
    {
      if (!"com.elgato.avea.widget.action.ACTIVATE_SCENE4".equals(action))
        return false;
      toggleScene(context, 3);
    }
    return true;
  }

  /**
   * Sends two broadcasts: an explicit APPWIDGET_UPDATE with all of the provider's widget ids,
   * which reaches its onUpdate, and ACTION_UPDATE, which ServiceScreenReceiver handles while the
   * service has it registered.
   */
  public static void requestWidgetUpdate(Context context)
  {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName componentName = new ComponentName(context, AveaAppWidgetProvider.class);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
    Intent updateIntent = new Intent();
    updateIntent.setComponent(componentName);
    updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    context.sendBroadcast(updateIntent);
    Intent notificationIntent = new Intent("com.elgato.avea.notification.action.ACTION_UPDATE");
    context.sendBroadcast(notificationIntent);
  }

  /**
   * If any connected bulb has a fade target, all LEDs are stopped; otherwise the active scene is
   * applied to all bulbs. Unlike toggleScene, it does not request a redraw itself.
   */
  private static void togglePower(Context context)
  {
    refreshWidgetState(context);
    List<AveaDevice> connectedBulbs = BulbManager.getInstance().getConnectedBulbs();
    Log.d("WidgetProvider", "connectedBulbs: " + connectedBulbs);
    boolean anyActive = false;
    Iterator<AveaDevice> iterator = connectedBulbs.iterator();
    while (iterator.hasNext())
    {
      if (iterator.next().hasFadeTarget())
      {
        anyActive = true;
        break;
      }
    }
    if (anyActive)
      SceneScheduler.getInstance().stopAllLeds();
    else
      SceneScheduler.getInstance().applySceneToAll(SceneManager.getInstance().getActiveScene(), true);
  }

  /**
   * Does its work only while BulbManager is not registered on the event bus, so once it is
   * registered, calls do nothing and return false. Otherwise it registers, disables pairing,
   * restarts the scan, requests a redraw and returns true when Bluetooth is enabled and ready and
   * bulbs are saved, and it resets the timer and returns false when any of these is missing.
   */
  public static boolean refreshWidgetState(Context context)
  {
    boolean started = false;
    if (!AveaApplication.getEventBus().isRegistered(BulbManager.getInstance()))
    {
      if ((BulbManager.getInstance().isBluetoothEnabled()) && (BulbManager.getInstance().isBluetoothReady()) && (BulbManager.getInstance().hasSavedBulbs(context)))
      {
        AveaApplication.getEventBus().register(BulbManager.getInstance());
        BulbManager.getInstance().setPairingEnabled(false);
        BulbManager.getInstance().stopScan();
        BulbManager.getInstance().startScan();
        requestWidgetUpdate(context);
        started = true;
      }
      else
      {
        BulbManager.getInstance().resetTimer();
      }
    }
    return started;
  }
}
