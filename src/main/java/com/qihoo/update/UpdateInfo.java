package com.qihoo.update;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo.download.model.DownloadInfo;

import org.json.JSONObject;

public class UpdateInfo extends BaseUpdateInfo implements Parcelable {
    /**
     * 是否有新版本
     */
    public boolean hasNewVersion = false;

    /**
     * 更新内容
     */
    public String updateText;

    /**
     * 增量(或差分)包的下载地址
     * 为空的时候，表示没有增量
     */
    public String diffUrl;

    /**
     * 增量(或差分)文件的md5
     */
    public String diffMd5;

    /**
     * 增量包的大小
     */
    public long saveSize;

    /**
     * 升级类型，是几级升级
     */
    public int updateType;


    public UpdateInfo() {
    }

    @Override
    public boolean parseJson(JSONObject jsonObject) {
        super.parseJson(jsonObject);

        // The opt getters return false, "" or 0 for missing keys, so absent keys never throw here.
        hasNewVersion = jsonObject.optBoolean("new_version");
        updateText = jsonObject.optString("update_txt");
        diffUrl = jsonObject.optString("diff_cdn_url");
        diffMd5 = jsonObject.optString("diff_md5");
        saveSize = jsonObject.optLong("save_size");
        updateType = jsonObject.optInt("updateType");

        // The patch is kept only when its URL ends in .patch or .patch2 and it is smaller than the
        // full file; for example, saveSize 5000 with fileSize 4000 clears all three patch fields.
        if (!hasPatch() || saveSize >= fileSize) {
            //增量包暂时不能用，删除本地的补丁信息
            diffUrl = null;
            diffMd5 = null;
            saveSize = 0;
        }
        // Reports success whatever the base parse returned.
        return true;
    }

    public boolean hasPatch() {
        // Checks only the URL suffix, not the content; an empty or null URL means no patch.
        return (!TextUtils.isEmpty(diffUrl)) && (diffUrl.endsWith(".patch") || diffUrl.endsWith(".patch2"));
    }

    public boolean hasDiffUrl() {
        return !TextUtils.isEmpty(diffUrl);
    }

    public DownloadInfo toDownloadInfo() {
        DownloadInfo info = new DownloadInfo();
        info.packageName = packageName;
        info.mimeType = "application/vnd.android.package-archive";
        info.status = -2;
        info.totalSize = fileSize;
        info.currentSize = 0;
        info.mimeType = "application/vnd.android.package-archive";
        info.savePath = "";

        info.md5 = fileMd5;
        info.title = appName;

        info.downloadType = 1;

        // After parseJson this agrees with hasPatch, but values set by hand or read from a Parcel
        // get no suffix or size check.
        if (hasDiffUrl()) {
            // 增量包

            // 下载参数
            info.patchUrl = diffUrl;
            info.patchMd5 = diffMd5;
            info.patchSize = saveSize;

            // 安装参数
            info.targetUrl = downloadUrl;
            info.targetMd5 = fileMd5;
            info.targetSize = fileSize;

            // 通知参数
            info.url = diffUrl;
            // In patch mode the shown total is the patch size, while targetSize keeps the full
            // size for the install step.
            info.totalSize = saveSize;
        } else {
            // 全量包

            // 下载参数
            info.url = downloadUrl;
            info.patchUrl = null;
            info.patchMd5 = null;
            info.patchSize = 0;

            // 安装参数
            info.targetUrl = null;
            info.targetMd5 = null;
            info.targetSize = 0;

            // 通知参数
            info.totalSize = fileSize;
        }

        info.toastMessage = getToastMessage();

        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match UpdateInfoCreator.readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeLong(fileSize);
        dest.writeString(fileMd5);
        dest.writeString(appName);
        dest.writeString(downloadUrl);
        dest.writeString(iconUrl);
        dest.writeString(channelId);
        dest.writeInt(versionCode);
        dest.writeLong(publishTime);
        dest.writeString(diffUrl);
        dest.writeString(diffMd5);
        dest.writeLong(saveSize);
        dest.writeInt(updateType);
        // Written as 1 or 0; the reader turns any nonzero int back into true.
        dest.writeInt(hasNewVersion ? 1 : 0);
        dest.writeString(updateText);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new UpdateInfoCreator();
}
