/*
 * Holds a stress score with float LF and HF values; the empty constructor leaves all three at
 * zero.
 */
package com.valrovan.damingecg.data;

public class ECGResult  {

    public int stress;
    public float   LF;
    public float   HF;

    public ECGResult() {}

    public ECGResult(int stress, float lf, float hf) {
        this.stress = stress;
        LF = lf;
        HF = hf;
    }
}
