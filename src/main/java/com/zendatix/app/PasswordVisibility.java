/*
 * Masks the given password fields and adds one checkbox below them in the layout. The checkbox
 * switches every field between masked and plain text at the same time, keeping each field's cursor
 * or selection in place.
 */
package com.zendatix.app;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Adds one show option for a group of entered password fields. */
final class PasswordVisibility {
    static void add(LinearLayout layout, EditText... fields) {
        for (EditText field : fields) {
            field.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // With saving off, the typed text is not restored from saved instance state.
            field.setSaveEnabled(false);
        }
        CheckBox show = new CheckBox(layout.getContext());
        show.setText(R.string.show_password);
        show.setSaveEnabled(false);
        show.setOnCheckedChangeListener((button, visible) -> {
            for (EditText field : fields) {
                // Changing the transformation method can move the cursor, so the selection is read
                // first. It is restored afterwards, clamped to the field length.
                int start = field.getSelectionStart();
                int end = field.getSelectionEnd();
                field.setTransformationMethod(visible
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                if (start >= 0 && end >= 0) {
                    field.setSelection(Math.min(start, field.length()),
                            Math.min(end, field.length()));
                }
            }
        });
        layout.addView(show);
    }
}
