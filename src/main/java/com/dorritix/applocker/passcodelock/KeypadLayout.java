/*
 * Lays out visible children row by row in a 3-column, 4-row grid, squares each child inside its
 * cell, and turns taps on ten digit buttons into a passcode string. onFinishInflate wires the
 * digit buttons and labels them through onRandom, which fills a map from button id to digit. The
 * click handler reads that same map, so the digit entered is always the label shown, even when
 * labels are shuffled. The input string is held here and sent whole to the registered listener
 * after each change, and that listener also decides through isButtonEnable whether taps count.
 * resetLayout sizes the whole pad from the screen and only acts once the view has layout params.
 */
package com.dorritix.applocker.passcodelock;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.ViewCompat;

import com.dorritix.applocker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeypadLayout extends ViewGroup {
    private final int mRowCount;
    private final int mColumnCount;
    private IOnPadButtonClickListener listener;
    /**
     * Maps each digit button's view id to the digit it currently shows and enters; onRandom fills
     * it, and the click handler uses it both to read the digit and to tell digit buttons from
     * other views.
     */
    private SparseArrayCompat<Integer> randoms = new SparseArrayCompat<Integer>(10);
    /**
     * Digits entered so far, kept to at most 12 characters by the click handler.
     */
    private String mInputPassword = "";

    /**
     * Receives the full input after each change, and is asked before each digit tap whether input
     * is accepted.
     */
    public interface IOnPadButtonClickListener {
        void onPadInput(String string);

        boolean isButtonEnable();
    }

    public KeypadLayout(Context context) {
        this(context, null);
    }

    public KeypadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeypadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRowCount = 4;
        mColumnCount = 3;
        // While no layout params are set yet, resetLayout returns early, so this call has no
        // effect then; the controller's init*Ui methods call resetLayout again later.
        resetLayout(120);

    }

    public KeypadLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mRowCount = 4;
        mColumnCount = 3;
        resetLayout(120);
    }

    /**
     * Makes the pad a square whose side is the screen width minus padding dp, or in landscape half
     * the screen width capped at the screen height, minus padding dp; every visible child gets 8
     * dp side margins. Example: portrait, 1080 px wide, density 3, padding 120 gives 1080 - 360 =
     * 720 px square and 24 px margins.
     */
    public void resetLayout(float padding) {
        android.view.ViewGroup.LayoutParams viewLp = getLayoutParams();
        if (viewLp == null) {
            return;
        }

        int div = 8;
        float scale = getResources().getDisplayMetrics().density;
        int margin = (int) (div * scale);

        int dWidth = getResources().getDisplayMetrics().widthPixels;
        int dHeight = getResources().getDisplayMetrics().heightPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = (int) (dWidth * 0.5f);
            width = Math.min(width, dHeight);
            int size = (int) (width - padding * scale);
            viewLp.width = size;
            viewLp.height = size;
        } else {
            int size = (int) (dWidth - padding * scale);
            viewLp.width = size;
            viewLp.height = size;
        }
        setLayoutParams(viewLp);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                // The cast holds because the generateLayoutParams overrides below give every child
                // MarginLayoutParams.
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                lp.leftMargin = margin;
                lp.rightMargin = margin;

                child.setLayoutParams(lp);
            }
        }

        postInvalidate();
    }

    /**
     * Same width rule as the one-argument form, but the height is three quarters of the width and
     * the side margins are mar dp. Example: a 720 px width gives a 720 x 540 pad, so each of the 3
     * x 4 cells is 240 x 135 before margins.
     */
    public void resetLayout(float padding, float mar) {
        android.view.ViewGroup.LayoutParams viewLp = getLayoutParams();
        if (viewLp == null) {
            return;
        }

        float scale = getResources().getDisplayMetrics().density;

        int dWidth = getResources().getDisplayMetrics().widthPixels;
        int dHeight = getResources().getDisplayMetrics().heightPixels;
        int size = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = (int) (dWidth * 0.5f);
            width = Math.min(width, dHeight);
            size = (int) (width - padding * scale);
        } else {
            size = (int) (dWidth - padding * scale);
        }
        int margin = (int) (mar * scale);
        viewLp.width = size;
        viewLp.height = (int) (0.75f * size);
        setLayoutParams(viewLp);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                lp.leftMargin = margin;
                lp.rightMargin = margin;

                child.setLayoutParams(lp);
            }
        }

        postInvalidate();
    }

    public void setColor(int color) {
        for (int i = 0; i < padIds.length; i++) {
            Button btn = findViewById(padIds[i]);
            btn.setTextColor(color);
        }

        Button btnClear = findViewById(R.id.passcode_btn_clear);
        btnClear.setTextColor(color);
    }

    /**
     * Splits the inner area into 3 columns and 4 rows, places visible children in row-major order,
     * mirrors the column in right-to-left layouts, and shrinks each child to a square centred
     * along its longer side.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final boolean isRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;

        int w = Math.round(r - l - paddingLeft - paddingRight) / 3;
        int h = Math.round(b - t - paddingTop - paddingBottom) / 4;

        // x is the column and y the row of the next visible child; GONE children take no cell.
        int x = 0;
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                final int childTop = paddingTop + y * h + lp.topMargin;
                final int childBottom = childTop + h - lp.topMargin - lp.bottomMargin;

                // In RTL the first child of a row goes to column 2, the rightmost one.
                final int childStart = paddingLeft + (isRtl ? 2 - x : x) * w + lp.leftMargin;
                final int childEnd = childStart + w - lp.leftMargin - lp.rightMargin;

                int childWidth = childEnd - childStart;
                int childHeight = childBottom - childTop;

                // 가로 길이가 세로 길이보다 길다면
                if (childWidth > childHeight) {
                    int diffTotal = childWidth - childHeight;

                    // 가로 길이와 세로 길이의 차이를 가로 여백과 우측 여백에 나누어 적용
                    int diff = (diffTotal) / 2;
                    // Example: a 240 x 135 cell gives diffTotal 105 and diff 52, so the child is
                    // measured 135 x 135 and centred horizontally.
                    calculateChildFrames(child, childStart + diff, childEnd - diff, childTop, childBottom,
                            childHeight, childHeight);

                } else if (childWidth < childHeight) {
                    // 세로 길이가 가로 길이보다 길다면
                    int diffTotal = childHeight - childWidth;

                    int diff = (diffTotal) / 2;
                    calculateChildFrames(child, childStart, childEnd, childTop + diff, childBottom - diff,
                            childWidth, childWidth);

                } else {
                    calculateChildFrames(child, childStart, childEnd, childTop, childBottom,
                            childWidth, childHeight);
                }

                // When x reaches 3 the row advances and x returns to 0; after row 3 the row wraps
                // to 0, so a thirteenth visible child would land on the first cell.
                x += 1;
                y = (y + x / mColumnCount) % mRowCount;
                x %= mColumnCount;
            }
        }
    }


    // Measures the child at the given size if it changed, then places it in the given frame.
    private void calculateChildFrames(View child, int left, int right, int top, int bottom, int width, int height) {
        // EXACTLY specs force the child to the square size chosen in onLayout.
        if (width != child.getMeasuredWidth() || height != child.getMeasuredHeight()) {
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }
        child.layout(left, top, right, bottom);
    }


    /**
     * These four overrides make every child carry MarginLayoutParams; params of any other type
     * fail checkLayoutParams and are converted by the copy constructor.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(final LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(final LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
        onRandom(false);

    }

    /**
     * Gives each digit button the click listener, 30 sp text and a shadow, and the clear button 24
     * sp text; in the layout editor the digit buttons are left untouched.
     */
    private void init() {
        if (!isInEditMode()) {
            for (int i = 0; i < padIds.length; i++) {
                Button btn = findViewById(padIds[i]);
                btn.setOnClickListener(mPadButtonClickListener);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
                if (!isInEditMode())
                    btn.setShadowLayer(1.0f, -1.0f, 1.0f, 0x80000000);

            }
        }

        Button btnClear = findViewById(R.id.passcode_btn_clear);
        btnClear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        if (!isInEditMode())
            btnClear.setShadowLayer(1.0f, -1.0f, 1.0f, 0x80000000);
    }

    /**
     * Index i holds the button that shows i when labels are not shuffled.
     */
    private static int[] padIds = {
            R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2,
            R.id.passcode_btn3, R.id.passcode_btn4, R.id.passcode_btn5,
            R.id.passcode_btn6, R.id.passcode_btn7, R.id.passcode_btn8,
            R.id.passcode_btn9
    };

    /**
     * Rebuilds the id-to-digit map and relabels the ten buttons. Unshuffled, button i maps to i;
     * shuffled, button i gets the i-th entry of a random permutation of 0 to 9, so each digit
     * still appears exactly once.
     */
    void onRandom(boolean isRandom) {
        randoms.clear();
        List<Integer> integers = new ArrayList<>();

        for (int i = 0; i < padIds.length; i++) {
            integers.add(i);
        }

        if (isRandom) {
            Collections.shuffle(integers);

            int count = 0;
            for (int number : integers) {
                randoms.put(padIds[count], number);
                count++;
            }
        } else {
            int count = 0;
            for (int number : integers) {
                randoms.put(padIds[count], number);
                count++;
            }
        }
        for (int i = 0; i < padIds.length; i++) {
            Button btn = findViewById(padIds[i]);
            btn.setText(randoms.get(padIds[i]) + "");
        }
    }

    public void setPadButtonListener(IOnPadButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the last digit and reports the shorter string; does nothing when the input is empty
     * or no listener is set.
     */
    public void onClearClicked() {
        if (listener == null)
            return;
        int inputLen = mInputPassword.length();
        if (inputLen > 0) {
            mInputPassword = mInputPassword.substring(0, inputLen - 1);
            listener.onPadInput(mInputPassword);
        }

    }

    /**
     * Empties the input and reports the empty string, but only if something had been entered.
     */
    public void onCleared() {
        if (listener == null)
            return;
        int inputLen = mInputPassword.length();
        if (inputLen > 0) {
            mInputPassword = "";
            listener.onPadInput(mInputPassword);
        }
    }

    /**
     * Ignores taps until a listener is set and allows input, ignores views missing from the digit
     * map, and stops accepting after 12 digits; otherwise appends the tapped button's mapped digit
     * and reports the whole string.
     */
    private View.OnClickListener mPadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null)
                return;
            if (!listener.isButtonEnable())
                return;
            if (v instanceof Button && randoms.get(v.getId()) != null) {

                int inputLen = mInputPassword.length();

                if (inputLen >= 12)
                    return;
                String string = randoms.get(v.getId()) + "";
                mInputPassword = mInputPassword + string;
                listener.onPadInput(mInputPassword);
            }
        }
    };

    public String getInputPassword() {
        return mInputPassword;
    }


    /**
     * Clears the input without notifying the listener, so callers must refresh any display
     * themselves.
     */
    public void reset() {
        mInputPassword = "";
    }

    /**
     * Reaches only the ten digit buttons; the clear button keeps its own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < padIds.length; i++) {
            Button btn = findViewById(padIds[i]);
            btn.setEnabled(enabled);
        }
    }

    /**
     * False because the pad does not scroll, so pressed states show at once instead of being
     * delayed.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
