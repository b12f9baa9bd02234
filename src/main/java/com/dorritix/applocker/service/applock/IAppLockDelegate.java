/*
 * Callbacks the lock overlay uses to reach its host: a Context for inflating and settings, and the
 * outcomes success, failure and forgot.
 */
package com.dorritix.applocker.service.applock;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IAppLockDelegate {
    Context getContext();
    void onReload(Bundle bundle, int attempt, int lock,int mod);

    void onFailed();
    void onSuccess(Bundle bundle);

    void onForget();
    void onConfigurationChanged(Configuration newConfig);

    void resetMode();
}
