/*
 * Saves and reads the script, the display settings and the cloud and update records in one private
 * SharedPreferences file, with a static getter and setter pair per key. Every getter returns a
 * built-in default when its key is absent, and every setter writes with apply(). prettyCode only
 * formats a space code for display and touches no stored data.
 */
package com.zalsaro.prompter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 参数持久化存储（SharedPreferences）
 * 保存：文稿、标题、字号、语速、透明度、顶部区高度、镜像、行间距、引导标志、检查记录等
 */
public class Store {
    /**
     * The preferences file name. Changing it makes every getter fall back to its defaults.
     */
    private static final String PREF = "prompter_v1";

    // 键名
    private static final String K_TEXT = "text";
    /**
     * These strings are the stored key names. Renaming one orphans the saved value, and two
     * identical keys would overwrite each other.
     */
    private static final String K_TITLE = "title";
    private static final String K_SIZE = "size";
    private static final String K_SPEED = "speed";
    private static final String K_ALPHA = "alpha";
    private static final String K_ZONE_H = "zone_h";
    private static final String K_MIRROR = "mirror";
    private static final String K_AUTO = "auto";
    private static final String K_GAP = "gap";
    /**
     * Stores the scroll offset as a float.
     */
    private static final String K_Y = "y";
    private static final String K_PLATE = "plate";
    private static final String K_VER = "ver";
    private static final String K_WAKE = "wake";
    private static final String K_GUIDE_DONE = "guide_done";
    private static final String K_CLOUD_URL = "cloud_url";     // 网盘接口地址
    private static final String K_CLOUD_TOKEN = "cloud_token"; // 网盘口令（空=使用默认口令）
    private static final String K_UPDATE_URL = "update_url";   // 应用更新 version.json 地址
    private static final String K_LAST_CHECK = "last_check_at"; // 上次更新检查时间
    private static final String K_LAST_CHECK_RES = "last_check_res"; // 上次检查结果简述
    private static final String K_SPACE_CODE = "space_code";     // 本机网盘空间代码
    private static final String K_SPACE_SECRET = "space_secret"; // 本机网盘空间密钥

    // 默认值
    public static final int DEF_SIZE = 86;
    /**
     * Used only when the matching key has never been written.
     */
    public static final int DEF_SPEED = 50;
    public static final int DEF_ZONE = 55;

