/*
 * Lets the user edit a multi-colour gradient for one wallpaper slot, chosen by the "Type" extra,
 * with a live preview saved to multi-process shared preferences under keys that end in that type.
 * The first two colours are fixed rows with their own keys. Up to four extra rows are inflated
 * into linMore, and each row carries its colour as the view tag. Every change goes through
 * invalidateGradient, which rebuilds the colour array from those keys and tags, redraws the
 * preview and writes colours, count, angle and style back. It then reloads colors_list from what
 * it just saved, so the list matches the saved extra colours.
 */
package com.dorritix.applocker;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.dorritix.applocker.dialog.ColorPickerDialog;
import com.dorritix.applocker.provider.MultiProcessPreferences;
import com.dorritix.applocker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GradientEditorActivity extends BaseActivity {

    /**
     * Suffix added to every preference key, so each Type value keeps its own gradient; it is 0
     * when the launching intent has no "Type" extra.
     */
    int type;
    private MultiProcessPreferences.MultiProcessSharedPreferences mSharedPreferences;
    private TextView imageStart;
    private TextView imageCenter;
    private ImageView gradientImage;
    private Button btnRotate;
    /**
     * Direction used by createGradient. onCreate overwrites it from the saved ordinal, the rotate
     * button advances it, and every invalidateGradient call saves it back.
     */
    private GradientDrawable.Orientation currentAngle = GradientDrawable.Orientation.TOP_BOTTOM;
    private LinearLayout linMore;
    private Button mButtonAddMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_create_gradient);
        initToolbar();
        tvTitle.setText(R.string.title_gradient);

        gradientImage = findViewById(R.id.gradient_image);
        linMore = findViewById(R.id.lin_add_more);
        imageStart = findViewById(R.id.gradient_item_start);
        imageCenter = findViewById(R.id.gradient_item2);
        mButtonAddMore = findViewById(R.id.iv_add_more);
        btnRotate = findViewById(R.id.iv_rotate);
        Intent intent = getIntent();
        type = intent.getIntExtra("Type", 0);
        mSharedPreferences = MultiProcessPreferences.getDefaultSharedPreferences(this);
        int startColor = mSharedPreferences.getInt("gradient_start_" + type, 0xff2196f3);
        int centerColor = mSharedPreferences.getInt("gradient_center_" + type, 0xff1976d2);
        // The count includes the two fixed colours, so 2 means no extra rows, and a saved 4
        // rebuilds two rows below.
        int totalCount = mSharedPreferences.getInt("gradient_total_count" + type, 2);

        imageStart.setBackgroundColor(startColor);
        // Integer.toHexString keeps the alpha byte, so the default 0xff2196f3 shows as #FF2196F3;
        // a colour whose alpha is below 0x10 gives fewer than eight digits.
        imageStart.setText("#" + Integer.toHexString(startColor).toUpperCase());
        imageCenter.setBackgroundColor(centerColor);
        imageCenter.setText("#" + Integer.toHexString(centerColor).toUpperCase());
        currentAngle = Utilities.getAngle(mSharedPreferences.getInt("gradient_angle" + type, GradientDrawable.Orientation.TOP_BOTTOM.ordinal()));

        // colors_list must be loaded before the rows are built, because getView takes each row's
        // starting colour from it by position. Example: saved [-65536,-16711936] with a total
        // count of 4 gives row 0 the first value and row 1 the second.
        colors();
        if (totalCount > 2) {
            linMore.removeAllViews();
            // Rows are added without onAdd: its save would cut colors_list to the rows made so
            // far, and the later rows would lose their saved colours.
            for (int i = 0; i < totalCount - 2; i++) {
                linMore.addView(getView());
            }
        }
        // Draws the restored gradient and rewrites the same preferences it was read from, also
        // setting wallpaper_style to 1.
        invalidateGradient();


        imageStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read again from preferences instead of reusing the outer startColor, so the
                // picker opens on the latest pick.
                int startColor = mSharedPreferences.getInt("gradient_start_" + type, 0xff2196f3);
                ColorPickerDialog colorPicker = new ColorPickerDialog(GradientEditorActivity.this, startColor, new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        mSharedPreferences.edit().putInt("gradient_start_" + type, color).apply();
                        imageStart.setBackgroundColor(color);
                        imageStart.setText("#" + Integer.toHexString(color).toUpperCase());
                        invalidateGradient();
                    }
                });
                colorPicker.show();
            }
        });

        mButtonAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdd();
                // Disables the button once four extra rows exist, which caps the gradient at six
                // colours; invalidateGradient repeats the same check.
                mButtonAddMore.setEnabled(linMore.getChildCount() < 4);
                invalidateGradient();
            }
        });

        imageCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ColorPickerDialog colorPicker = new ColorPickerDialog(GradientEditorActivity.this, mSharedPreferences.getInt("gradient_center_" + type, 0xff1976d2), new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        imageCenter.setBackgroundColor(color);
                        imageCenter.setText("#" + Integer.toHexString(color).toUpperCase());
                        mSharedPreferences.edit().putInt("gradient_center_" + type, color).apply();
                        invalidateGradient();
                    }
                });
                colorPicker.show();
            }
        });

        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = currentAngle.ordinal();
                int total = GradientDrawable.Orientation.values().length;
                // Cycles through every GradientDrawable.Orientation constant by ordinal and wraps
                // from the last one, TL_BR, back to TOP_BOTTOM; invalidateGradient saves the new
                // angle.
                currentAngle = GradientDrawable.Orientation.values()[(current + 1) % total];
                invalidateGradient();
            }
        });
    }

    /**
     * After any invalidateGradient, colors_list holds exactly one entry per row, so getView finds
     * no saved colour at the new position and uses the default. The row is saved at once so it
     * counts toward gradient_total_count.
     */
    private void onAdd() {
        final View view = getView();
        linMore.addView(view);
        invalidateGradient();
    }

    /**
     * Extra colours as last saved, indexed by row position. colors() refills it after each save,
     * and getView reads it for a new row's starting colour.
     */
    private final List<Integer> colors_list = new ArrayList<>();

    private View getView() {
        // Position the row takes when it is created, captured once; the colour listener below uses
        // it as its index into colors_list.
        final int count = linMore.getChildCount();
        View view = getLayoutInflater().inflate(R.layout.layout_add_gradient, linMore, false);
        view.setId(count + 100);
        view.findViewById(R.id.iv_delete_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = view.getTag();
                if (tag != null) {
                    // The tag is an Object, so this removes the first entry equal to that colour,
                    // not the entry at an index; invalidateGradient then rebuilds colors_list from
                    // the remaining rows in any case.
                    colors_list.remove(tag);
                }
                linMore.removeView(view);
                invalidateGradient();
            }
        });
        final int original;
        // Reuses the saved colour at this position when there is one, otherwise falls back to the
        // same blue used as the start default.
        if (colors_list.size() > count) {
            original = colors_list.get(count);
        } else {
            original = 0xff2196f3;
        }
        // invalidateGradient reads each row's colour from this tag, not from colors_list, so the
        // tag must always hold the current colour.
        view.setTag(original);
        final TextView tvColor = view.findViewById(R.id.gradient_item);
        tvColor.setBackgroundColor(original);
        tvColor.setText("#" + Integer.toHexString(original).toUpperCase());
        tvColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = view.getTag();
                int original = 0xff2196f3;
                if (tag != null) {
                    // Tags are Integers, so toString gives decimal digits; opaque colours are
                    // negative, which parseInt accepts.
                    original = Integer.parseInt(tag.toString());
                }
                ColorPickerDialog colorPicker = new ColorPickerDialog(GradientEditorActivity.this, original, new ColorPicker.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // Updates colors_list at the row's position, or appends when the list is
                        // shorter; the JSON that invalidateGradient saves then replaces the whole
                        // list.
                        if (colors_list.size() > count) {
                            colors_list.set(count, color);
                        } else {
                            colors_list.add(color);
                        }
                        tvColor.setBackgroundColor(color);
                        tvColor.setText("#" + Integer.toHexString(color).toUpperCase());
                        view.setTag(color);
                        invalidateGradient();
                    }
                });
                colorPicker.show();
            }
        });
        return view;
    }

    /**
     * Replaces colors_list with the integers in the saved JSON array. A missing key reads as "[]"
     * and leaves the list empty; a malformed value keeps only the entries parsed before the error.
     */
    private void colors() {
        colors_list.clear();
        String stringColors = mSharedPreferences.getString("gradient_colors_end_" + type, "[]");
        try {
            JSONArray jsonArray = new JSONArray(stringColors);
            for (int i = 0; i < jsonArray.length(); i++) {
                colors_list.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void invalidateGradient() {
        int startColor = mSharedPreferences.getInt("gradient_start_" + type, 0xff2196f3);
        int centerColor = mSharedPreferences.getInt("gradient_center_" + type, 0xff1976d2);
        int count = linMore.getChildCount();
        mButtonAddMore.setEnabled(count < 4);
        // The array length comes from the child count, not from colors_list: two rows give four
        // colours, with start at index 0 and center at index 1.
        int total = count + 2;
        int[] array = new int[total];
        array[0] = startColor;
        array[1] = centerColor;
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < count; i++) {
                View view = linMore.getChildAt(i);
                int original;
                // A row without a tag adds 0 to both the preview and the saved list.
                if (view.getTag() != null) {
                    original = Integer.parseInt(view.getTag().toString());
                } else {
                    original = 0;
                }
                array[i + 2] = original;
                jsonArray.put(i, original);
            }
            createGradient(array);
            // Colours, count, angle and style are written in one edit. total includes the two
            // fixed colours, which matches how onCreate reads it back.
            mSharedPreferences.edit().putString("gradient_colors_end_" + type, jsonArray.toString()).putInt("gradient_total_count" + type, total).putInt("wallpaper_style" + type, 1).putInt("gradient_angle" + type, currentAngle.ordinal()).apply();
            // Reloads colors_list from the JSON just written, so its size and order match the
            // current rows.
            colors();
        } catch (Exception ignore) {

        }
    }

    private void createGradient(int... colors) {
        // The rotate button stays disabled unless at least two colours arrive; invalidateGradient
        // always passes at least two.
        btnRotate.setEnabled(false);
        if (colors.length == 0) {
            return;
        }
        if (colors.length == 1) {
            gradientImage.setBackgroundColor(colors[0]);
            return;
        }
        btnRotate.setEnabled(true);
        GradientDrawable gradient = new GradientDrawable(
                currentAngle, colors);

        // setBackground exists from API 16 on; older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gradientImage.setBackground(gradient);
        } else {
            //noinspection deprecation
            gradientImage.setBackgroundDrawable(gradient);
        }
    }
}
