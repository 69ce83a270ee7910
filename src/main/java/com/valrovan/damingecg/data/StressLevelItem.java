package com.valrovan.damingecg.data;

/**
 * One level of the stress scale. PressureTestFragment only declares an array of these, so it
 * has no members yet.
 */
public class StressLevelItem {
}
