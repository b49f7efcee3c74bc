/*
 * Reformats a card number field's text on each edit into groups of four digits separated by single
 * spaces, dropping any other character.
 */
package lct.vdispatch.appBase.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the typed card digits as "#### #### #### ####".
 */
public class FourDigitCardFormatWatcher implements TextWatcher {
    /**
     * Set while this watcher replaces the text, so the afterTextChanged call that s.replace
     * triggers returns at once.
     */
    private boolean mFormatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) {
            return;
        }
        mFormatting = true;
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        // Example: "123456" becomes "1234 56"; text already in that form skips the replace.
        if (!sb.toString().equals(s.toString())) {
            s.replace(0, s.length(), sb);
        }
        mFormatting = false;
    }
}
