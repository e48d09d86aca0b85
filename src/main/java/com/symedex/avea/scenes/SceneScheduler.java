/*
 * Sends scene settings to every connected bulb, or to one bulb, through AveaDevice calls. The
 * slider setters store the new value on the scene, post a message to this handler and call
 * scheduleCommit. handleMessage then sends each of the three update kinds at most once per 100 ms,
 * and saves the scenes once 500 ms pass without another commit. applySceneToAll and
 * applySceneToDevice write static scenes at once; other scenes have their sequence files compiled
 * on a new thread after 2000 ms and uploaded.
 */
package com.symedex.avea.scenes;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.ble.CommandQueue;
import com.symedex.avea.ble.SequenceCompiler;
import com.symedex.avea.util.CommonUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler that throttles slider updates to the bulbs and debounces saving. It runs on the main
 * Looper, whichever thread first calls getInstance: a worker thread's Looper may end.
 */
public class SceneScheduler extends Handler {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SceneScheduler instance;
    private static final String LOG_TAG = SceneScheduler.class.getSimpleName();
    /**
     * Message what codes: fade, level and brightness messages carry a SceneMessage in obj, while
     * commit messages carry nothing.
     */
    private final static int SCHEDULE_FADE = 1337;
    private final static int SCHEDULE_LEVEL = 1338;
    private final static int SCHEDULE_BRIGHTNESS = 1339;
    private final static int SCHEDULE_COMMIT = 1340;
    /**
     * Time of the last sent update of each kind, in ms since the epoch; starting at 0 lets the
     * first message of each kind through.
     */
    private long lastFadeTime = 0;
    private long lastBrightnessTime = 0;
    private long lastLevelTime = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SceneScheduler() {
        super(Looper.getMainLooper());
    }

    /**
     * Wraps the single device in a list so it takes the same path as applySceneToAllLeds.
     */
    private void scheduleLedScene(final Scene scene, final AveaDevice device, final boolean clearCommands) {
        List<AveaDevice> devices = new ArrayList<AveaDevice>();
        devices.add(device);
        applySceneToLeds(scene, devices, clearCommands);
    }

