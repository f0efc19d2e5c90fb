/*
 * Holds the settings of one alert profile in public fields and saves or restores them through
 * SharedPreferences, with writeTo and readFrom using the same keys. The constructor and readFrom
 * share defaults such as a 60.0 limit value and warn color 3, so a profile read from empty
 * preferences matches a new one except for warnSoundId, which starts at 0 here but reads back as
 * -1.
 */
package com.zaltefen.safe_speed_free;

import android.content.SharedPreferences;

public class AlertProfile implements PreferenceList.StoredItem {
    public String name;
    public int limitParam;
    public float limitValue;
    public int rule;
    public int weather;
    public int place;
    public int indicationType;


    public int warnColor;
    public int warnSoundId;

    public int volume;

    /**
     * Starts at -1 and is the value getIndex reports to PreferenceList.
     */
    public int id;
    public boolean selected;

    public AlertProfile() {
        this.id = -1;
        this.limitParam = 0;
        this.limitValue = 60.0f;
        this.rule = 0;
        this.weather = 0;
        this.place = 0;
        this.indicationType = 0;
        this.warnColor = 3;
        this.volume = 1;
        this.selected = false;
    }

    /**
     * Indexes 0 to 3 give 1, 0.75, 0.5 and 0.25. Any other index, negative included, gives full
     * volume.
     */
    public static float getVolumeForIndex(int i) {
        switch (i) {
            case 0:
                return 1.0f;
            case 1:
                return 0.75f;
            case 2:
                return 0.5f;
            case 3:
                return 0.25f;
            default:
                return 1.0f;
        }
    }

    @Override
    public int getIndex() {
        return this.id;
    }

    @Override
    public void setName(String n) {
        this.name = n;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        // Only fills the editor; the caller has to apply or commit it. A null name removes the
        // name key, so it later reads back as the placeholder string.
        editor.putInt("id", id);
        editor.putString("name", name);
        editor.putInt("limit_param", limitParam);
        editor.putFloat("limit_value", limitValue);
        editor.putInt("rule", rule);
        editor.putInt("weather", weather);
        editor.putInt("place", place);
        editor.putInt("indication_type", indicationType);
        editor.putInt("warn_color", warnColor);
        editor.putInt("warn_sound_id", warnSoundId);
        editor.putInt("volume", volume);
    }

    @Override
    public void readFrom(SharedPreferences p) {
        // Each missing key falls back to its default, so reading preferences with no stored
        // profile yields id -1.
        this.id = p.getInt("id", -1);
        this.name = p.getString("name", "--**Deleted**--!!");
        this.limitParam = p.getInt("limit_param", 0);
        this.limitValue = p.getFloat("limit_value", 60.0f);
        this.rule = p.getInt("rule", 0);
        this.weather = p.getInt("weather", 0);
        this.place = p.getInt("place", 0);
        this.indicationType = p.getInt("indication_type", 0);
        this.warnColor = p.getInt("warn_color", 3);
        this.warnSoundId = p.getInt("warn_sound_id", -1);
        this.volume = p.getInt("volume", 1);
    }
}
