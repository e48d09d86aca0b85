package com.symedex.avea.scenes;

/**
 * Payload for scheduler messages. brightness holds whatever level the sender passed, which may be
 * a temperature, color position or brightness.
 */
class SceneMessage {
    final SceneScheduler scheduler;
    Scene scene;
    float brightness;

    public SceneMessage(final SceneScheduler scheduler, final Scene scene, final float brightness) {
        this.scheduler = scheduler;
        this.scene = scene;
        this.brightness = brightness;
    }
}
