/*
 * Holds one profile of driving settings (units, colour, brightness, narrator, maximum speed,
 * deceleration for dry, wet, snow and ice, activation and reaction times, ten limit slots, trip
 * and weight) and stores it in SharedPreferences as a PreferenceList.StoredItem. writeTo puts each
 * field under a fixed key, and readFrom reads the same keys back. Except for name, readFrom's
 * fallbacks equal the field initializers, so a store with missing keys reads as a fresh profile.
 * The key strings in the two methods must stay in step, or a renamed key loses its value on the
 * next read.
 */
package com.zaltefen.safe_speed_free;

import android.content.SharedPreferences;

public class SpeedProfile implements PreferenceList.StoredItem {

    /**
     * -1 means no index yet; getIndex returns it unchanged, and readFrom falls back to -1 when no
     * "id" key is stored.
     */
    public int id = -1;
    public String name;
    public int units = 0;
    public int mainColor = 0;
    public int brightness = 0;
    public int narrator = 1;
    public float narratorStep = 10.f;
    public float maxSpeed = 140.f;
    public float deceleration = 8.5f;
    public float decelerationWet = 7.0f;
    public float decelerationSnow = 5.0f;
    public float decelerationIce = 3.0f;
    public float breakActivationTime = 1.0f;
    public float driverReactionTime = 1.0f;
    public int trip = 0;
    public float weight = 1000.0f;

    /**
     * Ten slots where -1 marks an unset slot; the size is fixed at 10 by the constructor loop and
     * the ten keys in each method.
     */
    public int[] limits = new int[10];

    /**
     * Fills every slot with -1, replacing Java's zero fill, so a new profile matches what readFrom
     * yields for missing limit keys.
     */
    SpeedProfile() {
        for(int i = 0; i < 10; i++) {
            limits[i] = -1;
        }
    }

    @Override
    public int getIndex() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeTo(final SharedPreferences.Editor editor) {
        editor.putInt("id", id);
        editor.putString("name", name);
        editor.putInt("units", units);
        editor.putInt("main_color", mainColor);
        editor.putInt("brightness", brightness);
        editor.putInt("narrator", narrator);
        editor.putFloat("narrator_step", narratorStep);
        editor.putFloat("max_speed", maxSpeed);
        editor.putFloat("deceleration", deceleration);
        editor.putFloat("deceleration_wet", decelerationWet);
        editor.putFloat("deceleration_snow", decelerationSnow);
        editor.putFloat("deceleration_ice", decelerationIce);
        editor.putFloat("break_activation_time", breakActivationTime);
        editor.putFloat("driver_reaction_time", driverReactionTime);
        // One key per slot, "limit0" to "limit9", so resizing limits needs matching lines here and
        // in readFrom.
        editor.putInt("limit0", limits[0]);
        editor.putInt("limit1", limits[1]);
        editor.putInt("limit2", limits[2]);
        editor.putInt("limit3", limits[3]);
        editor.putInt("limit4", limits[4]);
        editor.putInt("limit5", limits[5]);
        editor.putInt("limit6", limits[6]);
        editor.putInt("limit7", limits[7]);
        editor.putInt("limit8", limits[8]);
        editor.putInt("limit9", limits[9]);
        editor.putInt("trip", trip);
        editor.putFloat("weight", weight);
    }

    @Override
    public void readFrom(final SharedPreferences sharedPreferences) {
        id = sharedPreferences.getInt("id", -1);
        // A missing name yields a fixed placeholder string rather than null.
        name = sharedPreferences.getString("name", "--**Deleted**--!!");
        units = sharedPreferences.getInt("units", 0);
        mainColor = sharedPreferences.getInt("main_color", 0);
        brightness = sharedPreferences.getInt("brightness", 0);
        narrator = sharedPreferences.getInt("narrator", 1);
        narratorStep = sharedPreferences.getFloat("narrator_step", 10.f);
        maxSpeed = sharedPreferences.getFloat("max_speed", 140.f);
        deceleration = sharedPreferences.getFloat("deceleration", 8.5f);
        decelerationWet = sharedPreferences.getFloat("deceleration_wet", 7.0f);
        decelerationSnow = sharedPreferences.getFloat("deceleration_snow", 5.0f);
        decelerationIce = sharedPreferences.getFloat("deceleration_ice", 3.0f);
        // The stored key is spelled "break_activation_time"; renaming it would make saved values
        // fall back to 1.0.
        breakActivationTime = sharedPreferences.getFloat("break_activation_time", 1.0f);
        driverReactionTime = sharedPreferences.getFloat("driver_reaction_time", 1.0f);
        limits[0] = sharedPreferences.getInt("limit0", -1);
        limits[1] = sharedPreferences.getInt("limit1", -1);
        limits[2] = sharedPreferences.getInt("limit2", -1);
        limits[3] = sharedPreferences.getInt("limit3", -1);
        limits[4] = sharedPreferences.getInt("limit4", -1);
        limits[5] = sharedPreferences.getInt("limit5", -1);
        limits[6] = sharedPreferences.getInt("limit6", -1);
        limits[7] = sharedPreferences.getInt("limit7", -1);
        limits[8] = sharedPreferences.getInt("limit8", -1);
        limits[9] = sharedPreferences.getInt("limit9", -1);
        trip = sharedPreferences.getInt("trip", 0);
        weight = sharedPreferences.getFloat("weight", 1000.0f);
    }

}
