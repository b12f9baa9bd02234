package com.dorritix.applocker.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorritix.applocker.R;

/**
 * Rating and feedback: opens the app's store page, offers rating once at start until the user
 * answers, and writes a feedback mail.
 */
public class RatingDialog {

    private static final String PREF_NAME = "Rating";
    private static final String KEY_ANSWERED = "rate_answered";

    /**
     * Shows the rating offer unless the user already answered it. Rate or No counts as an
     * answer and is remembered; closing the dialog otherwise asks again on a later start.
     */
    public static void showRateOnStart(final Activity activity) {
        if (activity.isFinishing()
                || activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ANSWERED, false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAnswered(activity);
                        showRateOnClick(activity);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAnswered(activity);
                    }
                })
                .show();
    }

    private static void setAnswered(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ANSWERED, true).apply();
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app can
     * take the market link.
     */
    public static void showRateOnClick(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        start(context, intent);
    }

    /**
     * Opens a mail app with the app's name as the subject.
     */
    public static void openFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        start(context, intent);
    }

    /**
     * A context that is not an activity has no task, so NEW_TASK is added; a missing target app
     * is reported with a toast.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }
}
