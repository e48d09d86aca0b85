package com.symedex.avea;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symedex.avea.ble.BulbManager;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: every test starts with the app's singletons cleared, since Robolectric
 * keeps static state between tests, and waits for the app's threads through {@link #idleUntil}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LampTestCase {

    private static final String[] SINGLETONS = {
            "com.symedex.avea.ble.BulbManager", "com.symedex.avea.ble.CommandQueue",
            "com.symedex.avea.ble.DeviceManager", "com.symedex.avea.ble.callback.BleManager",
            "com.symedex.avea.control.ControlManager", "com.symedex.avea.scenes.SceneManager",
            "com.symedex.avea.scenes.SceneScheduler", "com.symedex.avea.wakeup.WakeupService",
            "com.symedex.avea.wakeup.AlarmReceiver"};

    @Before
    public void clearSingletons() throws Exception {
        // A reset the last test's lamps left pending must not fire in this one.
        BulbManager last = (BulbManager) field(BulbManager.class, "instance").get(null);
        if (last != null) {
            ((Timer) field(BulbManager.class, "timer").get(last)).cancel();
        }
        // A debounced click re-enables clicks in a post that Robolectric drops at a test's end.
        field(DebouncingOnClickListener.class, "enabled").setBoolean(null, true);
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() != String.class) {
                    field.setAccessible(true);
                    if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else if (field.getType().isPrimitive()) {
                        field.setByte(null, (byte) 0);
                    } else {
                        field.set(null, null);
                    }
                }
            }
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Writes the app's lamp cache as an earlier session leaves it, with one saved lamp.
     */
    protected static void saveLamp(String address, String name) throws IOException {
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
        data.mkdirs();
        try (FileWriter cache = new FileWriter(new File(data, "bulbCache"))) {
            cache.write("[{\"deviceAddress\":\"" + address + "\",\"name\":\"" + name + "\"}]");
        }
    }

    /**
     * Runs the main looper 100 ms of its clock at a time, and lets the app's own threads run, until
     * the condition holds (30 s at most).
     */
    protected static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
