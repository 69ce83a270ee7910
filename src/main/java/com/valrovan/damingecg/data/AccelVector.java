/*
 * Holds one accelerometer sample: X, Y and Z values, a startXSeq number and a long timestamp.
 */
package com.valrovan.damingecg.data;

public class AccelVector {

	public int	startXSeq;
	public int	acceX;
	public int	acceY;
	public int	acceZ;
	public long	timestamp;
}
