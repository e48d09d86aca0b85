package com.symedex.avea.scenes;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.EmptyModel;

/**
 * Task that executes on main thread. It adds the just loaded scene to the list and notifies about it.
 */
class AddSceneTask implements Runnable {

    final SceneLoader loader;
    final Scene scene;

    AddSceneTask(SceneLoader loader, Scene scene) {
        this.loader = loader;
        this.scene = scene;
    }

    /**
     * Runs on the main thread. Sending one bus event per scene lets views refresh while loading
     * continues.
     */
    @Override
    public void run() {
        loader.manager.scenes.add(scene);
        AveaApplication.getEventBus().post(new EmptyModel());
    }
}
