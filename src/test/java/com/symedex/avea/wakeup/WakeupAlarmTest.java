/*
 * Drives the app's wake-up flow under Robolectric. The scene settings screen sets the time and
 * schedules or cancels the alarms. The sound picker stores and previews sounds, fired alarms run
 * WakeupService against a StandInLamp, and boot and time-zone broadcasts schedule again. The tests
 * share the shadow alarm manager, the alarm stream volume, every media player created in order,
 * and the start scene read before each test. The helpers move the main looper's clock; fire()
 * looks up a scheduled alarm by the end of its action, fires it, and then runService() runs the
 * WakeupService that was started.
 */
package com.symedex.avea.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewFragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elgato.avea.R;
import com.symedex.avea.AveaApplication;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.lamp.Track;
import com.symedex.avea.model.WakeupHolder;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.ui.activities.MainActivity;
import com.symedex.avea.ui.activities.SceneSettingsActivity;
import com.symedex.avea.ui.activities.SoundPickerActivity;
import com.symedex.avea.ui.activities.WakeUpInfoActivity;
import com.symedex.avea.util.TimeFormats;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandInLamp;

/** The wake-up jobs: settings on the wake-up scene's screen, sound picker, alarm firing, re-scheduling. */
public class WakeupAlarmTest extends LampTestCase {

    /**
     * The scene screen's power button: it schedules, cancels and, while ringing, stops the alarm,
     * and its text changes to match.
     */
    private static final int POWER = R.id.scene_settings_power_button;
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * Filled by the create listener in loadScenes, oldest first, so the last entry is the newest
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The start scene, whose info holds the wake-up time and sound the tests change and read back.
     */
    private Scene scene;

    @Before
    public void loadScenes() throws Exception {
        // Volume 1 is the baseline: playing() expects an alarm to raise it to 3, and stopping is
        // checked to bring it back to 1.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // Every source reports a 3000 ms duration and no preparation delay, which is why tests
        // idle 3000 ms for a preview to end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Scenes load asynchronously; at least four must be present before the start scene can be
        // read.
        assertTrue(idleUntil(() -> SceneManager.getInstance().getScenes().size() >= 4));
        scene = SceneManager.getInstance().getStartScene();
    }

    /**
     * Runs the main looper's tasks that fall due inside the window, advancing the clock by that
     * much.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Moves the clock too: lays out views (a paused choreographer) and lifts the click debounce. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idleFor(100);
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * setup() takes the screen through create, start and resume, so its views are ready to click.
     */
    private SceneSettingsActivity openScreen() {
        return Robolectric.buildActivity(SceneSettingsActivity.class, SceneSettingsActivity.createIntent(context, scene)).setup().get();
    }

    /**
     * The time is stored as a date-time string; parsing it back lets tests compare the hours and
     * minutes.
     */
    private Date storedTime() throws Exception {
        return TimeFormats.getDateTimeFormat().parse(SceneManager.getInstance().getStartScene().getInfo().getWakeupTime());
    }

