/*
 * Stores floating-layer settings through static accessors, mostly in one private SharedPreferences
 * file, with auto-login kept through PluginSettings instead. The class holds no state: each call
 * fetches the preferences again, and setters that return boolean pass back the result of the
 * synchronous commit. Keys are of three kinds: fixed keys, a prefix plus a caller string, and
 * per-user keys that also append the user id from UserInfoProvider. Methods that check for a null
 * context return their default or skip the write; the rest throw NullPointerException on a null
 * context.
 */
package com.qihoo.gamecenter.sdk.suspend.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.gamecenter.sdk.login.plugin.util.PluginSettings;
import com.qihoo.gamecenter.sdk.suspend.user.UserInfoProvider;

import java.util.Calendar;
import java.util.Date;

    @SuppressLint({"WorldReadableFiles", "InlinedApi", "WorldWriteableFiles"})
    public class SuspendPrefs
    {
        // The key joins prefix, str and the current user id with no separator, so str "gift" and
        // user id "123" read qlocal_float_redpoint_gift123. It matches setRedPointFlag's key, so a
        // flag set for one user is not seen once the user id changes; an unset flag reads false.
        public static boolean getRedPointFlag(Context context, String str)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getBoolean("qlocal_float_redpoint_" + str + UserInfoProvider.getInstance(context).getUserId(), false);
        }

        // Returns the saved floating position, or 0 when nothing has been stored yet; getFloatY
        // works the same way.
        public static int getFloatX(Context context)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getInt("qlocal_float_x_", 0);
        }

        public static int getFloatY(Context context)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getInt("qlocal_float_y_", 0);
        }

        // Uses the same key as getRedPointFlag; returns true only when commit wrote the change.
        public static boolean setRedPointFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_redpoint_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        // Uses str as the whole key, with no prefix or user id added, so callers must pass a full
        // key such as qlocal_float_guid_is_showed_; an unset key reads false.
        public static boolean getBooleanValue(Context context, String str)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getBoolean(str, false);
        }

        public static boolean setFloatX(Context context, int x)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("qlocal_float_x_", x).commit();
        }

        public static boolean setFloatY(Context context, int y)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("qlocal_float_y_", y).commit();
        }

        // Writes under icon keys that are separate from qlocal_float_x_ and qlocal_float_y_, so
        // getFloatX and getFloatY do not see these values.
        public static boolean setFloatIconX(Context context, int x)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("qlocal_float_icon_x_", x).commit();
        }

        public static boolean setFloatIconY(Context context, int y)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("qlocal_float_icon_y_", y).commit();
        }

        // Like the per-user setters below it, builds prefix + str + user id, asking
        // UserInfoProvider for the id on every call.
        public static boolean setMsgFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_msg_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        public static boolean setPersonalFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_personal_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        public static boolean setLiveFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_live_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        public static boolean setServiceFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_service_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        // Benefit keys leave out the user id, so one value is shared by every user of this
        // preference file.
        public static boolean setBenefitId(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_benefit_id_" + str, b).commit();
        }

        public static boolean getBenefitId(Context context, String str)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getBoolean("qlocal_float_benefit_id_" + str, false);
        }

        public static boolean setPaysaleFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_paysale_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        public static boolean setMygiftFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_mygift_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        public static boolean setMygiftMoreFlag(Context context, String str, boolean b)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("qlocal_float_mygift_more_" + str + UserInfoProvider.getInstance(context).getUserId(), b).commit();
        }

        // Unlike most setters here, it discards the commit result.
        public static void setGuideShowed(Context context, boolean b)
        {
            SharedPreferences.Editor edit = context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit();
            edit.putBoolean("qlocal_float_guid_is_showed_", b);
            edit.commit();

        }

        public static boolean isGuideShowed(Context context)
        {
            return context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getBoolean("qlocal_float_guid_is_showed_", false);
        }

        // Returns "" when context is null or no path is stored. isHorizontal true reads
        // floating_layer_image_path_h and false reads floating_layer_image_path_v, the same choice
        // setFloatImagePath makes.
        public static String getFloatImagePath(Context context, final boolean isHorizontal)
        {
            String path = "";
            if (context != null)
            {
                path = context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getString(isHorizontal ? "floating_layer_image_path_h" : "floating_layer_image_path_v", "");
            }
            return path;
        }

        public static void setFloatImagePath(Context context, String path, final boolean isHorizontal)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putString(isHorizontal ? "floating_layer_image_path_h" : "floating_layer_image_path_v", path).commit();
            }
        }

        // The key is hongbaoid_ + str with no user id; returns false when the flag is unset or
        // context is null.
        public static boolean getHongbaoFlag(Context context, String str)
        {
            boolean res = false;
            if (context != null)
            {
                res = context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getBoolean("hongbaoid_" + str, false);
            }
            return res;
        }

        public static void setHongbaoFlag(Context context, String str, boolean b)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("hongbaoid_" + str, b).commit();
            }
        }

        // Kept in PluginSettings rather than the floating preference file. It defaults to true
        // when unset, but a null context returns false.
        public static boolean getAutoLogin(Context context)
        {
            boolean res = false;
            if (context != null)
            {
                res = PluginSettings.getBoolean(context, "gamecenter_sdk_plugin_key_setting_autologin", true);
            }
            return res;
        }

        public static void setAutoLogin(Context context, boolean b)
        {
            if (context != null)
            {
                PluginSettings.setBoolean(context, "gamecenter_sdk_plugin_key_setting_autologin", b);
            }
        }

        // Defaults to true when never set, yet returns false for a null context; isAutoJiasu
        // follows the same rule.
        public static boolean isShowHongbao(Context context)
        {
            boolean res = false;
            if (context != null)
            {
                res = context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getBoolean("setting_showhongbao", true);
            }
            return res;
        }

        public static void setShowHongbao(Context context, boolean b)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("setting_showhongbao", b).commit();
            }
        }

        public static boolean isAutoJiasu(Context context)
        {
            boolean res = false;
            if (context != null)
            {
                res = context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getBoolean("setting_autojiasu", true);
            }
            return res;
        }

        public static void setAutoJiasu(Context context, boolean b)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putBoolean("setting_autojiasu", b).commit();
            }
        }

        public static void setBbsUrl(Context context, String str)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putString("float_bbs_url", str).commit();
            }
        }

        // Stores a plain int under a fixed key and drops the commit result, as the other void
        // setters that write this file do.
        public static void setWukongMenuOpen(Context context, int i)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("wukong_menu_open", i).commit();
            }
        }

        // Returns 0 when unset or when context is null; the value is written by
        // setWukongRemindOpen.
        public static int getWukongRemindOpen(Context context)
        {
            int res = 0;
            if (context != null)
            {
                res = context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getInt("wukong_remind_open", 0);
            }
            return res;
        }

        public static void setWukongMenuOpenUrl(Context context, String str)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putString("wukong_menu_open_url", str).commit();
            }
        }

        public static void setWukongRemindOpen(Context context, int i)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("wukong_remind_open", i).commit();
            }
        }

        public static void setWukongPersonalOpen(Context context, int i)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("wukong_personal_open", i).commit();
            }
        }

        // Returns true only when today's dated key holds a value above 0. A new day has no key
        // yet, so the answer goes back to false at local midnight without any cleanup, and earlier
        // days' keys stay in the file.
        public static boolean hasWukongRemindToday(Context context)
        {
            boolean res = false;
            if (context != null)
            {
                res = (context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getInt(getTodayRemindKey(), 0) > 0);
            }
            return res;
        }

        // Stores 1 for true and 0 for false under today's key, so hasWukongRemindToday reads back
        // the same boolean until the date changes.
        public static void setWukongRemindToday(Context context, boolean b)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt(getTodayRemindKey(), b ? 1 : 0).commit();
            }
        }

        // Builds the key from the current date in the default time zone. Calendar.MONTH counts
        // from 0, hence the + 1, and the numbers are not zero-padded, so month index 2 and day 5
        // give wukong_remind_<year>-3-5.
        protected static String getTodayRemindKey()
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            return "wukong_remind_" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        }

        // Stores a raw int; getFloatFlash returns 0 when it is unset or when context is null.
        public static void setFloatFlash(Context context, int i)
        {
            if (context != null)
            {
                context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).edit().putInt("float_flash", i).commit();
            }
        }

        public static int getFloatFlash(Context context)
        {
            int res = 0;
            if (context != null)
            {
                res = context.getSharedPreferences("qlocal_float_sdk_share_preference", Context.MODE_PRIVATE).getInt("float_flash", 0);
            }
            return res;
        }
    }
