/*
 * Builds, caches and updates the JSON header attached to reported data, kept per app key in two
 * forms. The filtered form is stored under the app key and holds optional device fields only when
 * the ReportConfig enables their index. The all-fields form is stored under the key with _all
 * appended. loadHeader creates both on first use and, on every fetch, refills m1 when it is empty
 * and refreshes ti, plus ct for non-native callers, in place on the cached object. setHeaderField
 * writes to both forms, holding back tag and uid from the filtered one when they are disabled, and
 * isSameHeader compares two headers on a fixed set of fields.
 */
package com.qihoo.sdk.report.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qihoo.sdk.device.DeviceInfo;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportGlobals;
import com.qihoo.sdk.report.config.ReportConfig;
import com.qihoo.sdk.report.location.LocationInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportHeader {

    /**
     * Maps an app key to its filtered header and allHeaderKey(appkey) to its all-fields header;
     * getters return the cached object itself, so changes made by callers persist.
     */
    public static HashMap headerCache = new HashMap();

    /**
     * Does nothing until the key's header has been created. The value is always written to the
     * all-fields header, but in the filtered header it is nulled when the config is missing or disables tag (8)
     * or uid (6).
     */
    public static void setHeaderField(Context context, String appkey, String field, Object value) {
        // Errors such as OutOfMemoryError are caught along with exceptions, so a failed update is
        // only logged.
        try {
            if (!headerCache.containsKey(appkey)) {
                return;
            }
            // Only the filtered key is checked above; getHeader creates the all-fields header here
            // if it is still missing, and also refreshes m1 and ti on it.
            JsonUtil.putValue(ReportHeader.getHeader(context, appkey, true), field, value);
            boolean isTag = field.equals("tag");
            boolean isUid = field.equals("u");
            if (isTag || isUid) {
                ReportConfig cfg = GlobalState.getReportConfig(context);
                if (isTag && (cfg == null || !cfg.isEnabled(8))) {
                    value = null;
                }
                if (isUid && (cfg == null || !cfg.isEnabled(6))) {
                    value = null;
                }
            }
            JsonUtil.putValue(ReportHeader.getHeader(context, appkey, false), field, value);
        } catch (OutOfMemoryError o) {
            ReportUtil.logError("Header", "", o);
        } catch (InternalError e) {
            ReportUtil.logError("Header", "", e);
        } catch (StackOverflowError e2) {
            ReportUtil.logError("Header", "", e2);
        } catch (Exception e1) {
            ReportUtil.logError("Header", "", e1);
        }
    }

    public static void setCachedHeaderField(String appkey, String field, Object value) {
        try {
            // Touches only the filtered header under appkey; the all-fields header is left
            // unchanged.
            JsonUtil.putOptional((JSONObject) headerCache.get(appkey), field, value);
        } catch (OutOfMemoryError e) {
            ReportUtil.logError("Header", "", e);
        } catch (InternalError e2) {
            ReportUtil.logError("Header", "", e2);
        } catch (StackOverflowError e3) {
            ReportUtil.logError("Header", "", e3);
        } catch (Exception e1) {
            ReportUtil.logError("Header", "", e1);
        }
    }

    public static String allHeaderKey(String appKey) {
        // For example, abc gives abc_all, which loadHeader uses as the cache key of the all-fields
        // form.
        return appKey + "_all";
    }

    public static JSONObject getHeader(Context context, String appkey, boolean getAllFields) {
        // Always passes isNativeController as true, so headers fetched here keep the ct set when
        // they were created.
        return loadHeader(context, appkey, getAllFields, true);
    }

    public static JSONObject loadHeader(Context context, String appkey, boolean getAllFields,
                                        boolean isNativeController) {
        // Returns null for a null context or app key, before the cache is touched.
        if (context == null) {
            return null;
        }
        if (appkey == null) {
            return null;
        }
        String allAppkey = allHeaderKey(appkey);
        // Both forms are created on the first request for either one, so the first call runs
        // createHeader twice.
        if (!headerCache.containsKey(appkey)) {
            JSONObject header = createHeader(context, appkey, false);
            headerCache.put(appkey, header);
        }
        if (!headerCache.containsKey(allAppkey)) {
            JSONObject allHeader = createHeader(context, appkey, true);
            headerCache.put(allAppkey, allHeader);
        }
        JSONObject result = (JSONObject) headerCache.get(getAllFields ? allAppkey : appkey);
        // Mutates the cached object in place and returns it, so every caller shares the same
        // JSONObject.
        fillHeaderFields(context, result, isNativeController);
        return result;
    }

    public static void mergeMissingHeaderFields(Context context, String appkey, JSONObject obj) {
        if (obj == null) {
            return;
        }
        try {
            // Keys already in obj are kept and only missing ones are copied from the all-fields
            // header. Example: an obj holding just k keeps its own k and gains every other key. A
            // JSONException stops the copy partway.
            JSONObject all = getHeader(context, appkey, true);
            Iterator iter = all.keys();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (!obj.has(key)) {
                    obj.put(key, all.get(key));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void fillHeaderFields(Context context, JSONObject obj, boolean isNativeController) {
        if (obj == null) {
            return;
        }
        try {
            String m1 = null;
            if (obj.has("m1")) {
                m1 = obj.getString("m1");
            }

            // Refilled only when missing or empty, so a non-empty m1 set earlier is kept.
            if (m1 == null || m1.equals("")) {
                obj.put("m1", DeviceInfo.getDeviceId(context, DeviceInfo.DeviceIdType.IMEI));
            }

            // ti is refreshed on every fetch, but ct only when the caller is not the native
            // controller.
            obj.put("ti", ReportUtil.getTimestamp());
            if (!isNativeController) {
                obj.put("ct", System.currentTimeMillis());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any cached filtered header for the context's app key with a fresh one; the
     * all-fields header is not rebuilt, and loadHeader creates it only if it is absent.
     */
    public static void initHeader(Context context) {
        String appkey = ReportUtil.getAppKey(context);
        if (appkey != null) {
            JSONObject header = createHeader(context, appkey, false);
            headerCache.put(appkey, header);
        }
    }

    /**
     * Builds a new header without touching the cache, and a null context gives an empty object.
     * Any exception thrown while filling stops the build early, and the partly filled header is
     * still returned.
     */
    public static JSONObject createHeader(Context context, String appkey, boolean getAllFields) {
        JSONObject header = new JSONObject();
        if (context == null) {
            ReportUtil.logWarn("Header", "createHeader\u65f6context\u5bf9\u8c61\u4e3a\u7a7a");
            return header;
        }

        try {
            GlobalState.init(context);
            context = GlobalState.getAppContext(context);
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            ReportConfig cfg = GlobalState.getReportConfig(context);
            // A null cfg is marked here and enables no optional field.
            if (cfg == null) {
                JsonUtil.putOptional(header, "limit", "isnull");
                cfg = new ReportConfig(0);
            }

            String imsi = ReportUtil.getImsi(context);
            String operator = "";
            // A missing TelephonyManager gives a null operator, while a failing getSimOperator
            // leaves the initial empty string; either value goes to getOperatorCode.
            if (telManager == null) {
                operator = null;
            } else {
                try {
                    operator = telManager.getSimOperator();
                } catch (Exception ignored) {
                    ;
                }
            }


            // Each optional field follows this pattern: it is written when the config enables its
            // index or when the all-fields form is being built.
            if (cfg.isEnabled(0) || getAllFields) {
                JsonUtil.putValue(header, "mo", Build.MODEL);
            }

            JsonUtil.putValue(header, "vc", ReportUtil.getVersionCode(context));
            if (cfg.isEnabled(7) || getAllFields) {
                try {
                    JsonUtil.putValue(header, "ma", wifiManager.getConnectionInfo().getMacAddress());
                } catch (Exception ignored) {
                    ;
                }
            }

            JsonUtil.putValue(header, "sv", "2.4.10s");
            header.put("ti", ReportUtil.getTimestamp());
            header.put("os", "android");
            header.put("sc", dm.widthPixels + "x" + dm.heightPixels);
            header.put("ov", ReportUtil.getOsVersion(context));
            if (cfg.isEnabled(9) || getAllFields) {
                header.put("im", imsi);
            }

            // m1 is written from the IMEI id whatever the config says.
            header.put("m1", DeviceInfo.getDeviceId(context, DeviceInfo.DeviceIdType.IMEI));
            String om2 = DeviceInfo.getDeviceId(context, DeviceInfo.DeviceIdType.M2);
            String m2 = ReportUtil.getM2(context, imsi);
            if (QHConfig.isUseOM2()) {
                header.put("m2", om2);
                JsonUtil.putOptional(header, "m2", m2);
            } else {
                header.put("m2", m2);
            }

            // om2, aid, sid and mid are each added only when the returned id is non-empty.
            if (!om2.equals("")) {
                JsonUtil.putOptional(header, "om2", om2);
            }


            String aid = DeviceInfo.getDeviceId(context, DeviceInfo.DeviceIdType.AndroidID);
            if (!aid.equals("")) {
                JsonUtil.putOptional(header, "aid", aid);
            }


            String sid = DeviceInfo.getDeviceId(context, DeviceInfo.DeviceIdType.SerialNo);
            if (!sid.equals("")) {
                JsonUtil.putOptional(header, "sid", sid);
            }


            String midJsonStr = DeviceInfo.getDeviceId(context, DeviceInfo.DeviceIdType.MAC);
            if (!midJsonStr.equals("")) {
                JsonUtil.putOptional(header, "mid", midJsonStr);
            }

            if (cfg.isEnabled(13) || getAllFields) {
                header.put("cp", ReportUtil.getCpuInfo());
            }

            // sn starts at 0, and the session counts come from preferences with 0 as the default.
            header.put("sn", 0);
            header.put("ls", PrefsUtil.getLong(context, "TotalSession", 0L));
            header.put("ts", PrefsUtil.getLong(context, "TodaySession", 0L));
            if (cfg.isEnabled(3) || getAllFields) {
                header.put("bo", Build.BOARD);
            }

            header.put("ct", System.currentTimeMillis());
            if (cfg.isEnabled(1) || getAllFields) {
                header.put("op", ReportUtil.getOperatorCode(operator));
            }

            if (cfg.isEnabled(2) || getAllFields) {
                header.put("co", Locale.getDefault().getCountry());
            }

            header.put("n", ReportUtil.getNetType(context));
            header.put("ne", ReportUtil.getNetworkEnv(context));
            if (cfg.isEnabled(5) || getAllFields) {
                header.put("mf", Build.MANUFACTURER);
            }

            if (cfg.isEnabled(4) || getAllFields) {
                header.put("br", Build.BRAND);
            }

            if (cfg.isEnabled(10) || getAllFields) {
                header.put("la", Locale.getDefault().getLanguage());
            }


            header.put("ch", ReportUtil.getChannel(context));
            header.put("pa", context.getPackageName());
            header.put("k", appkey);
            // With tags enabled, addExtraTags also writes tag1..tagN into this header and, when
            // the config enables tags, into the cached filtered header.
            if (cfg.isEnabled(8) || getAllFields) {
                header.put("tag", PrefsUtil.getString(context, "tag", null));
                addExtraTags(context, header);
            }

            if (cfg.isEnabled(6) || getAllFields) {
                header.put("u", PrefsUtil.getString(context, "uid", null));
            }

            if (cfg.isEnabled(18) || getAllFields) {
                JsonUtil.putOptional(header, "bid", ReportUtil.getBid(context));
            }

            header.put("vn", GlobalState.getVersionName());
            header.put("lv", GlobalState.getLibVersion());
            // Unlike the other optional fields, location ignores getAllFields: both forms carry lt
            // and lo only when indices 14 and 15 are both enabled. QHConfig coordinates come
            // first; if either is null, both come from ReportUtil.getLocation, and nothing is
            // written if either is still null.
            if (cfg.isEnabled(14) && cfg.isEnabled(15)) {
                String latitude = QHConfig.getLatitude();
                String longitude = QHConfig.getLongitude();
                if (latitude == null || longitude == null) {
                    LocationInfo location = ReportUtil.getLocation(context);
                    if (location != null) {
                        latitude = location.latitude;
                        longitude = location.longitude;
                    }
                }

                if (latitude != null && longitude != null) {
                    header.put("lt", latitude);
                    header.put("lo", longitude);
                }
            }

            JsonUtil.putOptional(header, "tz", GlobalState.getTimeZoneOffset());
            JsonUtil.putOptional(header, "p", ReportGlobals.platform);
            JsonUtil.putOptional(header, "abt", PrefsUtil.getString(GlobalState.getSharedContext(), "AbTestCase", null));
            JsonUtil.putOptional(header, "ab", PrefsUtil.getString(GlobalState.getSharedContext(), "AbTestTag", null));
            // Flag 4 adds the app list and flag 1 the sensor flags; flag 2 decides in the catch
            // block whether errors are also reported through QHStatAgent.onError.
            if (ReportUtil.hasFlag(GlobalState.getFlags(context), 4)) {
                JsonUtil.putOptional(header, "al", GlobalState.getAppList());
            }

            if (ReportUtil.hasFlag(GlobalState.getFlags(context), 1)) {
                JsonUtil.putOptional(header, "sf", GlobalState.getSensorFlags(context));
            }
        } catch (Exception e) {
            if (ReportUtil.hasFlag(GlobalState.getFlags(context), 2)) {
                QHStatAgent.onError(context, ReportUtil.getStackTrace(e), "dcsdk");
            }

            ReportUtil.logError("Header", "", e);
        }
        return header;
    }

    /**
     * Sets se on the filtered header to 1 for data from the native plugin, and otherwise passes
     * null to putOptional; isSameHeader compares se exactly, so a change of source makes the next
     * comparison fail.
     */
    public static void markDataSource(Context context, boolean fromNativePlugin) {
        JSONObject headerEmbedded = getHeader(context, ReportUtil.getAppKey(context), false);
        if (fromNativePlugin) {
            JsonUtil.putOptional(headerEmbedded, "se", "1");
            if (QHStatAgent.isLoggingEnabled()) {
                ReportUtil.logInfo("ServiceData", "\u6570\u636e\u4ece\u670d\u52a1\u4e2d\u751f\u6210\uff1a\n" + headerEmbedded.toString());
            }
        } else {
            JsonUtil.putOptional(headerEmbedded, "se", null);
            if (QHStatAgent.isLoggingEnabled()) {
                ReportUtil.logInfo("ServiceData", "\u6570\u636e\u4e0d\u662f\u4ece\u670d\u52a1\u4e2d\u751f\u6210\uff1a\n" + headerEmbedded.toString());
            }
        }
    }

    /**
     * Index 0 gives tag1, so an ExtraTagIndex with ordinal 2 maps to tag3.
     */
    public static String tagKey(int index) {
        return "tag" + (index + 1);
    }

    /**
     * Unlike addExtraTags, this writes into the cached filtered header without checking the
     * config; headerEmbedded is updated only when it is given.
     */
    public static void setExtraTag(Context context, String tagValue, QHStatAgent.ExtraTagIndex nTagIndex, JSONObject headerEmbedded) {
        String field = tagKey(nTagIndex.ordinal());
        String appkey = ReportUtil.getAppKey(context);
        setCachedHeaderField(appkey, field, tagValue);
        if (headerEmbedded != null) {
            JsonUtil.putOptional(headerEmbedded, field, tagValue);
        }
    }

    /**
     * Writes each stored extra tag as tag1..tagN into the cached filtered header, when the config
     * enables tags (8), and into headerEmbedded when it is given.
     */
    public static void addExtraTags(Context context, JSONObject headerEmbedded) {
        // Tags are numbered by their position in the stored array, so the first stored tag becomes
        // tag1.
        String[] nExtraTags = PrefsUtil.getExtraTags(context);
        ReportConfig cfg = GlobalState.getReportConfig(context);
        if (nExtraTags != null && nExtraTags.length > 0) {
            for (int i = 0; i < nExtraTags.length; ++i) {
                String key = tagKey(i);
                String tagValue = nExtraTags[i];
                if (cfg != null && cfg.isEnabled(8)) {
                    setCachedHeaderField(ReportUtil.getAppKey(context), key, tagValue);
                }
                if (headerEmbedded != null) {
                    JsonUtil.putOptional(headerEmbedded, key, tagValue);
                }
            }
        }
    }

    /**
     * Returns true only when k and vn match ignoring case, both types are 0 or less, u, pa, abt
     * and ab match ignoring case, and se matches exactly. A missing k or vn makes getString throw,
     * which is caught and gives false. A missing u, pa, abt, ab or se counts as an empty string on
     * that side.
     */
    public static boolean isSameHeader(JSONObject oldHeader, long mOldType, JSONObject newCategoryHeader, long mNewType) {
        try {
            if (oldHeader == null || newCategoryHeader == null) {
                ReportUtil.logInfo("Header", "\u57fa\u7840\u4fe1\u606f\u4e3a\u7a7a");
                return false;
            }
            String oldKey = oldHeader.getString("k");
            String currentKey = newCategoryHeader.getString("k");
            String oldVersion = oldHeader.getString("vn");
            String currentVersion = newCategoryHeader.getString("vn");
            String oldUId = JsonUtil.optString(oldHeader, "u", "");
            String currentUId = JsonUtil.optString(newCategoryHeader, "u", "");
            String oldPackage = JsonUtil.optString(oldHeader, "pa", "");
            String currentPackage = JsonUtil.optString(newCategoryHeader, "pa", "");
            if (!oldKey.equalsIgnoreCase(currentKey)) {
                ReportUtil.logInfo("Header", "appkey\u6709\u53d8\u5316");
                return false;
            }
            if (!oldVersion.equalsIgnoreCase(currentVersion)) {
                ReportUtil.logInfo("Header", "\u7248\u672c\u5df2\u6709\u53d8\u5316");
                return false;
            }
            // Any positive type on either side counts as a change, even when both types are equal;
            // for example, 3 and 3 give false.
            if (mOldType > 0 || mNewType > 0) {
                ReportUtil.logInfo("Header", "type\u5df2\u6709\u53d8\u5316");
                return false;
            }
            if (!oldUId.equalsIgnoreCase(currentUId)) {
                ReportUtil.logInfo("Header", "UserId\u5df2\u6709\u53d8\u5316");
                return false;
            }
            if (!oldPackage.equalsIgnoreCase(currentPackage)) {
                ReportUtil.logInfo("Header", "PackageName\u5df2\u6709\u53d8\u5316");
                return false;
            }
            String oldABtestCase = JsonUtil.optString(oldHeader, "abt", "");
            String oldABtestTag = JsonUtil.optString(oldHeader, "ab", "");
            String currentABtestCase = JsonUtil.optString(newCategoryHeader, "abt", "");
            String currentABtestTag = JsonUtil.optString(newCategoryHeader, "ab", "");
            if (!oldABtestCase.equalsIgnoreCase(currentABtestCase) || !oldABtestTag.equalsIgnoreCase(currentABtestTag)) {
                ReportUtil.logInfo("Header", "ABTest\u5df2\u6709\u53d8\u5316");
                return false;
            }
            String oldSuffix = JsonUtil.optString(oldHeader, "se", "");
            String newSuffix = JsonUtil.optString(newCategoryHeader, "se", "");
            if (!oldSuffix.equals(newSuffix)) {
                ReportUtil.logInfo("Header", "\u6570\u636e\u5199\u5165\u4f4d\u7f6e\u53d1\u751f\u53d8\u5316");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
