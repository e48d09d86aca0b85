/*
 * Runs 500 ms after scheduleFoundNotify first counts a bulb and posts one BulbStatus for all the
 * notifications counted meanwhile. It then clears the pending task and the count, so the next
 * notification schedules a new one.
 */
package com.symedex.avea.ble;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.BulbStatus;

class BulbFoundTask implements Runnable {
    final BulbManager manager;
    private final AveaDevice bulb;


    public BulbFoundTask(BulbManager manager, AveaDevice bulb) {
        this.manager = manager;
        this.bulb = bulb;
    }

    @Override
    public void run() {
        Integer count = manager.notifyCounts.get(bulb.getAddress());
        if (count != null && count > 0) {
            AveaApplication.getEventBus().post(new BulbStatus(bulb));
            manager.pendingFoundTasks.remove(bulb.getAddress());
            manager.notifyCounts.remove(bulb.getAddress());
        }
    }
}
