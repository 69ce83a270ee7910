/*
 * Sets DateUtil's ranges with set_floor_upper(age, sex) and checks the level strings that
 * check_mental_values returns at and around the bounds.
 */
package com.valrovan.damingecg.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The mental-stress grid: heart rate picks the row, pNN50 the column, both bounds count as normal. */
public class DateUtilTest {

    @Test
    public void ratesHeartRateAgainstPnn50ForTheUsersRanges() {
        // The ranges are static state, so each check below uses whatever the last set_floor_upper
        // call left.
        DateUtil.set_floor_upper(25, 1); // heart 51..96, pNN50 0.110..0.334
        assertEquals("紧张", DateUtil.check_mental_values(110, 0.05f));
        // Bounds are inclusive: 96 and 0.110 both still count as normal.
        assertEquals("平衡", DateUtil.check_mental_values(96, 0.110f));
        assertEquals("平衡", DateUtil.check_mental_values(51, 0.334f));
        assertEquals("轻度焦虑", DateUtil.check_mental_values(70, 0.5f));
        assertEquals("慵懒", DateUtil.check_mental_values(50, 0.5f));
        DateUtil.set_floor_upper(25, 0); // heart 57..100
        // Sex 0 at 25 raises the heart floor to 57, so 56 now falls below it.
        assertEquals("注意力分散", DateUtil.check_mental_values(56, 0.2f));
        DateUtil.set_floor_upper(15, 1); // under 18: the youngest bands, heart 51..96
        // At 15 the floor is 51 again, so 56 is inside and pNN50 0.2 is too.
        assertEquals("平衡", DateUtil.check_mental_values(56, 0.2f));
    }
}
