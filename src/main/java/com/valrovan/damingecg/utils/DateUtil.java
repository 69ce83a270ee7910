/*
 * Turns a heart rate and a pNN50 value into one of nine stress words. set_floor_upper stores the
 * normal ranges for an age and sex in static fields, and check_mental_values compares against
 * whatever was stored last. Because the ranges are static, setting them for one user changes the
 * rating for every caller in the process, so both calls must run in order for the same person.
 */
package com.valrovan.damingecg.utils;

/**
 * Mental-stress rating from heart rate and pNN50, on the same 3 x 3 grid that MainFragment plots
 * and MentalView draws: heart rate picks the row (high, normal, low), pNN50 the column (low,
 * normal, high).
 */
public class DateUtil {

    /** pNN50 as a fraction, e.g. 0.2 for 20 %. */
    private static float pnn50_floor = 0;
    /**
     * All four bounds are 0 until set_floor_upper runs, so a rating taken before that puts every
     * positive heart rate in the first row and every positive pNN50 in the last column.
     */
    private static float pnn50_upper = 0;
    private static float heart_floor = 0;
    private static float heart_upper = 0;

    /**
     * Rows: heart rate above, inside, below its normal range. Columns: pNN50 below, inside,
     * above its normal range.
     */
    private static final String[][] MENTAL = {
            {"紧张", "焦虑", "烦躁"},
            {"轻度紧张", "平衡", "轻度焦虑"},
            {"郁闷", "注意力分散", "慵懒"}
    };

    /**
     * Sets the normal ranges for a user; the tables are those of MainFragment. pNN50 bounds depend
     * only on age, heart-rate bounds also on sex == 1 versus any other value. Under 18 takes the
     * youngest heart band, as it takes the youngest pNN50 band.
     */
    public static void set_floor_upper(int age, int sex) {
        // The pNN50 age bands are half-open, [20, 30) and so on, and any age of 60 or more takes
        // the last branch.
        if (age < 20) {
            pnn50_floor = 0.152f;
            pnn50_upper = 0.452f;
        } else if (age >= 20 && age < 30) {
            pnn50_floor = 0.110f;
            pnn50_upper = 0.334f;
        } else if (age >= 30 && age < 40) {
            pnn50_floor = 0.080f;
            pnn50_upper = 0.304f;
        } else if (age >= 40 && age < 50) {
            pnn50_floor = 0.017f;
            pnn50_upper = 0.223f;
        } else if (age >= 50 && age < 60) {
            pnn50_floor = 0.0227f;
            pnn50_upper = 0.1793f;
        } else {
            pnn50_floor = -0.034f;
            pnn50_upper = 0.234f;
        }
        // Any sex value other than 1, including 0, selects the second table.
        if (sex == 1) {
            if (age <= 29) {
                heart_floor = 51;
                heart_upper = 96;
            } else if (age >= 30 && age <= 39) {
                heart_floor = 52;
                heart_upper = 94;
            } else if (age >= 40 && age <= 49) {
                heart_floor = 51;
                heart_upper = 93;
            } else if (age >= 50 && age <= 59) {
                heart_floor = 53;
                heart_upper = 92;
            } else if (age >= 60) {
                heart_floor = 51;
                heart_upper = 97;
            }
        } else {
            if (age <= 29) {
                heart_floor = 57;
                heart_upper = 100;
            } else if (age >= 30 && age <= 39) {
                heart_floor = 56;
                heart_upper = 94;
            } else if (age >= 40 && age <= 49) {
                heart_floor = 55;
                heart_upper = 91;
            } else if (age >= 50 && age <= 59) {
                heart_floor = 51;
                heart_upper = 95;
            } else if (age >= 60) {
                heart_floor = 51;
                heart_upper = 99;
            }
        }
    }

    /**
     * Rates the pair against the ranges of the last set_floor_upper. Both bounds of a range count
     * as normal. For example, at age 25 and sex 1, heart rate 110 with pNN50 0.05 gives "紧张" and
     * 70 with 0.2 gives "平衡".
     */
    public static String check_mental_values(int heart_rate, float pnn50) {
        int row;
        // The upper bound counts as normal because only a rate strictly above it picks row 0; with
        // the sex 1 band for ages up to 29, a rate of exactly 96 stays in row 1.
        if (heart_rate > heart_upper) {
            row = 0;
        } else if (heart_rate >= heart_floor) {
            row = 1;
        } else {
            row = 2;
        }
        int column;
        // For example, age 45 with sex 2 sets pNN50 to 0.017 through 0.223 and heart rate to 55
        // through 91, so a heart rate of 50 with pNN50 0.3 lands in row 2, column 2.
        if (pnn50 < pnn50_floor) {
            column = 0;
        } else if (pnn50 <= pnn50_upper) {
            column = 1;
        } else {
            column = 2;
        }
        return MENTAL[row][column];
    }
}
