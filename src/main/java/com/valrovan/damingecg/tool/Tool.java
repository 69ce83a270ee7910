/*
 * Converts strings to numbers leniently, mapping null or empty input to 0.
 */
package com.valrovan.damingecg.tool;

import com.valrovan.damingecg.utils.Program;

public class Tool {
    public static int StringToInt(String string) {
        if (string == null || string.equals("")) {
            return 0;
        }
        try {
            return Integer.valueOf(string);
        } catch (NumberFormatException n) {
            // Malformed or out-of-range text, such as "12a" or "3000000000", also yields 0.
            return 0;
        }
    }

    public static float StringToFloat(String string) {
        if (Program.isEmpty(string)) {
            return 0;
        }
        // Unlike StringToInt, malformed text here propagates NumberFormatException.
        return Float.parseFloat(string);
    }
}
