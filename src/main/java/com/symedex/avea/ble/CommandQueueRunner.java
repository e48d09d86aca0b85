/*
 * Writes the head command on the main thread and re-queues a failed write until its fourth
 * attempt.
 */
package com.symedex.avea.ble;

class CommandQueueRunner implements Runnable {

    final CommandQueue queue;

    CommandQueueRunner(CommandQueue q) {
        queue = q;
    }

    @Override
    public void run() {
        WriteCommand w = queue.queue.poll();
        if (w != null) {
            boolean written = w.write(true);
            // write raises retryCount first, so failures one to three re-queue and the fourth
            // drops; success leaves the queue busy until onCommandDone.
            if (!written && w.retryCount < 4) {
                queue.enqueue(w);
                queue.onCommandDone(); // free for next command
            } else if (!written) {
                queue.onCommandDone();
            }
        } else {
            queue.markIdle();
        }
    }
}