    private static SharedPreferences sp(Context ctx) {
        // Android returns the same cached SharedPreferences instance for the same file name, so
        // the repeated calls share state.
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 文稿 */
    public static String getText(Context c) { return sp(c).getString(K_TEXT, ""); }
    /**
     * apply() updates memory at once and writes to disk in the background, so an immediate get
     * already sees the new value.
     */
    public static void setText(Context c, String v) { sp(c).edit().putString(K_TEXT, v).apply(); }

    /** 标题 */
    public static String getTitle(Context c) { return sp(c).getString(K_TITLE, ""); }
    public static void setTitle(Context c, String v) { sp(c).edit().putString(K_TITLE, v).apply(); }

    /** 字号 */
    public static int getSize(Context c) { return sp(c).getInt(K_SIZE, DEF_SIZE); }
    /**
     * No range check is done here; callers must pass sensible values.
     */
    public static void setSize(Context c, int v) { sp(c).edit().putInt(K_SIZE, v).apply(); }

    /** 语速 */
    public static int getSpeed(Context c) { return sp(c).getInt(K_SPEED, DEF_SPEED); }
    public static void setSpeed(Context c, int v) { sp(c).edit().putInt(K_SPEED, v).apply(); }

    /** 底板透明度（默认 110） */
    public static int getAlpha(Context c) { return sp(c).getInt(K_ALPHA, 110); }
    /**
     * Stored as-is; values outside 0–255 are clamped only by PrompterView.setBgAlpha.
     */
    public static void setAlpha(Context c, int v) { sp(c).edit().putInt(K_ALPHA, v).apply(); }

    /** 顶部区高度 */
    public static int getZoneH(Context c) { return sp(c).getInt(K_ZONE_H, DEF_ZONE); }
    public static void setZoneH(Context c, int v) { sp(c).edit().putInt(K_ZONE_H, v).apply(); }

    /** 左右镜像（默认开） */
    public static boolean getMirror(Context c) { return sp(c).getBoolean(K_MIRROR, true); }
    /**
     * The stored default is mirrored on, unlike PrompterView's own initial value of false.
     */
    public static void setMirror(Context c, boolean v) { sp(c).edit().putBoolean(K_MIRROR, v).apply(); }

    /** 自动滚动（默认关） */
    public static boolean getAuto(Context c) { return sp(c).getBoolean(K_AUTO, false); }
    public static void setAuto(Context c, boolean v) { sp(c).edit().putBoolean(K_AUTO, v).apply(); }

    /** 行间距（默认 0） */
    public static int getGap(Context c) { return sp(c).getInt(K_GAP, 0); }
    public static void setGap(Context c, int v) { sp(c).edit().putInt(K_GAP, v).apply(); }

    /** 滚动位置（默认 0） */
    public static float getY(Context c) { return sp(c).getFloat(K_Y, 0f); }
    public static void setY(Context c, float v) { sp(c).edit().putFloat(K_Y, v).apply(); }

    /** 底板/投影样式 0=无 1=深色半透明底板（默认） 2=文字投影 */
    public static int getPlate(Context c) { return sp(c).getInt(K_PLATE, PLATE_BAR); }
    /**
     * Expected values are PLATE_NONE, PLATE_BAR or PLATE_SHADOW, but any int is accepted.
     */
    public static void setPlate(Context c, int v) { sp(c).edit().putInt(K_PLATE, v).apply(); }
    /**
     * Referencing these from getPlate above is legal, since Java resolves static fields regardless
     * of where they are declared.
     */
    public static final int PLATE_NONE = 0, PLATE_BAR = 1, PLATE_SHADOW = 2;

    /** 版本记录 */
    public static String getVer(Context c) { return sp(c).getString(K_VER, ""); }
    public static void setVer(Context c, String v) { sp(c).edit().putString(K_VER, v).apply(); }

    /** 唤醒开关（默认开） */
    public static boolean getWake(Context c) { return sp(c).getBoolean(K_WAKE, true); }
    public static void setWake(Context c, boolean v) { sp(c).edit().putBoolean(K_WAKE, v).apply(); }

    /** 首次启动指引已完成 */
    public static boolean getGuideDone(Context c) { return sp(c).getBoolean(K_GUIDE_DONE, false); }
    public static void setGuideDone(Context c, boolean v) { sp(c).edit().putBoolean(K_GUIDE_DONE, v).apply(); }

    /** 网盘接口地址 */
    public static String getCloudUrl(Context c) {
        // Falls back only when the key is missing; an empty saved string is returned unchanged.
        return sp(c).getString(K_CLOUD_URL, "https://prompter.example/tcq/api.php");
    }
    public static void setCloudUrl(Context c, String v) { sp(c).edit().putString(K_CLOUD_URL, v).apply(); }

    /** 默认网盘口令 */
    public static final String DEFAULT_CLOUD_TOKEN = "YOUR_CLOUD_TOKEN";
    /** 网盘口令（未设置或为空白时返回默认口令） */
    public static String getCloudToken(Context c) {
        String v = sp(c).getString(K_CLOUD_TOKEN, "");
        // A blank value such as "  " gives the default; a non-blank value is returned untrimmed,
        // with any surrounding spaces kept.
        return v.trim().isEmpty() ? DEFAULT_CLOUD_TOKEN : v;
    }
    public static void setCloudToken(Context c, String v) { sp(c).edit().putString(K_CLOUD_TOKEN, v).apply(); }

    /** 应用更新检查地址 version.json */
    public static String getUpdateUrl(Context c) {
        // As with the cloud address, an empty stored string is returned rather than the default.
        return sp(c).getString(K_UPDATE_URL, "https://prompter.example/tcq/app/version.json");
    }
    public static void setUpdateUrl(Context c, String v) { sp(c).edit().putString(K_UPDATE_URL, v).apply(); }

    /** 上次更新检查时间戳 */
    public static long getLastCheckAt(Context c) { return sp(c).getLong(K_LAST_CHECK, 0); }
    /**
     * Returns 0 when no check time has been stored.
     */
    public static void setLastCheckAt(Context c, long v) { sp(c).edit().putLong(K_LAST_CHECK, v).apply(); }

    /** 上次检查结果简述 */
    public static String getLastCheckResult(Context c) { return sp(c).getString(K_LAST_CHECK_RES, ""); }
    public static void setLastCheckResult(Context c, String v) { sp(c).edit().putString(K_LAST_CHECK_RES, v).apply(); }

    /** 本机网盘空间代码 */
    public static String getSpaceCode(Context c) { return sp(c).getString(K_SPACE_CODE, ""); }
    public static void setSpaceCode(Context c, String v) { sp(c).edit().putString(K_SPACE_CODE, v).apply(); }

    /** 本机网盘空间密钥 */
    public static String getSpaceSecret(Context c) { return sp(c).getString(K_SPACE_SECRET, ""); }
    public static void setSpaceSecret(Context c, String v) { sp(c).edit().putString(K_SPACE_SECRET, v).apply(); }

    /** 空间代码格式化（转大写；8 位时按"前4位-后4位"展示，方便抄写） */
    public static String prettyCode(String code) {
        // Null input gives an empty string instead of throwing.
        if (code == null) return "";
        String s = code.trim().toUpperCase();
        // For example, " ab12cd34 " becomes "AB12-CD34"; other lengths are returned uppercased,
        // without a dash.
        return s.length() == 8 ? (s.substring(0, 4) + "-" + s.substring(4)) : s;
    }
}
