/*
 * Pairs a Date with an event code whose named values are FALL_ASLEEP (0), ROLL_OVER (1) and WAKEUP
 * (2).
 */
package com.valrovan.damingecg.data;

import java.util.Date;

public class SleepEvent {

	public static final int	FALL_ASLEEP	= 0;
	public static final int	ROLL_OVER	= 1;
	public static final int	WAKEUP		= 2;

	public Date				when;				// time
	public int				event;

}
