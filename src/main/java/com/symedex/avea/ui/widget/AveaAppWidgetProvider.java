/*
 * Home-screen widget provider that shows bulb and scene controls and acts on taps on them. Each
 * incoming broadcast goes first to WidgetUtils.handleAction; anything it does not claim, including
 * the system's update request, goes to the base class, which dispatches to onUpdate and the other
 * callbacks. onUpdate renders one set of views for all instances at once. Enabling the first
 * widget starts the bulb machinery through refreshWidgetState, and deleting the last one resets
 * BulbManager's timer.
 */
package com.symedex.avea.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.BulbManager;

public class AveaAppWidgetProvider extends AppWidgetProvider
{
  /**
   * Both arguments are ignored; every widget instance gets the same app layout.
   */
  private RemoteViews buildRemoteViews(Context context, int[] appWidgetIds)
  {
    return WidgetUtils.buildRemoteViews(false);
  }

  public static boolean hasWidgets()
  {
    int[] appWidgetIds = AppWidgetManager.getInstance(AveaApplication.getContext()).getAppWidgetIds(new ComponentName(AveaApplication.getContext(), AveaAppWidgetProvider.class));
    return (appWidgetIds != null) && (appWidgetIds.length > 0);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    super.onDeleted(context, appWidgetIds);
    // The remaining ids are read again here, so the timer is reset only when no widget is left.
    if (!hasWidgets())
      BulbManager.getInstance().resetTimer();
  }

  @Override
  public void onDisabled(Context context)
  {
    super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context)
  {
    super.onEnabled(context);
    WidgetUtils.refreshWidgetState(context);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (!WidgetUtils.handleAction(context, intent.getAction()))
      super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    ComponentName componentName = new ComponentName(context, AveaAppWidgetProvider.class);
    RemoteViews remoteViews = buildRemoteViews(context, appWidgetIds);
    appWidgetManager.updateAppWidget(componentName, remoteViews);
  }
}
