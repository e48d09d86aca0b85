/*
 * Turns BulbStatus events into widget updates. Each run that finds events counted clears the
 * count, requests one update and checks again 500 ms later. A run that finds none stops.
 */
package com.symedex.avea.ble;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ui.widget.WidgetUtils;

class ScanCountResetTask implements Runnable {
    final BulbManager manager;

    ScanCountResetTask(BulbManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.foundEventCount > 0) {
            manager.foundEventCount = 0;
            WidgetUtils.requestWidgetUpdate(AveaApplication.getContext());
            manager.foundEventScheduled = false;
            manager.handler.postDelayed(this, 500);
        }
    }
}
