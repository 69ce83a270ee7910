/*
 * Checked exception that carries only a message for reporting data errors.
 */
package com.valrovan.damingecg.ble;

public class DataErrorException extends Exception {
	public DataErrorException(String message) {
		super(message);
	}
}
