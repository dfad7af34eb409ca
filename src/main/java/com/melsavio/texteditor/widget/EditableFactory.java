/*
 * Provides one shared Editable.Factory whose newEditable returns a SpannableStringBuilder source
 * unchanged.
 */
package com.melsavio.texteditor.widget;

import android.text.Editable;
import android.text.SpannableStringBuilder;

// reuses an existing SpannableStringBuilder, otherwise creates one
public class EditableFactory extends Editable.Factory {
    private static Editable.Factory sInstance = new EditableFactory();

    public static Editable.Factory getInstance() {

        return sInstance;
    }


    @Override
    public Editable newEditable(CharSequence source) {
        if (source instanceof SpannableStringBuilder) {
            // The same instance comes back without a copy, so edits to the result change the
            // caller's builder.
            return (Editable) source;
        } else {
            return new SpannableStringBuilder(source);
        }
    }
}
