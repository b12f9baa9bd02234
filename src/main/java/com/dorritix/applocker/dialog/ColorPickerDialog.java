package com.dorritix.applocker.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorritix.applocker.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * A HoloColorPicker wheel with a saturation/value bar in a dialog. It opens on the given colour,
 * which stays shown as the old half of the centre; OK hands the picked colour to the listener,
 * Cancel closes without calling it.
 */
public class ColorPickerDialog extends AlertDialog {

    public ColorPickerDialog(Context context, int color, final ColorPicker.OnColorChangedListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        final ColorPicker picker = view.findViewById(R.id.color_picker);
        picker.addSVBar((SVBar) view.findViewById(R.id.sv_bar));
        picker.setColor(color);
        picker.setOldCenterColor(color);
        setView(view);
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onColorChanged(picker.getColor());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_deactive_cancel), (DialogInterface.OnClickListener) null);
    }
}
