/*
 * Serializes writes to bulbs: callers queue WriteCommand objects, and a CommandQueueRunner posted
 * to the main looper writes one command at a time. The static busy flag is set when a runner is
 * posted. It is cleared by onCommandDone or by an empty poll, so at most one runner is pending.
 * While the tag set is non-empty, nothing starts; removing the last tag resumes processing.
 * lastWriteTime is shared with WriteCommand.write for throttling.
 */
package com.symedex.avea.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public class CommandQueue {

    private static CommandQueue instance;


    /**
     * Keys added by addTag; while any key is present, enqueue and startProcessing post no runner.
     */
    private static Set<String> tags;

    private static boolean busy;

    static String TAG = CommandQueue.class.getSimpleName();

    final LinkedBlockingQueue<WriteCommand> queue;

    private Set<QueueListener> listeners;

    private final Handler handler;

    /**
     * Time of the previous write attempt in milliseconds, updated by every WriteCommand.write
     * call.
     */
    static long lastWriteTime = 0;

    private CommandQueue() {
        super();
        listeners = new CopyOnWriteArraySet<>();
        handler = new Handler(Looper.getMainLooper());
        tags = new HashSet<>();
        queue = new LinkedBlockingQueue<>();
    }


    public static synchronized CommandQueue getInstance() {
        if (instance == null) {
            instance = new CommandQueue();
        }
        return instance;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void enqueue(WriteCommand c) {
        enqueue(c, false);
    }

    /**
     * With replace set, every queued command that matches c takes over c's fields in place and
     * keeps its queue position and retry count, and c itself is not added; otherwise c goes to the
     * tail.
     */
    public void enqueue(WriteCommand c, boolean replace) {
        boolean replaced = false;
        if (replace) { // scan for duplicates
            for (WriteCommand o : queue) {
                if (o.matches(c)) {
                    o.copyFrom(c);
                    replaced = true;
                    Log.d(TAG, "add: replace command for " + c.bulb.getAddress() + ": " + c.value);
                }
            }
        }
        if (!replaced) {
            queue.add(c);
        }
        if (!busy && tags.isEmpty()) {
            startProcessing();
        }
    }

    public synchronized void addListener(QueueListener l) {
        listeners.add(l);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void addTag(String tag) {
        tags.add(tag);
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean hasCommand(AveaDevice bulb) {
        boolean has = false;
        for (WriteCommand o : queue) {
            try {
                if (o.bulb.getAddress().equals(bulb.getAddress())) {
                    has = true;
                    break;
                }
            } catch (Exception e) {
                // a failing lookup ends the search with no match
                break;
            }
        }
        return has;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean hasCommand(AveaDevice bulb, UUID characteristic, int value) {
        boolean has = false;
        for (WriteCommand o : queue) {
            try {
                if (o.bulb.getAddress().equals(bulb.getAddress())) {
                    if (characteristic.equals(o.characteristicUuid)) {
                        if (o.value == value) {
                            has = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // a failing lookup ends the search with no match
                break;
            }
        }
        return has;
    }

    /**
     * Listeners hear onIdle after each finished command, not only when the queue is empty; then a
     * runner is posted if no tag holds the queue.
     */
    public void onCommandDone() {
        markIdle();
        notifyIdle();
        startProcessing();
    }

    public synchronized void removeListener(QueueListener l) {
        listeners.remove(l);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeTag(String tag) {
        tags.remove(tag);
        // Only removing the last tag restarts processing.
        if (tags.isEmpty()) {
            onCommandDone();
        }
    }

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    public void removeCommands(String tag) {
        if (tag != null) {
            // Drops queued commands whose bulb address equals the tag; the blocking queue's
            // iterator is weakly consistent, so removing inside the loop does not throw.
            for (WriteCommand o : queue) {
                if (tag.equals(o.bulb.getAddress())) {
                    queue.remove(o);
                }
            }
        }
    }

    private synchronized void notifyIdle() {
        for (QueueListener l : listeners) {
            l.onIdle();
        }
    }

    /**
     * Both checks and markBusy run under the instance lock, so racing callers post only one
     * runner.
     */
    private synchronized void startProcessing() {
        if (tags.isEmpty() && !busy) {
            markBusy();
            handler.post(new CommandQueueRunner(this));
        }
    }

    private synchronized void markBusy() {
        busy = true;
    }

    synchronized void markIdle() {
        busy = false;
    }
}
