/*
 * Numeric EditText for a fixed-length patch number. init limits the field to numberLength digits
 * and watches each change. Once the text reaches that length, finished compares it with lastNumber
 * and reports to the listener given to setComparePassword. lastNumber is the only state kept
 * between entries.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Entry for the number printed on a patch: digits only, as many as the layout's
 * android:maxLength (DEFAULT_LENGTH without one). Each time the last digit is typed the listener
 * gets the number, and hears whether it equals the number completed before it.
 */
public class DeviceNumberEditor extends EditText {

    /** Digits of a patch number when the layout sets no android:maxLength. */
    public static final int DEFAULT_LENGTH = 6;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * This value is also the length filter's cap, so afterTextChanged never sees more characters
     * and calls finished exactly at the limit.
     */
    private int numberLength = DEFAULT_LENGTH;
    private onPasswordListener listener;
    /** The number completed before, or null. */
    private String lastNumber;

    public interface onPasswordListener {
        /** All digits are typed. */
        void inputFinished(String sequence);

        /** A completed number differs from the one completed before it. */
        void onDifference(String oldText, String newText);

        /** A completed number equals the one completed before it. */
        void onEqual(String sameText);
    }

    public DeviceNumberEditor(Context context) {
        super(context);
        init(null);
    }

    public DeviceNumberEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DeviceNumberEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Read from the raw AttributeSet because setFilters below replaces every filter the
            // TextView set up, so the length limit must be rebuilt from this value.
            numberLength = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", DEFAULT_LENGTH);
        }
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(numberLength) });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit that leaves the text exactly full. Deleting a digit and
                // retyping it reports the same number again, and it then goes to onEqual.
                if (s.length() == numberLength) {
                    finished(s.toString());
                }
            }
        });
    }

    private void finished(String number) {
        // Without a listener the number is not stored either, so comparing starts afresh from the
        // first number completed after setComparePassword.
        if (listener == null) {
            return;
        }
        // The first completed number has nothing to compare with and only reaches inputFinished.
        // Entering 123456 then 123457 gives inputFinished, then onDifference("123456", "123457"),
        // then inputFinished.
        if (lastNumber != null) {
            if (lastNumber.equals(number)) {
                listener.onEqual(number);
            } else {
                listener.onDifference(lastNumber, number);
            }
        }
        lastNumber = number;
        listener.inputFinished(number);
    }

    public void setComparePassword(onPasswordListener listener) {
        this.listener = listener;
    }
}