    /**
     * Works in two phases. For a scene that is not dynamic, each device first gets brightness,
     * stored color and a 2000 ms fade straight away; each step loops over all devices before the
     * next starts. Then, 2000 ms later, a new thread compiles and uploads the sequences.
     */
    private void applySceneToLeds(final Scene scene, final List<AveaDevice> devices, final boolean clearCommands) {
        final Scene.Info info = scene.getInfo();

        if (!scene.isDynamic()) {
            if (clearCommands) {
                for (AveaDevice bulb : devices) {
                    // This runs only when clearCommands is true. applySceneToDevice passes its dontSave
                    // flag into this parameter.
                    CommandQueue.getInstance().removeCommands(bulb.getAddress());
                }
            }

            for (AveaDevice bulb : devices) {
                // Vividness goes through the temperature range and is written with setBrightness;
                // with no device types and vividness 0.5 the value is (int)(4045*0.5+50) = 2072.
                final int brightness = mapTemperature(bulb, scene, info.getVividness());
                bulb.setBrightness(brightness, false);
            }

            for (AveaDevice bulb : devices) {
                final String value = bulb.isFlare() ? info.getFlareTypes().getColor() : info.getBulbTypes().getColor();
                Log.d(LOG_TAG, "write only save value to leds: " + value);
                // The same color is written twice: here with true in the dontSave position of
                // setLeds, then in the next loop as a fade with dontSave false.
                bulb.setLeds(value, true, false);
            }

            for (AveaDevice bulb : devices) {
                final String value = bulb.isFlare() ? info.getFlareTypes().getColor() : info.getBulbTypes().getColor();
                Log.d(LOG_TAG, "write LED's dont save: " + value);
                bulb.setFadeTo(value, 2000, false);
            }
        }

        // The delayed runnable runs on the main Looper but starts a new thread, so reading asset
        // files and compiling happen off the main thread.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are built once whatever device kinds are connected; each
                        // device then gets the list matching isFlare.
                        List<byte[]> notFlare = compileSequences(scene, false);
                        List<byte[]> flare = compileSequences(scene, true);

                        for (AveaDevice device : devices) {
                            if (device.isFlare()) {
                                device.writeScene(info.getSceneId(), info.getSceneVersion(), flare);
                            } else {
                                device.writeScene(info.getSceneId(), info.getSceneVersion(), notFlare);
                            }
                        }

                        // Only non-dynamic scenes get brightness from info.getBrightness, the
                        // welcome request, dynamics turned off and an LED refresh; dynamic scenes
                        // get only the start sequence.
                        if (!scene.isDynamic()) {
                            for (AveaDevice device : devices) {
                                device.writeDynamics(mapBrightness(device, scene, info.getBrightness()));
                            }
                            for (AveaDevice device : devices) {
                                device.sendStartSequence(info.getDuration());
                            }
                            for (AveaDevice device : devices) {
                                device.sendWelcomeRequest(info.getDuration());
                            }
                            for (AveaDevice device : devices) {
                                device.setDynamicsEnabled(false);
                            }
                            for (AveaDevice bulb : devices) {
                                bulb.refreshLeds();
                            }
                        } else {
                            for (AveaDevice device : devices) {
                                device.sendStartSequence(info.getDuration());
                            }
                        }
                    }
                }).start();
            }
        }, 2000);
    }

    /**
     * Used in place of a null scene by applySceneToDevice and applySceneToAll.
     */
    private Scene defaultScene() {
        return SceneManager.getInstance().findColorScene();
    }

    public void setAllLedsSceneId(final int sceneId) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            bulb.writeSceneId(sceneId);
        }
    }

    /**
     * Removing any pending commit before sending restarts the 500 ms wait, so a burst of calls
     * saves once, 500 ms after the last call.
     */
    public void scheduleCommit() {
        removeMessages(SCHEDULE_COMMIT);
        sendMessageDelayed(obtainMessage(SCHEDULE_COMMIT), 500);
    }

    // Splits the timing into an offset beyond 900 and a count of at most 900
    public void setLedTiming(final int timing, final AveaDevice bulb) {
        // Worked values: timing -5 gives offset 0, count 1; timing 0 gives offset 0, count 1; 450
        // gives offset 0, count 450; 1200 gives offset 300, count 900.
        int count = 1;
        int offset = 0;
        if (timing < 0.0f) {
            offset = 0;
        } else if (timing < 900) {
            final int timingInt = (int) Math.floor(timing);
            if (timingInt == 0) {
                offset = 0;
            } else {
                count = timingInt;
            }
        } else {
            offset = (int) Math.floor(timing - 900);
            count = 900;
        }
        bulb.sendSceneSequence(0, offset, count);
    }

    /**
     * Each bulb gets a value scaled into its own device type's brightness range, so flare and
     * non-flare bulbs may receive different numbers for the same level.
     */
    public void setSceneBrightness(final Scene scene, final float brightness) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            int brightnessInt = mapBrightness(bulb, scene, brightness);
            bulb.writeDynamics(brightnessInt);
        }
    }

    /**
     * The level is scaled through the temperature range, not the brightness range, before being
     * written with setBrightness; scheduled is passed through unchanged.
     */
    public void setAllLedsLevel(final Scene scene, final float level, final boolean scheduled) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            final int temperature = mapTemperature(bulb, scene, level);
            bulb.setBrightness(temperature, scheduled);
        }
    }

    /**
     * time is the position in the scene's color blend; each bulb gets the flare or non-flare blend
     * according to isFlare.
     */
    public void setAllLedsColor(final Scene scene, final float time, final boolean dontSave, final boolean scheduled) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            final String colors = CommonUtils.blendSceneColors(time, scene, bulb.isFlare());
            bulb.setLeds(colors, dontSave, scheduled);
        }
    }

    public void fadeAllLeds(final Scene scene, final float time, final int millis, final boolean dontSave) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            final String colors = CommonUtils.blendSceneColors(time, scene, bulb.isFlare());
            bulb.setFadeTo(colors, millis, dontSave);
        }
    }

    private void applySceneToAllLeds(final Scene scene, final boolean clearCommands) {
        applySceneToLeds(scene, BulbManager.getInstance().getConnectedBulbs(), clearCommands);
    }

    /**
     * Static-scene path for one bulb: the same steps as applySceneNow in the same order, followed
     * by a second refreshLeds 2000 ms later.
     */
    private void applySceneToLedNow(final Scene scene, final AveaDevice bulb) {
        final String blend = CommonUtils.blendSceneColors(scene.getInfo().getSaturation(), scene, bulb.isFlare());
        bulb.setLeds(blend, true, false);
        bulb.setFadeTo(blend, 500, false);
        bulb.writeSceneId(scene.getInfo().getSceneId());
        bulb.writeSceneVersion(scene.getInfo().getSceneVersion());
        bulb.setBrightness(mapTemperature(bulb, scene, scene.getInfo().getVividness()), false);
        bulb.setWelcome(false);
        bulb.setDynamicsEnabled(false);
        bulb.refreshLeds();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bulb.refreshLeds();
            }
        }, 2000);
    }

    /**
     * Static-scene path for all bulbs: saturation picks the blend position and vividness the
     * level. The connected bulb list is read again for each step, including the refresh 2000 ms
     * later.
     */
    private void applySceneNow(final Scene scene) {
        setAllLedsColor(scene, scene.getInfo().getSaturation(), true, false);
        fadeAllLeds(scene, scene.getInfo().getSaturation(), 500, false);
        setAllLedsSceneId(scene.getInfo().getSceneId());
        setAllLedsSceneVersion(scene.getInfo().getSceneVersion());
        setAllLedsLevel(scene, scene.getInfo().getVividness(), false);

        for (AveaDevice device : BulbManager.getInstance().getConnectedBulbs()) {
            device.setWelcome(false);
            device.setDynamicsEnabled(false);
        }

        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            bulb.refreshLeds();
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
                    bulb.refreshLeds();
                }
            }
        }, 2000);
    }

    /**
     * Stores the level on the scene as its vividness and sends it to the bulbs right away. The
     * first call also activates the scene. Saving is debounced through scheduleCommit.
     */
    public void setSceneTemperature(final Scene scene, final float level) {
        // The message carries level itself, so the handler sends this value even though vividness
        // is stored only after the message is queued.
        sendMessage(createLevelMessage(SCHEDULE_LEVEL, scene, level));

        scene.getInfo().setVividness(level);

        if (!scene.isActive()) {
            scene.setActive(true);
            SceneManager.getInstance().setActiveScene(scene);
            if (scene.isStatic()) {
                // Only when a static scene is being activated is the same level also sent as a
                // color-blend fade.
                sendMessage(createLevelMessage(SCHEDULE_FADE, scene, level));
            }
        }
        scheduleCommit();
    }

    /**
     * Stores the level as the scene's saturation, its position in the color blend. Returns the
     * non-flare blend for this level, whichever bulbs are connected.
     */
    public String setSceneColor(final Scene scene, final float level) {
        // The fade is throttled in handleMessage, but the stored saturation and the scheduled save
        // still take every value.
        sendMessage(createLevelMessage(SCHEDULE_FADE, scene, level));

        scene.getInfo().setSaturation(level);

        if (!scene.isActive()) {
            scene.setActive(true);
            SceneManager.getInstance().setActiveScene(scene);
            // On activation the same level is also sent as a level update, which scales it through
            // the temperature range.
            sendMessage(createLevelMessage(SCHEDULE_LEVEL, scene, level));
        }
        scheduleCommit();
        return CommonUtils.blendSceneColors(level, scene, false);
    }

    /**
     * Stores the level as the scene's brightness and sends brightness messages, which
     * handleMessage turns into writeDynamics calls through mapBrightness.
     */
    public void setSceneSaturation(final Scene scene, final float level) {
        sendMessage(createLevelMessage(SCHEDULE_BRIGHTNESS, scene, level));

        scene.getInfo().setBrightness(level);

        if (!scene.isActive()) {
            scene.setActive(true);
            SceneManager.getInstance().setActiveScene(scene);
            sendMessage(createLevelMessage(SCHEDULE_BRIGHTNESS, scene, level));
        }
        scheduleCommit();
    }

    /**
     * Dynamic scenes, and scenes that are neither dynamic nor static, take the delayed upload
     * path; only static scenes are written at once, and on that path dontSave is not used.
     */
    public void applySceneToDevice(final Scene scene, final AveaDevice bulb, final boolean dontSave) {
        final Scene s = scene == null ? defaultScene() : scene;
        if (s.isDynamic()) {
            scheduleLedScene(s, bulb, dontSave);
        } else if (s.isStatic()) {
            applySceneToLedNow(s, bulb);
        } else {
            scheduleLedScene(s, bulb, dontSave);
        }
    }

    public void applySceneToAll(final Scene scene, final boolean dontSave) {
        final Scene s = scene == null ? defaultScene() : scene;
        if (s.isDynamic()) {
            applySceneToAllLeds(s, dontSave);
        } else if (s.isStatic()) {
            applySceneNow(s);
        } else {
            applySceneToAllLeds(s, dontSave);
        }
    }

    public void setAllLedsDynamicsEnabled(final boolean enabled) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            bulb.setDynamicsEnabled(enabled);
        }
    }

    /**
     * Returns one byte array per sequence file, in file order, each trimmed to the bytes the
     * compiler reported. A file that fails to compile is left out.
     */
    public List<byte[]> compileSequences(final Scene scene, final boolean flare) {
        final List<byte[]> mergedSequenceByteArray = new ArrayList<byte[]>();

        final List<String> assetSequence = scene.getSequenceFiles();

        for (int l = 0; l < assetSequence.size(); l++) {
            final long startTick = System.currentTimeMillis();

            final SequenceCompiler compiler = new SequenceCompiler();

            // A new compiler and buffer are made for each file, so nothing carries over from one
            // file to the next.
            final ByteBuffer sequenceBuffer = ByteBuffer.allocate(92);

            String file = assetSequence.get(l);
            // Sequence values are passed only when both flare and bulb types are set; if either is
            // missing the compiler gets null for every file.
            int compiledCount = compiler.compile(
                    scene.getInfo().getFlareTypes() != null && scene.getInfo().getBulbTypes() != null
                            ? flare ? scene.getInfo().getFlareTypes().getSequenceValues() : scene.getInfo().getBulbTypes().getSequenceValues()
                            : null,
                    CommonUtils.openAsset(file), sequenceBuffer, 90);
            Log.d(LOG_TAG, l + ". compiledCount: " + compiledCount + " in " + (System.currentTimeMillis() - startTick) + "ms");
            // A negative count drops this file from the result, so the list can be shorter than
            // the file list.
            if (compiledCount < 0) {
                continue;
            }

            StringBuffer b = new StringBuffer();
            // Debug hex dump of the compiled bytes, 16 per line.
            for (int i = 0; i < compiledCount; i++) {
                b.append(String.format("%02X ", sequenceBuffer.array()[i]));
                if (i % 16 == 15 && i != 0) {
                    b.append("\n");
                }
            }
            Log.d(LOG_TAG, l + ". sequenceBuffer: \n" + b.toString());

            // Copies just the compiled bytes; the rest of the 92-byte buffer is left behind.
            final byte[] transferArray = new byte[compiledCount];
            for (int i = 0; i < compiledCount; i++) {
                transferArray[i] = sequenceBuffer.get(i);
            }
            mergedSequenceByteArray.add(transferArray);
        }
        return mergedSequenceByteArray;
    }

    public static SceneScheduler getInstance() {
        if (instance == null) {
            instance = new SceneScheduler();
        }
        return instance;
    }

    /**
     * obtainMessage ties the message to this handler; the scene and level travel in a SceneMessage
     * as obj.
     */
    private Message createLevelMessage(final int what, final Scene scene, final float level) {
        return obtainMessage(what, new SceneMessage(this, scene, level));
    }

    public void stopAllLeds() {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            bulb.clearFade();
        }
    }

    public void setAllLedsSceneVersion(int version) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            bulb.writeSceneVersion(version);
        }
    }

    public void setAllLedsTiming(int timing) {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            setLedTiming(timing, bulb);
        }
    }

    /**
     * Fades every connected bulb to a fixed color string, with -1 as the time argument.
     */
    public void resetAllLeds() {
        for (AveaDevice bulb : BulbManager.getInstance().getConnectedBulbs()) {
            bulb.setFadeTo("0fff0fff0fff0fff", -1, false);
        }
    }

    /**
     * Fade, brightness and level updates are throttled separately: each is sent only when more
     * than 100 ms have passed since that kind was last sent, and a message that arrives too soon
     * is dropped, not retried. Example: fades at 1000, 1050 and 1101 ms send at 1000 and 1101.
     */
    @Override
    public void handleMessage(Message msg) {
        // For commit messages obj is null, so message is null and unused in that branch.
        final SceneMessage message = (SceneMessage) msg.obj;
        if (msg.what == SCHEDULE_FADE) {
            long now = System.currentTimeMillis();
            long delta = now - lastFadeTime;
            if (delta > 100) {
                fadeAllLeds(message.scene, message.level, 100, true);
                lastFadeTime = System.currentTimeMillis();
            }
        } else if (msg.what == SCHEDULE_BRIGHTNESS) {
            long now = System.currentTimeMillis();
            long delta = now - lastBrightnessTime;
            if (delta > 100) {
                setSceneBrightness(message.scene, message.level);
                lastBrightnessTime = System.currentTimeMillis();
            }
        } else if (msg.what == SCHEDULE_LEVEL) {
            long now = System.currentTimeMillis();
            long delta = now - lastLevelTime;
            if (delta > 100) {
                setAllLedsLevel(message.scene, message.level, true);
                lastLevelTime = System.currentTimeMillis();
            }
        } else if (msg.what == SCHEDULE_COMMIT) {
            SceneManager.getInstance().saveScenes();
        }
    }

    /**
     * Scales brightness into the device type's range: min 10, max 110 and brightness 0.25 give 10
     * + 100*0.25 = 35. With no type for this bulb, the fallback gives 2 at 0 and 100 at 1.
     */
    private int mapBrightness(AveaDevice bulb, Scene scene, float brightness) {
        final Scene.Info.DeviceTypes type = bulb.isFlare() ? scene.getInfo().getFlareTypes() : scene.getInfo().getBulbTypes();
        if (type != null) {
            float range = (type.getMaxBrightness() - type.getMinBrightness()) * brightness;
            return (int) (type.getMinBrightness() + range);
        } else {
            return (int) (98 * brightness + 2.0F);
        }
    }

    /**
     * Scales temperature into the device type's range: min 2000, max 6000 and 0.5 give 2000 +
     * 4000*0.5 = 4000. With no type, the fallback gives 50 at 0 and 4095 at 1.
     */
    private int mapTemperature(AveaDevice bulb, Scene scene, float temperature) {
        final Scene.Info.DeviceTypes type = bulb.isFlare() ? scene.getInfo().getFlareTypes() : scene.getInfo().getBulbTypes();
        if (type != null) {
            float range = (type.getMaxTemperature() - type.getMinTemperature()) * temperature;
            return (int) (type.getMinTemperature() + range);
        } else {
            return (int) (4045 * temperature + 50.0F);
        }
    }
}
