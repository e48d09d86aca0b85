/*
 * Wraps a single Scene in an object of its own, readable through getScene.
 */
package com.symedex.avea.model;

import com.symedex.avea.scenes.Scene;

public class SceneHolder {
    private Scene scene;

    public SceneHolder(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }
}
