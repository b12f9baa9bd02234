/*
 * Runs Reprint fingerprint authentication in an empty activity and reports its progress as
 * broadcasts limited to this app's package: a show action on creation, a pre-authenticated action
 * on success followed by an authenticated action 1 s later, an error action carrying the message
 * for non-fatal failures, and a reset action 1.5 s after a failed match. A static field holds the
 * live instance so stopFinger can finish it from elsewhere, and the activity also finishes itself
 * once it is no longer visible. onDestroy cancels authentication and sends a destroy broadcast
 * through the application context.
 */
package com.dorritix.applocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.github.ajalt.reprint.core.ReprintInternal;

public class FingerPrintActivity extends Activity {

    private static Activity activity;
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
     */
    public static void startFinger(Context context) {
        Intent intent = new Intent(context, FingerPrintActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void stopFinger() {
        if(activity != null) {
            activity.finish();
            activity = null;
        }
    }

    ReprintInternal reprintInternal;
    /**
     * Finishing on stop ends the prompt, and through onDestroy the authentication, as soon as the
     * screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        reprintInternal = Reprint.getInstance(this);
        Reprint.authenticate(reprintInternal, new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                sendBroadcast(new Intent("applock.finger.ACTION_AUTHENTICATED_PRE").setPackage(getPackageName()));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent("applock.finger.ACTION_AUTHENTICATED").setPackage(getPackageName()));
                    }
                }, 1000);
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                // Fatal failures send no error broadcast, only non-fatal ones pass errorMessage
                // under the error_msg extra.
                if (!fatal) {
                    sendBroadcast(new Intent("applock.finger.ACTION_ERROR").putExtra("error_msg", errorMessage).setPackage(getPackageName()));
                }
                // Only a failed match, not other failure reasons, schedules the reset broadcast.
                if(failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent("applock.finger.ACTION_RESET").setPackage(getPackageName()));
                        }
                    }, 1500);
                }
            }
        });
        sendBroadcast(new Intent("applock.finger.ACTION_SHOW").setPackage(getPackageName()));
    }

    /**
     * The empty body keeps back from closing the prompt.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        getApplicationContext().sendBroadcast(new Intent("applock.finger.ACTION_DESTROY"));
        Reprint.cancelAuthentication(reprintInternal);
        super.onDestroy();
        // A newer instance may already have taken the field.
        if (activity == this) activity = null;
    }
}
