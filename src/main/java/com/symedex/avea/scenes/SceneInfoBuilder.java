/*
 * Collects the fields of a Scene.Info one setter at a time and passes them all to the Scene.Info
 * constructor in build. Most setters return the builder so calls can be chained. Unset fields keep
 * Java defaults (0, 0.0f or null) and go into the constructor as such. build can be called more
 * than once, and each call makes a new Scene.Info from the current values.
 */
package com.symedex.avea.scenes;

public class SceneInfoBuilder {
    private int sceneId;
    private int sceneType;
    private String title;
    private String subtitle;
    private String colorName;
    private String iconName;
    private float startLevel;
    private float endLevel;
    private float midLevel;
    private int duration;
    private float startTemp;
    private float endTemp;
    private Scene.Info.DeviceTypes bulbTypes;
    private Scene.Info.DeviceTypes flareTypes;
    private String rawOn;
    private String rawOff;
    private String rawStatus;

    /**
     * Argument order matters: iconName is passed before colorName, and the raw on, off and status
     * strings come last, after the two device type objects.
     */
    public Scene.Info build() {
        return new Scene.Info(sceneId, sceneType, title, subtitle, iconName, colorName, startLevel, endLevel, midLevel, duration, startTemp, endTemp, bulbTypes, flareTypes, rawOn, rawOff, rawStatus);
    }

    public SceneInfoBuilder setStartLevel(float value) {
        startLevel = value;
        return this;
    }

    public SceneInfoBuilder setSceneId(int value) {
        sceneId = value;
        return this;
    }

    public SceneInfoBuilder setBulbTypes(Scene.Info.DeviceTypes value) {
        bulbTypes = value;
        return this;
    }

    public SceneInfoBuilder setTitle(String value) {
        title = value;
        return this;
    }

    public SceneInfoBuilder setEndLevel(float value) {
        endLevel = value;
        return this;
    }

    public SceneInfoBuilder setSceneType(int value) {
        sceneType = value;
        return this;
    }

    public SceneInfoBuilder setFlareTypes(Scene.Info.DeviceTypes value) {
        flareTypes = value;
        return this;
    }

    public SceneInfoBuilder setSubtitle(String value) {
        subtitle = value;
        return this;
    }

    public SceneInfoBuilder setMidLevel(float value) {
        midLevel = value;
        return this;
    }

    public SceneInfoBuilder setDuration(int value) {
        duration = value;
        return this;
    }

    public SceneInfoBuilder setIconName(String value) {
        iconName = value;
        return this;
    }

    public SceneInfoBuilder setStartTemp(float value) {
        startTemp = value;
        return this;
    }

    public SceneInfoBuilder setColorName(String value) {
        colorName = value;
        return this;
    }

    public SceneInfoBuilder setEndTemp(float value) {
        endTemp = value;
        return this;
    }

    /**
     * Unlike most setters this returns nothing, so it cannot sit in a chain and must be called as
     * its own statement before build; the same holds for setRawOff and setRawStatus.
     */
    public void setRawOn(String rawOn) {
        this.rawOn = rawOn;
    }

    public void setRawOff(String rawOff) {
        this.rawOff = rawOff;
    }

    public void setRawStatus(String rawStatus) {
        this.rawStatus = rawStatus;
    }
}
