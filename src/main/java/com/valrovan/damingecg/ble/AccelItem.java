/*
 * Pairs a sequence number with an integer value; both fields are public and mutable.
 */
package com.valrovan.damingecg.ble;

public class AccelItem {
    public int seqNo;
    public int val;

    public AccelItem(int seqNo, int val) {
        this.seqNo = seqNo;
        this.val = val;
    }
}
