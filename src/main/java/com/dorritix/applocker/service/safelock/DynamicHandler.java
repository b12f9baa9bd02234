/*
 * Keeps the lock screen's clock and battery widgets up to date. onInit finds the views in a
 * supplied layout, sets their typeface and calls register. register draws the time and battery
 * state once, then subscribes mReceiver to time-tick, time, time-zone and battery broadcasts. The
 * receiver turns each broadcast into a message for mHandler, and handleMessage sends it on to
 * handleTimeUpdate or handleBatteryUpdate. unRegister drops the subscription.
 */
package com.dorritix.applocker.service.safelock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorritix.applocker.R;
import com.dorritix.applocker.utils.Utilities;
import com.dorritix.applocker.view.DigitalClockView;

public class DynamicHandler {
    /**
     * Created when the class loads; the private constructor means no other instance is made inside
     * this class.
     */
    static DynamicHandler _instance = new DynamicHandler();
    private final static int MSG_TIME_UPDATE = 301;
    /**
     * This is 302, one past the time code, so handleMessage can tell the two kinds of message
     * apart.
     */
    private final static int MSG_BATTERY_UPDATE = MSG_TIME_UPDATE + 1;
    private DigitalClockView mClockView;
    private TextView tvDate;
    private TextView tvAm;
    private TextView tvBattery;
    private ImageView imageBattery;

    /**
     * The no-argument Handler binds to the looper of the thread that builds it, which here is the
     * thread that loads the class, so view updates run on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_UPDATE: {
                    handleTimeUpdate();
                    break;
                }
                case MSG_BATTERY_UPDATE: {
                    handleBatteryUpdate(msg.arg1, msg.arg2);
                }
            }
        }
    };

    private DynamicHandler() {

    }

    protected void handleBatteryUpdate(int status, int level) {
        // Returns before touching any view until onInit has found the battery icon; tvBattery is
        // then used without a check of its own.
        if (imageBattery == null)
            return;
        tvBattery.setText(level + "%");
        // While charging, the charging icon is shown at any level, but the text still shows the
        // percentage.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            setImage(imageBattery, "battery_0", R.drawable.lock_battery_charging);
        } else {
            // Level 45 fails the first two tests and passes level > 30 && level <= 50, so it shows
            // lock_battery_40. A level of 0 or below matches no branch and leaves the icon
            // unchanged.
            if (level > 0 && level <= 10) {
                setImage(imageBattery, "battery_1", R.drawable.lock_battery_0);
            } else if (level > 10 && level <= 30) {
                setImage(imageBattery, "battery_2", R.drawable.lock_battery_20);
            } else if (level > 30 && level <= 50) {
                setImage(imageBattery, "battery_3", R.drawable.lock_battery_40);
            } else if (level > 50 && level <= 70) {
                setImage(imageBattery, "battery_4", R.drawable.lock_battery_60);
            } else if (level > 70 && level <= 90) {
                setImage(imageBattery, "battery_5", R.drawable.lock_battery_80);
            } else if (level > 90) {
                setImage(imageBattery, "battery_6", R.drawable.lock_battery_100);
            }
        }
    }

    public void setImage(ImageView view, String name, int defaultIcon) {
        // name is not used; the default icon is always shown
        view.setImageResource(defaultIcon);
    }

    protected void handleTimeUpdate() {
        // Needs mClockView from onInit, so onInit must run before any time update.
        mClockView.setCurrentTime(true);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The time test and the battery test are independent; any other action is ignored.
            if (Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_UPDATE));
            }
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A missing level extra is read as 0, which changes the text but matches no icon
                // branch.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Status and level travel in arg1 and arg2, which handleMessage reads back in that
                // order.
                Message msg = mHandler.obtainMessage(MSG_BATTERY_UPDATE, status, level);
                mHandler.sendMessage(msg);
            }
        }
    };

    public void onInit(Context context, View view) {
        mClockView = view.findViewById(R.id.digitalClockView);
        tvDate = view.findViewById(R.id.date_view);
        tvAm = view.findViewById(R.id.am_view);
        tvBattery = view.findViewById(R.id.text_battery_value);
        imageBattery = view.findViewById(R.id.image_battery_indicator);

        // If loading the typeface fails, the exception is swallowed; if it returns null, the
        // setters are skipped. Either way the text views keep their default font.
        try {
            Typeface light = Utilities.getTypeFace(context);

            if (light != null) {
                tvAm.setTypeface(light);
                tvDate.setTypeface(light);
                tvBattery.setTypeface(light);
            }
        } catch (Exception e) {

        }


        // Runs last because the first draws in register need the views found above.
        this.register(context);
    }

    public void register(Context context) {
        int level = -1;
        handleTimeUpdate();

        // With a null receiver, registerReceiver only returns the current sticky battery intent
        // and subscribes nothing. This lets the widgets be filled before any broadcast arrives.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
        //Check charging
        int status = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) : -1;

        // A level of -1 means there was no battery intent or no level extra, so no first draw
        // happens.
        if (level != -1) {
            handleBatteryUpdate(status, level);
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // ACTION_BATTERY_CHANGED is sticky, so mReceiver also gets the last battery broadcast as
        // soon as it is registered.
        context.registerReceiver(mReceiver, filter);
    }

    public void unRegister(Context context) {
        try {
            // unregisterReceiver throws if mReceiver is not registered; that exception is
            // swallowed, so this call can be repeated.
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
    }
}
