/*
 * Lists the calls a lock-screen controller must answer: start and stop, keyboard focus, screen on
 * and off, showing and hiding, a pending intent, and its settings.
 */
package com.dorritix.applocker.service.safelock;

import android.app.PendingIntent;
import android.content.Intent;

import com.dorritix.applocker.utils.AppSettings;

public interface ISafeLockDelegate {
    void onStart(Intent intent);

    void onStop(boolean unlock);

    void updateKeyboard(boolean show);

    void onScreenOn();

    void onScreenOff();

    void hide();

    void show();

    void setPendingIntent(PendingIntent p);

    AppSettings getSettings();
}
