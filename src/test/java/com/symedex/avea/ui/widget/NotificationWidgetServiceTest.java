/*
 * Checks that the application start launches NotificationWidgetService. It then checks that the
 * service posts a foreground notification whose widget reports lamp status, passes scene taps back
 * to the service, and follows screen off and on broadcasts. The service is driven by hand with a
 * ServiceController, and every check re-inflates the latest posted notification.
 */
package com.symedex.avea.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elgato.avea.R;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.ble.BulbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInLamp;

public class NotificationWidgetServiceTest extends LampTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The notification's widget as the status bar shows it. */
    private View shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Applies the current contentView of notification 101 to a fresh view on every call, so a
        // later update is never missed.
        return shadowOf(manager).getNotification(101).contentView.apply(app, null);
    }

    @Test
    public void appStartsServiceThatShowsAndHandlesTheWidget() throws Exception {
        List<Intent> started = new ArrayList<>();
        // Drains every service start queued on the application; exactly one is expected, the
        // notification service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        assertEquals(1, started.size());
        assertEquals(NotificationWidgetService.class.getName(), started.get(0).getComponent().getClassName());

        // The lamp is saved and installed before the service is created, so the service's scan can
        // find it.
        AveaAppWidgetProviderTest.saveLamps(app, "00:11:22:33:44:55");
        StandInLamp lamp = StandInLamp.install(app, "00:11:22:33:44:55", "Lamp", "1.1.2.328");
        ServiceController<NotificationWidgetService> service =
                Robolectric.buildService(NotificationWidgetService.class, started.get(0)).create().startCommand(0, 1);
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(R.layout.widget_notification, shadowOf(service.get()).getLastForegroundNotification().contentView.getLayoutId());

        // The lamp's connection sends ACTION_UPDATE, which redraws the notification.
        assertTrue(idleUntil(() ->
                "1 lamp connected".equals(((TextView) shown().findViewById(R.id.widget_status_text)).getText().toString())));

        // A scene tap starts the service with the tile's action: the scene is applied and marked.
        shown().findViewById(R.id.widget_scene_2).performClick();
        // The tile click only queues a start on the application; the test hands that intent to the
        // running service with the next start id, 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(idleUntil(() -> shown().findViewById(R.id.widget_scene_2_active_bg).getVisibility() == View.VISIBLE
                && lamp.writes().stream().anyMatch(w -> w.characteristic.equals(StandInLamp.WRITE_CHARACTERISTIC))));

        // Screen off resets the timer, which drops the lamps 2 s later; screen on scans again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off starts the countdown that disconnects lamps, which idleUntil runs through.
        assertTrue(idleUntil(() -> BulbManager.getInstance().getConnectedBulbs().isEmpty()));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on scans again, so the one installed lamp connects anew.
        assertTrue(idleUntil(() -> BulbManager.getInstance().getConnectedBulbs().size() == 1));
        // Destroys the service so it does not outlive the test.
        service.destroy();
    }
}
