/*
 * Rebuilds UpdateInfo objects from a Parcel by reading fields in the order writeToParcel writes
 * them. The untyped Creator methods delegate to typed helpers.
 */
package com.qihoo.update;

import android.os.Parcel;
import android.os.Parcelable;

final class UpdateInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    /**
     * parseJson does not run here, so patch fields arrive exactly as written, without the suffix
     * and size check.
     */
    public UpdateInfo readFromParcel(Parcel source) {
        UpdateInfo info = new UpdateInfo();

        // Any change to this sequence must also be made in writeToParcel, or every later field
        // reads the wrong data.
        info.packageName = source.readString();
        info.versionName = source.readString();
        info.fileSize = source.readLong();
        info.fileMd5 = source.readString();
        info.appName = source.readString();
        info.downloadUrl = source.readString();
        info.iconUrl = source.readString();
        info.channelId = source.readString();
        info.versionCode = source.readInt();
        info.publishTime = source.readLong();
        info.diffUrl = source.readString();
        info.diffMd5 = source.readString();
        info.saveSize = source.readLong();
        info.updateType = source.readInt();
        info.hasNewVersion = source.readInt() != 0;
        info.updateText = source.readString();

        return info;
    }

    public UpdateInfo[] createArray(int size) {
        return new UpdateInfo[size];
    }
}
