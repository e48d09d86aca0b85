/*
 * Parcelable.Creator for Scene.Info: createFromParcel passes the Parcel to the Scene.Info Parcel
 * constructor and newArray allocates an empty array of the given size, both through named helper
 * methods.
 */
package com.symedex.avea.scenes;

import android.os.Parcel;
import android.os.Parcelable;

final class SceneInfoCreator implements Parcelable.Creator<Scene.Info> {
    public Scene.Info createSceneInfo(Parcel source) {
        return new Scene.Info(source);
    }

    public Scene.Info[] newSceneInfoArray(int size) {
        return new Scene.Info[size];
    }

    @Override
    public Scene.Info createFromParcel(Parcel source) {
        return createSceneInfo(source);
    }

    @Override
    public Scene.Info[] newArray(int size) {
        return newSceneInfoArray(size);
    }
}