    /**
     * Enabled while an alarm is scheduled and disabled once it is cancelled, as the first test
     * checks.
     */
    private int receiverState() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, UpdateWakeupReceiver.class));
    }

    /**
     * Waits for the newest player to start, then checks the alarm stream, the source (a null uri
     * skips that check, for built-in sounds) and the raised volume.
     */
    private ShadowMediaPlayer playing(Uri uri) throws Exception {
        assertTrue(idleUntil(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        assertTrue(uri == null || DataSource.toDataSource(context, uri).equals(player.getDataSource()));
        assertEquals(3, volume());
        return player;
    }

    /**
     * One byte is enough, since the media info provider answers for any source.
     */
    private Uri audioFile(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), new byte[] {1});
        return Uri.fromFile(file);
    }

    /** The last row asks ACTION_OPEN_DOCUMENT for a file, which comes back as a recent song row. */
    private static LinearLayout pick(SoundPickerActivity picker, Uri file) {
        LinearLayout songs = picker.findViewById(R.id.sound_picker_songs_list);
        songs.getChildAt(songs.getChildCount() - 1).performClick();
        // The picker asked for a result; receiveResult hands back the file as if the user had
        // chosen it.
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        return songs;
    }

    /**
     * Only writes after index from count, so passing a count taken earlier ignores commands sent
     * before it.
     */
    private static boolean sent(StandInLamp lamp, int from, int command) {
        return lamp.writes().stream().skip(from)
                .anyMatch(w -> w.characteristic.equals(StandInLamp.CONTROL_CHARACTERISTIC) && w.command() == command);
    }

    /** The alarm goes off: AlarmReceiver starts WakeupService, which a new service instance runs, as the system does. */
    private void fire(String action) {
        // get() throws when no scheduled alarm has that action, which fails the test.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getAction().endsWith(action)).findFirst().get());
        // Delivers the fired broadcast so that AlarmReceiver can start the service.
        shadowOf(Looper.getMainLooper()).idle();
        runService();
    }

    private void runService() {
        // Other services may have been started earlier; they are skipped until WakeupService turns
        // up.
        Intent intent = shadowOf(context).getNextStartedService();
        while (!intent.getComponent().getClassName().endsWith("WakeupService")) {
            intent = shadowOf(context).getNextStartedService();
        }
        ServiceController<WakeupService> service = Robolectric.buildService(WakeupService.class, intent).create().startCommand(0, 1);
        // as on a device: the worker thread handles the intent, then the service stops and its Looper ends
        shadowOf(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper")).idle();
        service.destroy();
    }

    @Test
    public void wakeupScreenSetsTimeSchedulesAndShowsInfo() throws Exception {
        SceneSettingsActivity activity = openScreen();
        // The time picker must open at the stored time, compared in minutes since midnight.
        Date before = storedTime();
        click(activity, R.id.scene_settings_alarm_wakeup_time_layout);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(before.getHours() * 60 + before.getMinutes(), shadowOf(picker).getHourOfDay() * 60 + shadowOf(picker).getMinute());
        picker.updateTime(6, 30);
        // The positive button stores the picked time, here 6:30 = 390 minutes.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Date time = storedTime();
        assertEquals(6 * 60 + 30, time.getHours() * 60 + time.getMinutes());
        String shown = TimeFormats.getTimeFormat().format(time);
        assertEquals(shown, text(activity.findViewById(R.id.scenesettingsalarm_settings_wakeup_time)));

        click(activity, POWER);
        assertEquals(2, alarms.getScheduledAlarms().size()); // PLAY_ALARM and, first, BEGIN_RAMP
        ShadowAlarmManager.ScheduledAlarm ramp = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(ramp.operation).getSavedIntent().getAction().endsWith("BEGIN_RAMP"));
        // The ramp fires 16 minutes before the wake-up time, rounded to whole minutes.
        assertEquals(16, Math.round((time.getTime() - ramp.triggerAtTime) / 60000.0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        // A second press cancels both alarms and disables the receiver.
        click(activity, POWER);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());

        click(activity, R.id.scene_settings_alarm_info);
        Activity info = Robolectric.buildActivity(WakeUpInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebViewFragment page = (WebViewFragment) info.getFragmentManager().findFragmentById(R.id.wake_up_info_web_view_fragment);
        assertEquals("file:///android_asset/WakeUpInfo/WakeUpInstructions.html", shadowOf(page.getWebView()).getLastLoadedUrl());

        // kept after a restart
        idleFor(1000);
        // Dropping the singletons makes SceneManager reload from storage, as on a fresh start.
        clearSingletons();
        assertTrue(idleUntil(() -> SceneManager.getInstance().getScenes().size() >= 4));
        assertEquals(shown, text(openScreen().findViewById(R.id.scenesettingsalarm_settings_wakeup_time)));
    }

    @Test
    public void soundPickerChoosesAndPreviews() throws Exception {
        // The controller is kept so that the screen can be paused and stopped at the end.
        ActivityController<SoundPickerActivity> controller = Robolectric.buildActivity(SoundPickerActivity.class).setup();
        SoundPickerActivity picker = controller.get();
        click(picker, R.id.sound_picker_morning_birds);
        assertEquals("avea://morning_birds", scene.getInfo().getSoundUri());
        playing(null);
        idleFor(3000); // the preview ends; a tap plays it anew
        click(picker, R.id.sound_picker_morning_birds);
        playing(null);
        click(picker, R.id.sound_picker_none);
        assertEquals("avea://none", scene.getInfo().getSoundUri());
        assertEquals(1, volume());

        Uri file = audioFile("Sunrise.ogg");
        // A picked file becomes the first song row, shown by its name without the extension.
        LinearLayout songs = pick(picker, file);
        assertEquals("Sunrise", text(songs.getChildAt(0).findViewById(R.id.item_sound_picker_song_name)));
        songs.getChildAt(0).performClick();
        assertEquals(file.toString(), scene.getInfo().getSoundUri());
        assertEquals("Sunrise", scene.getInfo().getSoundName());
        playing(file);
        idleFor(3000);
        songs.getChildAt(0).performClick();
        playing(file);
        controller.pause().stop();
        assertEquals(1, volume());
        // every player is released: those of ended previews, and the one that read the file's length
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    /** A recent file that is gone is dropped without a crash; at most five recent songs are kept. */
    @Test
    public void recentSongsDropGoneFilesAndKeepFive() throws Exception {
        // This file does not exist, so the picker must drop it instead of crashing.
        SceneManager.getInstance().addRecentSong(new Track("file:///gone.ogg", "gone", "", 0));
        for (int i = 1; i <= 4; i++) {
            SceneManager.getInstance().addRecentSong(new Track(audioFile("song" + i).toString(), "song" + i, "", 0));
        }
        SoundPickerActivity picker = Robolectric.buildActivity(SoundPickerActivity.class).setup().get();
        // Four songs plus the picking row; the missing file has been dropped.
        assertEquals(4 + 1, ((LinearLayout) picker.findViewById(R.id.sound_picker_songs_list)).getChildCount());

        pick(picker, audioFile("new1"));
        // After two more picks the list holds five songs plus the picking row.
        assertEquals(5 + 1, pick(picker, audioFile("new2")).getChildCount());
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "data/lastSongsJson").toPath()));
        // The saved list is newest first; the oldest song and the missing one are gone.
        assertTrue(saved, saved.indexOf("new2") < saved.indexOf("new1") && !saved.contains("song1") && !saved.contains("gone"));

        clearSingletons(); // the app starts again: a song added before the list is read joins the saved ones
        SceneManager.getInstance().addRecentSong(new Track(audioFile("new3").toString(), "new3", "", 0));
        saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "data/lastSongsJson").toPath()));
        assertTrue(saved, saved.indexOf("new3") < saved.indexOf("new2") && saved.contains("new1"));
    }

    /** Ramp, ringing over the lock screen, stop button, then an alarm that ends with its sound. */
    @Test
    public void alarmRampsRingsAndEnds() throws Exception {
        ShadowChoreographer.setPaused(true); // the volume ramp moves with the clock only
        // A lamp for the service to drive; its writes and timing are checked below.
        StandInLamp lamp = StandInLamp.install(context, "00:11:22:33:44:55", "Lamp", "1.1.2.328");
        File saved = new File(context.getFilesDir(), "data/bulbCache");
        saved.getParentFile().mkdirs();
        // The bulb cache file lists this lamp by address and name.
        Files.write(saved.toPath(), "[{\"deviceAddress\":\"00:11:22:33:44:55\",\"name\":\"Lamp\"}]".getBytes());
        Uri song = audioFile("song.ogg");
        scene.getInfo().setSoundUri(song.toString());
        // A wake-up 17 minutes away puts the 16-minute ramp about one minute ahead.
        scene.getInfo().setWakeupTime(TimeFormats.getDateTimeFormat().format(new Date(System.currentTimeMillis() + 17 * 60000)));
        scene.setActive(true);
        AlarmReceiver.scheduleAlarm(context, false);

        // the ramp, 16 to 17 minutes early: the lamp gets the seconds left as an offset past 900
        fire("BEGIN_RAMP");
        // Seconds still left before the wake-up time, taken right after the ramp fired.
        int left = (int) ((storedTime().getTime() - System.currentTimeMillis()) / 1000);
        // Waits until the lamp holds 900 in the third timing slot and has received command 0x2A.
        assertTrue(idleUntil(() -> lamp.timing()[2] == 900 && sent(lamp, 0, 0x2A)));
        // For example, 990 seconds left gives 90 in the second slot, allowing 2 seconds of drift.
        assertEquals(left - 900, lamp.timing()[1], 2);

        // Counts starts of MainActivity without blocking them.
        Instrumentation.ActivityMonitor stack = InstrumentationRegistry.getInstrumentation()
                .addMonitor(MainActivity.class.getName(), null, false);
        fire("PLAY_ALARM");
        ShadowMediaPlayer player = playing(song);
        assertEquals(AlarmState.RINGING, AveaApplication.getEventBus().getStickyEvent(WakeupHolder.class).getAlarmState());
        idleFor(1000);
        // After one second the volume ramp is part way, so the player volume lies strictly between
        // 0 and 1.
        assertTrue(player.getLeftVolume() > 0f && player.getLeftVolume() < 1f);
        // MainActivity, then this screen (Robolectric records no startActivitiesAsUser)
        assertEquals(1, stack.getHits());
        SceneSettingsActivity ringing = openScreen();
        // The ringing screen must show over the lock screen.
        assertTrue((ringing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertEquals(context.getString(R.string.wakeup_alarm_stop), text(ringing.findViewById(POWER)));

        // Stopping starts the service again, so runService must run it for playback to end.
        click(ringing, POWER);
        runService();
        assertTrue(idleUntil(() -> player.getState() == ShadowMediaPlayer.State.END && volume() == 1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // scheduled again: this time the end of the sound ends the alarm
        click(ringing, POWER);
        fire("PLAY_ALARM");
        playing(song);
        // Writes taken so far, so that sent() looks only at what follows.
        int written = lamp.writes().size();
        // 0x35 is the lamp's fade command, sent here when the sound ends the alarm.
        assertTrue(idleUntil(() -> WakeupService.getAlarmState() == AlarmState.NOT_RINGING && sent(lamp, written, 0x35)));
        assertEquals(1, volume());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The first fade-target channel, white, ends at the full 12-bit value.
        assertEquals(4095, lamp.fadeTarget()[0]);

        // a picked file that can't be loaded any more: the alarm still rings, with the alarm sound
        Uri gone = audioFile("gone.ogg");
        // Loading this source fails, as a file no longer readable would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, gone), new IOException("gone"));
        scene.getInfo().setSoundUri(gone.toString());
        AlarmReceiver.scheduleAlarm(context, false);
        fire("PLAY_ALARM");
        playing(null);
        // The player that failed to load was released, and the newest one plays the alarm sound.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 2).getState());
        assertEquals(AlarmState.RINGING, WakeupService.getAlarmState());
    }

    /** Once the ramp has started the app, a change is still saved: an alarm cancelled then stays cancelled. */
    @Test
    public void changesAfterRampAreSaved() throws Exception {
        StandInLamp.install(context, "00:11:22:33:44:55", "Lamp", "1.1.2.328");
        scene.setActive(true);
        // Saves the active state, so that the reload below starts from an alarm that was on.
        SceneManager.getInstance().saveScenes();
        AlarmReceiver.scheduleAlarm(context, false);
        fire("BEGIN_RAMP");

        // Pressing power on the open screen cancels the alarm after the ramp has started.
        click(openScreen(), POWER);
        // Gives the save a second of looper time before the restart.
        idleFor(1000);
        clearSingletons(); // the app starts again
        assertTrue(idleUntil(() -> SceneManager.getInstance().getScenes().size() >= 4));
        // The button offers to schedule again, so the cancellation was saved.
        assertEquals(context.getString(R.string.wakeup_alarm_schedule), text(openScreen().findViewById(POWER)));
    }

    /** Boot and time-zone change schedule a scheduled alarm again (a reboot loses the alarms). */
    @Test
    public void bootAndTimeZoneChangeReschedule() throws Exception {
        scene.setActive(true);
        AlarmReceiver.scheduleAlarm(context, false);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Cancels every alarm, as a reboot would lose them.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            }
            context.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            // Both alarms, the ramp and the alarm itself, are back after each broadcast.
            assertEquals(action, 2, alarms.getScheduledAlarms().size());
        }
    }
}
