/*
 * Masks password text by returning a view of the source in which every character reads as '*',
 * while the length stays that of the real text.
 */
package com.obromex.ubi.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MaskedPasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedSequence(source);
    }

    private class MaskedSequence implements CharSequence {
        private final CharSequence text;

        private MaskedSequence(final CharSequence source) {
            text = source;
        }

        public int length() {
            return text.length();
        }

        public CharSequence subSequence(final int start, final int end) {
            return text.subSequence(start, end);
        }

        /**
         * The index is ignored, so every position shows the same mask character.
         */
        public char charAt(final int index) {
            return '*';
        }
    }
}
