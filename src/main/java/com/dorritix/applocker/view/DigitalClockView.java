package com.dorritix.applocker.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorritix.applocker.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a 12-hour clock as four animated digit switchers, plus AM/PM and date text, built from the
 * digital_clock_lockscreen layout. setCurrentTime reads the system clock and passes hours and
 * minutes to setTime, which splits each into tens and units digits. The four int fields remember
 * the digits currently shown. setTime changes only the switchers whose digit differs, so only
 * those animate.
 */
public class DigitalClockView extends RelativeLayout {

    private int min1;
    private int min2;

    private DigitalSwitcher mHour1;
    private DigitalSwitcher mHour2;
    private DigitalSwitcher mMin1;
    private DigitalSwitcher mMin2;
    private TextView tvAm;
    private TextView tvDate;
    private int hour2;
    private int hour1;
    /**
     * Short date with abbreviated weekday and month names; the lock format below spells both out
     * in full.
     */
    private final DateFormat mDateTimeStampFormat = new SimpleDateFormat("EEE, MMM dd",
            Locale.getDefault());
    private final DateFormat mDateTimeStampFormatLock = new SimpleDateFormat("EEEE,MMMM dd",
            Locale.getDefault());

    public DigitalClockView(Context context) {
        this(context, null);
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.digital_clock_lockscreen, this);
        mHour1 = findViewById(R.id.digital_hour1);
        mHour2 = findViewById(R.id.digital_hour2);
        mMin1 = findViewById(R.id.digital_min1);
        mMin2 = findViewById(R.id.digital_min2);
        DigitalSwitcher dot = findViewById(R.id.digital_dot);
        dot.setText(":");
        // On every device model except one matched by Build.MODEL, the four digit switchers share
        // one pair of in and out animations. On that model the digits change without animation.
        if (!Build.MODEL.equalsIgnoreCase("Lenovo S720")) {
            Animation inOne = AnimationUtils.loadAnimation(getContext(),
                    R.anim.ca);
            Animation outOne = AnimationUtils.loadAnimation(getContext(),
                    R.anim.cb);
            mHour1.setInAnimation(inOne);
            mHour2.setInAnimation(inOne);
            mMin1.setInAnimation(inOne);
            mMin2.setInAnimation(inOne);
            mHour1.setOutAnimation(outOne);
            mHour2.setOutAnimation(outOne);
            mMin1.setOutAnimation(outOne);
            mMin2.setOutAnimation(outOne);
        }
        // Every digit starts at 0, so the first setTime call compares against a known state.
        hour1 = 0;
        hour2 = 0;
        min1 = 0;
        min2 = 0;
        mHour1.setText(String.valueOf(hour1));
        mHour2.setText(String.valueOf(hour2));
        mMin1.setText(String.valueOf(min1));
        mMin2.setText(String.valueOf(min2));
        tvAm = findViewById(R.id.am_view);
        tvDate = findViewById(R.id.date_view);

    }

    public void setCurrentTime(boolean isLockFormat) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.HOUR runs from 0 to 11, so midnight and noon read 0 and are shown as 12.
        int hours = calendar.get(Calendar.HOUR);
        if (hours == 0) {
            hours = 12;
        }
        int minutes = calendar.get(Calendar.MINUTE);
        setTime(hours, minutes);
        // AM_PM is read from a new Calendar instance, not from the one read above.
        tvAm.setText((Calendar.getInstance().get(Calendar.AM_PM))==Calendar.AM ? "AM" : "PM");
        String dateTime = isLockFormat ?mDateTimeStampFormatLock.format(new Date().getTime()):mDateTimeStampFormat.format(new Date().getTime());
        tvDate.setText(dateTime);
    }

    public void setTime(int hours, int minutes) {

        // Compares against the shown value rebuilt from its digits. Going from 9:59 to 10:00, the
        // hour digits 0 and 9 become 1 and 0, so both update, and the minute digits 5 and 9 both
        // become 0.
        if (hours != hour1 * 10 + hour2) {
            int tmp1 = hours / 10;
            int tmp2 = hours % 10;
            if (tmp1 != hour1) {
                hour1 = tmp1;
                mHour1.setText(String.valueOf(tmp1));
            }
            if (tmp2 != hour2) {
                hour2 = tmp2;
                mHour2.setText(String.valueOf(tmp2));
            }
        }
        if (minutes != min1 * 10 + min2) {
            int tmp1 = minutes / 10;
            int tmp2 = minutes % 10;
            if (tmp1 != min1) {
                min1 = tmp1;
                mMin1.setText(String.valueOf(tmp1));
            }
            if (tmp2 != min2) {
                min2 = tmp2;
                // getNextView returns the switcher's standby view; the text is set only when that
                // view exists.
                if (mMin2.getNextView() != null) {
                    mMin2.setText(String.valueOf(tmp2));
                }
            }
        }
    }

}
