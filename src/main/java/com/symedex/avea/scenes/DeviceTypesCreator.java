/*
 * Parcelable.Creator that rebuilds Scene.Info.DeviceTypes objects from a Parcel through their
 * Parcel constructor and makes empty arrays of them; both interface methods just delegate to the
 * named helper methods.
 */
package com.symedex.avea.scenes;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceTypesCreator implements Parcelable.Creator<Scene.Info.DeviceTypes> {
    public Scene.Info.DeviceTypes createDeviceTypes(Parcel source) {
        return new Scene.Info.DeviceTypes(source);
    }

    public Scene.Info.DeviceTypes[] newDeviceTypesArray(int size) {
        return new Scene.Info.DeviceTypes[size];
    }

    @Override
    public Scene.Info.DeviceTypes createFromParcel(Parcel source) {
        return createDeviceTypes(source);
    }

    @Override
    public Scene.Info.DeviceTypes[] newArray(int size) {
        return newDeviceTypesArray(size);
    }
}
