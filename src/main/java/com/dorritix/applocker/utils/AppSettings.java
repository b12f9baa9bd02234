/*
 * Keeps the app locker's settings in a preferences store that several processes share, reached
 * through one static instance that init must attach to a Context before get() callers see stored
 * values. Each setting is a getter/setter pair over a fixed key, and most getters return a default
 * when no store is attached. Lists of package names are stored as JSON array strings. Some setters
 * also send a broadcast limited to this app's package so other components can react, and setEnable
 * starts or stops the privacy and lock services.
 */
package com.dorritix.applocker.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.github.ajalt.reprint.core.Reprint;
import com.dorritix.applocker.provider.MultiProcessPreferences;
import com.dorritix.applocker.service.AppLockService;
import com.dorritix.applocker.service.PrivacyService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class AppSettings {
  /**
   * Built with the private constructor, so mPref stays null until init runs; the null checks in
   * most accessors return defaults in that window.
   */
  private static AppSettings _instance = new AppSettings();
  private MultiProcessPreferences.MultiProcessSharedPreferences mPref;

  private AppSettings() {
  }

  /**
   * Creates an instance separate from the shared one, already attached to the store.
   */
  public AppSettings(Context mContext) {
    mPref = MultiProcessPreferences.getDefaultSharedPreferences(mContext);
  }

  /**
   * Must be called, with any Context, before the instance from get() reads or writes stored
   * values.
   */
  public static void init(Context context) {
    _instance.initApp(context);
  }

  public static AppSettings get() {
    return _instance;
  }

  private void initApp(Context context) {
    mPref = MultiProcessPreferences.getDefaultSharedPreferences(context);
  }

  public void savePattern(String pattern) {
    mPref.edit().putString("pattern_applock", pattern).apply();
  }

  public void saveLucky(String pattern) {
    if (mPref == null) return;
    mPref.edit().putString("recovery_pin", pattern).apply();
  }

  public String getLucky() {
    if (mPref == null) return null;
    return mPref.getString("recovery_pin", null);
  }

  /**
   * Returns whatever savePattern stored, or null if nothing was saved or no store is attached.
   */
  public String getSha1Pattern() {
    if (mPref == null) return null;
    return mPref.getString("pattern_applock", null);
  }

  /* Pattern mode : Hidden / Visible */
  public boolean isPatternHidden() {
    if (mPref == null) return false;
    return mPref.getBoolean("hidden_pattern", false);
  }

  public void setPatternHidden(boolean pref) {
    if (mPref == null) return;
    mPref.edit().putBoolean("hidden_pattern", pref).apply();
  }

  /* Enable/Disable Pattern haptic feedback*/
  public boolean isPatternHapticEnabled() {
    if (mPref == null) return true;
    return mPref.getBoolean("vibrate_pattern", true);
  }

  public void setPatternHapticEnabled(boolean pref) {
    if (mPref == null) return;
    mPref.edit().putBoolean("vibrate_pattern", pref).apply();
  }

  public List<String> getAppsList() {
    // A missing key yields "[]" and so an empty list; malformed JSON ends in the catch, which
    // returns the entries read before the failure.
    String jsonString = mPref.getString("locked_applist", "[]");
    List<String> mListApps = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(jsonString);
      for (int i = 0; i < array.length(); i++) {
        mListApps.add(array.getString(i));
      }
    } catch (Exception ignored) {
    }

    return mListApps;
  }

  /**
   * The set is copied both into the JSON array that is stored and into an ArrayList sent as the
   * broadcast extra, so a listener gets the new list without reading the store.
   */
  public void saveAppsList(Context ctx, Set<String> list) {
    try {
      JSONArray array = new JSONArray();
      ArrayList<String> mAppList = new ArrayList<>();
      for (String s : list) {
        array.put(s);
        mAppList.add(s);
      }

      mPref.edit().putString("locked_applist", array.toString()).apply();
      // Any exception is swallowed, and one thrown before apply leaves the stored list and the
      // broadcast untouched.
      ctx.sendBroadcast(
          new Intent("applock.watcher.APPLIST_UPDATED").putExtra("extra", mAppList)
              .setPackage(ctx.getPackageName()));
    } catch (Exception ignored) {
    }
  }

  /**
   * With b false the general locked list is returned instead of the separate notification list;
   * the no-argument overload makes the same choice from isCustomNotifications.
   */
  public List<String> getBlockedNotiAppsList(boolean b) {
    if (!b) return getAppsList();
    String jsonString = mPref.getString("blocked_noty_applist", "[]");
    List<String> mListApps = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(jsonString);
      for (int i = 0; i < array.length(); i++) {
        mListApps.add(array.getString(i));
      }
    } catch (Exception ignored) {
    }

    return mListApps;
  }

  public List<String> getBlockedNotiAppsList() {
    if (!isCustomNotifications()) return getAppsList();
    String jsonString = mPref.getString("blocked_noty_applist", "[]");
    List<String> mListApps = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(jsonString);
      for (int i = 0; i < array.length(); i++) {
        mListApps.add(array.getString(i));
      }
    } catch (Exception ignored) {
    }

    return mListApps;
  }

  public void saveBlockedNotiAppsList(Context ctx, Set<String> list) {
    // Nothing is saved unless custom notification apps are enabled; in that case the getter
    // returns the general locked list anyway.
    if (!isCustomNotifications()) return;
    try {
      JSONArray array = new JSONArray();
      List<String> mAppList = new ArrayList<>();
      for (String s : list) {
        array.put(s);
        mAppList.add(s);
      }

      mPref.edit().putString("blocked_noty_applist", array.toString()).apply();
    } catch (Exception ignored) {
    }
  }

  public String getPasscode() {
    if (mPref == null) return null;
    return mPref.getString("passcode_applock", null);
  }

  /**
   * Defaults to 4 when no length was saved or no store is attached.
   */
  public int getPasscodeSize() {
    if (mPref == null) return 4;
    return mPref.getInt("passcode_length", 4);
  }

  public void savePasscode(String pattern, int size) {
    if (mPref == null) return;
    // commit writes synchronously, so the passcode and its length are stored in one edit before
    // the call returns, unlike the setters that use apply.
    mPref.edit().putString("passcode_applock", pattern).putInt("passcode_length", size).commit();
  }

  /* Passcode mode : RANDOM / FIXED*/

  public boolean isRandomPassword() {
    if (mPref == null) return false;
    return mPref.getBoolean("random_passcode", false);
  }

  public void setRandomPassword(boolean b) {
    if (mPref == null) return;
    mPref.edit().putBoolean("random_passcode", b).commit();
  }
  /*Finger settings*/
  public static boolean hasFinger(Context mContext) {
    Reprint.initialize(mContext);
    return (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered());
  }

  public boolean isFinger(Context context) {
    if (mPref == null) return false;
    // Until a value is saved, fingerprint unlock counts as on only when hasFinger reports hardware
    // with an enrolled fingerprint.
    return mPref.getBoolean("fingerprint_enabled", hasFinger(context));
  }

  public void setFingerPrint(boolean fingerprint_enabled) {
    if (mPref == null) return;
    mPref.edit().putBoolean("fingerprint_enabled", fingerprint_enabled).commit();
  }

  /* Lock mode*/
  public int getLockModeValue() {
    // Returns 0 when no store is attached but -1 when the store has no saved mode.
    if (mPref == null) return 0;
    return mPref.getInt("lock_type", -1);
  }

  public void setLockModeValue(int type) {
    if (mPref == null) return;
    mPref.edit().putInt("lock_type", type).commit();
  }

  /*General settings */
  public void setAutoRecordPic(boolean autoRecordPic) {
    if (mPref == null) return;
    mPref.edit().putBoolean("intruder_selfie_activated", autoRecordPic).apply();
  }

  public boolean isEnable() {
    if (mPref == null) return false;
    return mPref.getBoolean("applock_activated", true);
  }

  /**
   * Unlike most setters, this attaches the store itself when init has not run.
   */
  public void setEnable(Context context, boolean b) {
    if (mPref == null) {
      mPref = MultiProcessPreferences.getDefaultSharedPreferences(context);
    }
    // The privacy service is started before the flag is written and broadcast, while both services
    // are stopped only after it.
    if (b) {
      PrivacyService.startService(context);
    }
    mPref.edit().putBoolean("applock_activated", b).apply();
    // The broadcast carries the new boolean as its extra, limited to this package.
    context.sendBroadcast(
        new Intent("applock.watcher.APPLOCK_STATE_CHANGED").putExtra("extra", b)
            .setPackage(context.getPackageName()));
    if (!b) {
      PrivacyService.stopService(context);
      AppLockService.stopLockService(context);
    }
  }

  public long getRelockTime() {
    if (mPref == null) return 0;
    return mPref.getLong("relock_time_in_mills", 0);
  }

  public int getRelockType() {
    if (mPref == null) return 0;
    return mPref.getInt("relock_type", 0);
  }

  /**
   * Stores the relock type and the delay in one edit; the broadcast carries only the delay in
   * milliseconds.
   */
  public void setRelockType(Context context, int type, long time) {
    if (mPref == null) {
      mPref = MultiProcessPreferences.getDefaultSharedPreferences(context);
    }

    mPref.edit().putInt("relock_type", type).putLong("relock_time_in_mills", time).apply();
    context.sendBroadcast(
        new Intent("applock.watcher.APPLOCK_RELOCK_CHANGED").putExtra("extra", time)
            .setPackage(context.getPackageName()));
  }

  /**
   * Sends the same relock broadcast as setRelockType but leaves the stored type unchanged.
   */
  public void setRelockTime(Context context, long time) {
    if (mPref == null) {
      mPref = MultiProcessPreferences.getDefaultSharedPreferences(context);
    }

    mPref.edit().putLong("relock_time_in_mills", time).apply();
    context.sendBroadcast(
        new Intent("applock.watcher.APPLOCK_RELOCK_CHANGED").putExtra("extra", time)
            .setPackage(context.getPackageName()));
  }

  public boolean isNewApp() {
    if (mPref == null) return false;
    // With nothing saved, newly installed apps count as to be locked.
    return mPref.getBoolean("pre_lock_install_app", true);
  }

  public void setNewApp(boolean val) {
    if (mPref == null) return;
    mPref.edit().putBoolean("pre_lock_install_app", val).apply();
  }

  public void setLockScreen(Context mContext, boolean val) {
    if (mPref == null) return;
    mPref.edit().putBoolean("safe_lockscreen", val).apply();
    // Sends com.lock.ENABLE or com.lock.DISABLE to this package to match the new value.
    mContext.sendBroadcast(new Intent(val ? "com.lock.ENABLE" : "com.lock.DISABLE")
        .setPackage(mContext.getPackageName()));
  }

  public boolean isLockScreen() {
    if (mPref == null) return false;
    // Defaults to on only below Android 6.0 (VERSION_CODES.M, API 23); the intruder selfie default
    // follows the same rule.
    return mPref.getBoolean("safe_lockscreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
  }

  public void setSecLockEnabled(boolean enb) {
    if (mPref == null) return;
    mPref.edit().putBoolean("safe_lockscreen_password", enb).apply();
  }

  public boolean isSecLockEnabled() {
    if (mPref == null) return false;
    return mPref.getBoolean("safe_lockscreen_password", false);
  }

  public boolean getAutoRecordPic() {
    if (mPref == null) return false;
    return mPref.getBoolean("intruder_selfie_activated",
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
  }

  public void saveAutoRecordPic(boolean val) {
    if (mPref == null) return;
    mPref.edit().putBoolean("intruder_selfie_activated", val).apply();
  }

  public void clearSnoopers() {
    if (mPref == null) return;
    mPref.edit().putInt("intruder_selfie_pending_count", 0).apply();
  }

  public int getSnoopersCount() {
    if (mPref == null) return 0;
    return mPref.getInt("intruder_selfie_pending_count", 0);
  }

  public void saveNewSnooper() {
    if (mPref == null) return;
    // Adds one to the count read through getSnoopersCount; clearSnoopers sets it back to 0.
    mPref.edit().putInt("intruder_selfie_pending_count", getSnoopersCount() + 1).apply();
  }

  public int getWallpaperStyle(int type) {
    if (mPref == null) return 0;
    // With nothing saved, the style equals type itself, e.g. type 1 gives 1; setColorWallpaper
    // stores 0 and setWallpaper stores 2 for that type. The style and path keys append type with
    // no separator, while the color key uses an underscore.
    return mPref.getInt("wallpaper_style" + type, type);
  }

  public int getColorWallpaper(int type) {
    // The same fallback is returned whether or not a store is attached.
    if (mPref == null) return 0xFF2196F3;
    return mPref.getInt("color_wallpaper_" + type, 0xFF2196F3);
  }

  public void setColorWallpaper(int type, int color) {
    if (mPref == null) return;
    mPref.edit().putInt("color_wallpaper_" + type, color).putInt("wallpaper_style" + type, 0).commit();
  }

  public File getWallpaper(int type) {
    if (mPref == null) return null;
    // Returns the saved file only while it still exists on disk; a deleted file gives null but its
    // key stays stored.
    String path = mPref.getString("wallpaper_path" + type, null);
    if (path != null) {
      File f = new File(path);
      if (f.exists()) {
        return f;
      } else {
        return null;
      }
    }
    return null;
  }

  public void setWallpaper(int type, File file) {
    if (mPref == null) return;
    // A null or missing file leaves both the stored path and the style unchanged.
    if (file != null && file.exists()) {
      String filePath = file.getAbsolutePath();
      mPref.edit().putString("wallpaper_path" + type, filePath).putInt("wallpaper_style" + type, 2).apply();
    }
  }

  public boolean isNotificationBlocker() {
    if (mPref == null) return false;
    return mPref.getBoolean("notification_protection_activated", false);
  }

  public void setNotificationBlocker(boolean isNotificationBlocker) {
    if (mPref == null) return;
    mPref.edit().putBoolean("notification_protection_activated", isNotificationBlocker).apply();
  }

  public boolean isCustomNotifications() {
    if (mPref == null) return false;
    return mPref.getBoolean("notification_custom_apps", false);
  }

  public void setCustomNotifications(boolean isCustomNotifications) {
    if (mPref == null) return;
    mPref.edit().putBoolean("notification_custom_apps", isCustomNotifications).apply();
  }

  public int getThemeColor() {
    // Constant; no stored setting backs it.
    return Color.WHITE;
  }
}
