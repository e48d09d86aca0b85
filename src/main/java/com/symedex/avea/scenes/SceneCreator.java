/*
 * Parcelable.Creator for Scene: createFromParcel hands the Parcel to the Scene Parcel constructor
 * and newArray returns an all-null array of the requested size, each through a named helper.
 */
package com.symedex.avea.scenes;

import android.os.Parcel;
import android.os.Parcelable;

final class SceneCreator implements Parcelable.Creator<Scene> {
    public Scene createScene(Parcel source) {
        return new Scene(source);
    }

    public Scene[] newSceneArray(int size) {
        return new Scene[size];
    }

    @Override
    public Scene createFromParcel(Parcel source) {
        return createScene(source);
    }

    @Override
    public Scene[] newArray(int size) {
        return newSceneArray(size);
    }
}
