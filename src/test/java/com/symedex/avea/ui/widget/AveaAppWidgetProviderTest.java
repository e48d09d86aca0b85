/*
 * Runs AveaAppWidgetProvider on a home screen modelled by WidgetHost, a shadow that sends
 * provider-wide updates to every widget and deletes widgets in the system's order. Each test may
 * write a saved lamp list to the app's files and install StandInLamp devices before creating a
 * widget. It then reads the widget's status text, power icon and scene tiles from the view the
 * shadow renders. The tests cover connection counts, power and scene taps reaching the lamp, lamps
 * dropping after the last widget is removed, and the Bluetooth-off layout.
 */
package com.symedex.avea.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.elgato.avea.R;
import com.symedex.avea.AveaApplication;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.SceneManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Map;

import standin.StandInLamp;

@Config(shadows = AveaAppWidgetProviderTest.WidgetHost.class)
public class AveaAppWidgetProviderTest extends LampTestCase {

    /**
     * The home screen as the system keeps it: an update by provider name reaches all its widgets
     * (Robolectric's shadow only knows updates by id), and a deleted widget is gone before its
     * provider hears APPWIDGET_DELETED.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Expands an update by provider into an update of each id the shadow holds for that
         * provider. Without it, WidgetUtils.requestWidgetUpdate would not redraw the test's
         * widgets.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /**
         * Looks up the provider first, because the id cannot be resolved once it leaves the
         * shadow's private widgetInfos map. The id is removed before APPWIDGET_DELETED is sent, so
         * the provider already sees one widget fewer.
         */
        void deleteWidget(int id) {
            android.appwidget.AppWidgetProvider provider = getAppWidgetProviderFor(id);
            ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(id);
            provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final WidgetHost widgets = (WidgetHost) shadowOf(AppWidgetManager.getInstance(context));

    /**
     * Writes files/data/bulbCache as a JSON array with one deviceAddress object per address. For
     * example, addresses A and B give [{"deviceAddress":"A"},{"deviceAddress":"B"}], and no
     * addresses give [].
     */
    static void saveLamps(Context context, String... addresses) throws Exception {
        File data = new File(context.getFilesDir(), "data");
        data.mkdirs();
        StringBuilder json = new StringBuilder();
        for (String address : addresses) {
            // A comma goes in front of every entry but the first, which is found by the builder
            // still being empty.
            json.append(json.length() == 0 ? "" : ",").append("{\"deviceAddress\":\"").append(address).append("\"}");
        }
        try (FileWriter writer = new FileWriter(new File(data, "bulbCache"))) {
            writer.write("[" + json + "]");
        }
    }

    private View view(int id, int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    private int icon(int id) {
        // Compares by the resource id the drawable was created from, because selector drawables
        // cannot be compared by instance.
        return shadowOf(((ImageView) view(id, R.id.widget_power_toggle)).getDrawable()).getCreatedFromResId();
    }

    private String status(int id) {
        return ((TextView) view(id, R.id.widget_status_text)).getText().toString();
    }

    @Test
    public void widgetShowsLampAndScenesAndDrivesTheLamp() throws Exception {
        // Saved before the widget exists, so the provider's first scan looks for a configured
        // lamp.
        saveLamps(context, "00:11:22:33:44:55");
        StandInLamp lamp = StandInLamp.install(context, "00:11:22:33:44:55", "Lamp", "1.1.2.328");

        // The first widget registers BulbManager and scans; its first update comes during the
        // scene build, returns, and draws the status with empty scene slots.
        int id = widgets.createWidget(AveaAppWidgetProvider.class, R.layout.widget_app);
        assertTrue(AveaApplication.getEventBus().isRegistered(BulbManager.getInstance()));
        // Read straight after creation, before any idling lets the scan connect.
        assertEquals("No lamps found", status(id));
        assertNull(((ImageView) view(id, R.id.widget_scene_1)).getDrawable());
        assertTrue(idleUntil(() -> ((ImageView) view(id, R.id.widget_scene_4)).getDrawable() != null));
        assertTrue(idleUntil(() -> "1 lamp connected".equals(status(id))));

        // Power with nothing fading applies the active scene; power while fading darkens the lamp
        // and, once it answers, the icon shows off.
        view(id, R.id.widget_power_toggle).performClick();
        assertTrue(idleUntil(() -> lamp.fadeTarget()[3] > 0 && BulbManager.getInstance().hasActiveBulb()));
        // A redraw keeps what the lamp reported, so the icon shows on.
        WidgetUtils.requestWidgetUpdate(context);
        // Runs the posted redraw so the icon below reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.appbar_lampsonoff_button_active_selector, icon(id));
        view(id, R.id.widget_power_toggle).performClick();
        assertTrue(idleUntil(() -> Arrays.equals(new int[4], lamp.fadeTarget())
                && icon(id) == R.drawable.appbar_lampsonoff_button_selector));

        // A scene tile applies its scene and marks it; a second tap clears it.
        view(id, R.id.widget_scene_2).performClick();
        assertTrue(idleUntil(() -> view(id, R.id.widget_scene_2_active_bg).getVisibility() == View.VISIBLE
                && lamp.writes().stream().anyMatch(w -> w.characteristic.equals(StandInLamp.WRITE_CHARACTERISTIC))));
        // The second tile corresponds to scene index 1.
        assertEquals(SceneManager.getInstance().getScenes().get(1), SceneManager.getInstance().getActiveScene());
        view(id, R.id.widget_scene_2).performClick();
        assertTrue(idleUntil(() -> view(id, R.id.widget_scene_2_active_bg).getVisibility() == View.GONE));
        assertNull(SceneManager.getInstance().getActiveScene());

        // Deleting the last widget resets the timer, which drops the lamps 2 s later.
        widgets.deleteWidget(id);
        assertTrue(idleUntil(() -> BulbManager.getInstance().getConnectedBulbs().isEmpty()));
    }

    @Test
    public void statusTextCountsSavedAndConnectedLamps() throws Exception {
        // Two lamps are saved but only one is installed, which gives the "1 of 2" count.
        saveLamps(context, "00:11:22:33:44:55", "00:11:22:33:44:66");
        StandInLamp.install(context, "00:11:22:33:44:55", "Lamp", "1.1.2.328");
        int id = widgets.createWidget(AveaAppWidgetProvider.class, R.layout.widget_app);
        assertTrue(idleUntil(() -> "1 of 2 lamps connected".equals(status(id))));
        // Removing the saved lamps, as the drawer does, leaves none to count.
        for (AveaDevice bulb : BulbManager.getInstance().getSavedBulbs()) {
            BulbManager.getInstance().removeBulb(bulb);
        }
        WidgetUtils.requestWidgetUpdate(context);
        // With no saved lamps left, the redraw reports none configured instead of a connection
        // count.
        assertTrue(idleUntil(() -> "No lamps configured".equals(status(id))));
    }

    @Test
    public void bluetoothOffShowsButtonThatAsksToEnableIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Disabled before the widget is created so its first draw uses the Bluetooth-off layout.
        shadowOf(adapter).setEnabled(false);
        int id = widgets.createWidget(AveaAppWidgetProvider.class, R.layout.widget_app);
        assertEquals("Bluetooth is off", status(id));
        view(id, R.id.widget_open_bt_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The enable request is started from the application context, so the test reads it from
        // the application's shadow.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Bluetooth coming on redraws the full widget.
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The power toggle exists only in the full layout, so its presence shows that the redraw
        // happened.
        assertTrue(idleUntil(() -> view(id, R.id.widget_power_toggle) != null));
        assertNotNull(view(id, R.id.widget_scene_1));
    }
}
