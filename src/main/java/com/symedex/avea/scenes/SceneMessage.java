package com.symedex.avea.scenes;

/**
 * Payload for scheduler messages. level holds whatever level the sender passed, which may be
 * a temperature, color position or brightness.
 */
class SceneMessage {
    final SceneScheduler scheduler;
    Scene scene;
    float level;

    public SceneMessage(final SceneScheduler scheduler, final Scene scene, final float level) {
        this.scheduler = scheduler;
        this.scene = scene;
        this.level = level;
    }
}
