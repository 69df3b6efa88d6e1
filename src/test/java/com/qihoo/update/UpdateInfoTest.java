/*
 * Parses an update answer from JSON, then checks which download it becomes and that its fields
 * survive a Parcel round trip.
 */
package com.qihoo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.qihoo.download.model.DownloadInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update-check answer: parsed, turned into a download, and sent as a Parcelable. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {

    /**
     * Builds an answer for a full package of 1000 bytes, so each case varies only the diff URL and
     * the save size.
     */
    private static UpdateInfo parse(String diffUrl, long saveSize) throws Exception {
        UpdateInfo info = new UpdateInfo();
        info.parseJson(new JSONObject().put("package_name", "com.game").put("version_name", "2.0")
                .put("size", 1000).put("md5", "full-md5").put("name", "Game").put("cdn_url", "http://cdn/full.apk")
                .put("new_version", true).put("update_txt", "fixes").put("diff_cdn_url", diffUrl)
                .put("diff_md5", "diff-md5").put("save_size", saveSize));
        return info;
    }

    @Test
    public void patchOrFullDownload() throws Exception {
        // A save size of 300 out of 1000 gives a patch download of 300 bytes whose target is the
        // full APK of 1000 bytes.
        DownloadInfo patch = parse("http://cdn/a.patch", 300).toDownloadInfo();
        assertEquals("http://cdn/a.patch", patch.url);
        assertEquals(300, patch.totalSize);
        assertEquals("http://cdn/full.apk", patch.targetUrl);
        assertEquals(1000, patch.targetSize);

        // A save size equal to the full size drops the diff URL, so the download falls back to the
        // full APK; the .zip diff URL is dropped as well.
        UpdateInfo tooBig = parse("http://cdn/a.patch", 1000);
        assertNull(tooBig.diffUrl);
        DownloadInfo full = tooBig.toDownloadInfo();
        assertEquals("http://cdn/full.apk", full.url);
        assertEquals(1000, full.totalSize);
        assertNull(parse("http://cdn/a.zip", 300).diffUrl);
    }

    @Test
    public void travelsAsParcelable() throws Exception {
        Parcel parcel = Parcel.obtain();
        parse("http://cdn/a.patch", 300).writeToParcel(parcel, 0);
        // The read position must be rewound to zero before createFromParcel reads the written
        // fields back.
        parcel.setDataPosition(0);
        UpdateInfo copy = (UpdateInfo) UpdateInfo.CREATOR.createFromParcel(parcel);
        assertTrue(copy.hasNewVersion);
        assertEquals("fixes", copy.updateText);
        assertEquals("com.game", copy.packageName);
        assertEquals("http://cdn/a.patch", copy.diffUrl);
        assertEquals(300, copy.saveSize);
    }
}
