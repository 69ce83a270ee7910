/*
 * Stores four on/off flags in a private preferences file, one key each, so they outlive the screen
 * that set them.
 */
package com.valrovan.damingecg.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Running flags of the breathing-exercise animations, kept in SharedPreferences. Every flag is
 * false until set.
 */
public class SPManager {

    /**
     * All four keys live in this one file; renaming the file or a key makes the stored flags read
     * as false again.
     */
    private static final String SP_NAME = "anim_state";
    private static final String CLOUD_ANIM_STATE = "cloud_anim_state";
    private static final String ENERGY_ANIM_STATE = "energy_anim_state";
    private static final String NOSTRIL_ANIM_STATE = "nostril_anim_state";
    private static final String PILLOW_ANIM_STATE = "pillow_anim_state";

    private SharedPreferences sp;

    public SPManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public boolean get_cloud_anim_state() {
        return sp.getBoolean(CLOUD_ANIM_STATE, false);
    }

    public void set_cloud_anim_state(boolean state) {
        // apply updates the in-memory value at once, so a following get sees it, and writes to
        // disk in the background.
        sp.edit().putBoolean(CLOUD_ANIM_STATE, state).apply();
    }

    public boolean get_energy_anim_state() {
        return sp.getBoolean(ENERGY_ANIM_STATE, false);
    }

    public void set_energy_anim_state(boolean state) {
        sp.edit().putBoolean(ENERGY_ANIM_STATE, state).apply();
    }

    public boolean get_nostril_anim_state() {
        return sp.getBoolean(NOSTRIL_ANIM_STATE, false);
    }

    public void set_nostril_anim_state(boolean state) {
        sp.edit().putBoolean(NOSTRIL_ANIM_STATE, state).apply();
    }

    public boolean get_pillow_anim_state() {
        return sp.getBoolean(PILLOW_ANIM_STATE, false);
    }

    public void set_pillow_anim_state(boolean state) {
        sp.edit().putBoolean(PILLOW_ANIM_STATE, state).apply();
    }
}
