/*
 * Builds the global settings screen and applies its choices across the app. onCreateView inflates
 * the layout, fills the spinners, restores the saved values from the "settings" preferences file
 * and tells MainActivity it is ready. Pressing apply copies the spinner and switch choices into
 * fields, stores them and hands them to Logger, the activity's UI language, SoundManager and
 * SpeechQueue. The two reset buttons go through a confirmation dialog that clears all limits and
 * profiles and writes a default set of eight speed limits and one profile, in metric or imperial
 * values. setTheme recolours the inflated view tree, and other classes read the stored choices
 * through the getters.
 */
package com.zaltefen.safe_speed_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.safe_speed_free.UI.ArrayAdapterTextColor;
import com.zaltefen.safe_speed_free.UI.SafeSwitch;

import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener
{
    private Spinner logSeveritySpinner;
    private Spinner uiLocaleSpinner;
    private Spinner narratorLocaleSpinner;

    private SafeSwitch buttonSoundSwitch;
    private Button    applyButton;
    private Button    resetMetricButton;
    private Button    resetImperialButton;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Cached copy of "is_button_press_sound", set when the view is built and on apply; setTheme
     * also uses it to reset the switch.
     */
    private boolean   buttonPressSound = true;
    /**
     * Language index 0 or 1, equal to the spinner position; getLanguageIndex maps a Russian
     * country code to 1.
     */
    private int narratorLanguage = 0;
    private int interfaceLanguage = 0;
    private int foregroundColor = 0;

         /**
          * Uses the same "_limit" prefix and capacity 50 as applyMetricProfiles and
          * applyImperialProfiles, so all three address the same slot files.
          */
         PreferenceList<AlertProfile> speedLimits;

    private ViewGroup layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_manage_global_settings, null);

         speedLimits = new PreferenceList<AlertProfile>(AlertProfile.class, getContext(), "_limit", 50);

        prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // One editor is kept for the fragment's lifetime, and every commit in onClick goes through
        // it.
        prefsEditor = prefs.edit();

            logSeveritySpinner = (Spinner) view.findViewById(R.id.id_log_severity_selector);
        uiLocaleSpinner      = (Spinner) view.findViewById(R.id.id_ui_locale_selector);
        narratorLocaleSpinner = (Spinner) view.findViewById(R.id.id_narrator_locale_selector);

        buttonSoundSwitch    = (SafeSwitch) view.findViewById(R.id.id_button_press_sound_switch);

        applyButton = (Button) view.findViewById(R.id.id_apply_and_save_btn);
        resetMetricButton = (Button) view.findViewById(R.id.id_reset_profiles_metric_btn);
        resetImperialButton = (Button) view.findViewById(R.id.id_reset_profiles_imperial_btn);
        layout  = (ViewGroup) view.findViewById(R.id.id_main_manage_global_settings_layout);

        // logging...
        String[] logSeverition = getResources().getStringArray(R.array.str_log_severities);
        // The log severity spinner's positions are taken directly as logger levels in onClick, so
        // the order of this array sets the meaning of each level.
        ArrayAdapterTextColor adapter = new ArrayAdapterTextColor(getContext(), R.layout.spinner_face_item, logSeverition);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        logSeveritySpinner.setAdapter(adapter);

        // Narrator and UI language locales share one adapter...
        String[] locales = getResources().getStringArray(R.array.str_locale_override);
        adapter = new ArrayAdapterTextColor(getContext(), R.layout.spinner_face_item, locales);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        narratorLocaleSpinner.setAdapter(adapter);
        // Both spinners share one adapter, so a text colour set through either spinner changes
        // both.
        uiLocaleSpinner.setAdapter(adapter);

        applyButton.setOnClickListener(this);
        resetMetricButton.setOnClickListener(this);
        resetImperialButton.setOnClickListener(this);

        buttonPressSound = prefs.getBoolean("is_button_press_sound", true);

        // Level 3 is the default when nothing has been saved, and it is also the spinner position
        // selected.
        int severityLevel = prefs.getInt("log_severity", 3);

        // -1 means no value has been saved yet; the next lines then fall back to the device
        // locale.
        interfaceLanguage = prefs.getInt("interface_language", -1);

        narratorLanguage = prefs.getInt("narrator_language", -1);

        // The default locale is judged by its country, not its language: ru_RU gives "RUS" and so
        // 1, while a locale with no country gives 0.
        if(interfaceLanguage == -1) interfaceLanguage = getLanguageIndex(Locale.getDefault());
        if(narratorLanguage == -1) narratorLanguage = getLanguageIndex(Locale.getDefault());

        // These selections only preload the spinners; the fields change again only when apply is
        // pressed.
        narratorLocaleSpinner.setSelection(narratorLanguage);
        uiLocaleSpinner.setSelection(interfaceLanguage);

        logSeveritySpinner.setSelection(severityLevel);

        if(buttonPressSound)   buttonSoundSwitch.setChecked(true);
        else                   buttonSoundSwitch.setChecked(false);

        ((MainActivity)getActivity()).setReadyFlag(1);

        return view;
    }

    /**
     * Compares the three-letter ISO country code in both letter cases; every other country gives
     * 0.
     */
    public static int getLanguageIndex(Locale locale)
    {
        if(locale.getISO3Country().equals("RUS")
            || locale.getISO3Country().equals("rus")) return 1;

        return 0;
    }

    /**
     * Only writes the current values to the debug log.
     */
    public void refresh()
    {
        logSettings();
    }

    /**
     * Runs when the fragment is shown or hidden by a transaction; the mode message appears only
     * when it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if(!hidden)
        {
            Informer.showMessage(getString(R.string.str_setting_mode));
        }
    }

    private void logSettings()
    {
        Logger.debug("--- Begin settings dump ---");
        // The level is read from the spinner, so it can differ from the stored level until apply
        // is pressed.
        Logger.debug("    log level = " + String.valueOf(logSeveritySpinner.getSelectedItemPosition()));
        Logger.debug("    interface language = " + String.valueOf(interfaceLanguage));
        Logger.debug("    narrator language  = " + String.valueOf(narratorLanguage));
        Logger.debug("    button press sound = " + String.valueOf(buttonPressSound));
        Logger.debug("--- End settings dump ---");
    }

    /**
     * Reloads the sound set for the new language, then switches the speech queue to it; it is
     * called only after a changed narrator language has been saved.
     */
    private void applyNarratorLanguage()
    {
        SoundManager.getInstance().initSounds(getActivity(), narratorLanguage);

        SpeechQueue.getInstance().setMode(narratorLanguage);
    }

    public int getInterfaceLanguage()
    {
        return interfaceLanguage;
    }

    @Override
    public void onClick(View v)
    {
        // The click sound depends on the setting held by the activity's global settings fragment
        // and plays before the button's action.
        if(( (MainActivity) getActivity()).getGlobalSettingsFragment().isButtonPressSound())
        {
            SoundManager.getInstance().playSound(44);
        }

                switch (v.getId()) {

                    case R.id.id_apply_and_save_btn:
                    {
                        // Enumerate selection and store result in internal vars...
                        int level = 3;
                        int position = logSeveritySpinner.getSelectedItemPosition();

                        // Positions 0 to 2 map to themselves; any other position, including -1
                        // when nothing is selected, becomes level 3.
                        switch (position) {
                            case 0:
                                level = 0;
                                break;
                            case 1:
                                level = 1;
                                break;
                            case 2:
                                level = 2;
                                break;

                            default:
                                level = 3;
                                break;
                        }

                        // The new level takes effect in the logger at once, before it is stored
                        // below.
                        Logger.getInstance().setLevel(level);


                        int new_value = interfaceLanguage;

                        position = uiLocaleSpinner.getSelectedItemPosition();

                        // Only positions 0 and 1 are recognised; any other position keeps the
                        // current value, so nothing changes.
                        switch (position) {

                            case 0:
                                new_value = 0;
                                break;
                            case 1:
                                new_value = 1;
                                break; // Ru

                            default:
                                break;
                        }

                        // The language is stored and committed before the activity is told, so the
                        // new value is already saved when setUiLanguage runs.
                        if (new_value != interfaceLanguage) {
                            interfaceLanguage = new_value;

                            Informer.showMessage(getResources().getString(R.string.str_changing_ui_language));
                            // save for permanently...
                            prefsEditor.putInt("interface_language", interfaceLanguage);
                            prefsEditor.commit();

                            ((MainActivity) getActivity()).setUiLanguage(interfaceLanguage, true);
                        }

                        new_value = narratorLanguage;

                        position = narratorLocaleSpinner.getSelectedItemPosition();

                        switch (position) {

                            case 0:
                                new_value = 0;
                                break;
                            case 1:
                                new_value = 1;
                                break; // Ru

                            default:
                                break;
                        }

                        // Same pattern as the interface language: message, commit, then apply, and
                        // only when the value really changed.
                        if (new_value != narratorLanguage) {
                            narratorLanguage = new_value;

                            Informer.showMessage(getResources().getString(R.string.str_changing_narrator_language));
                            // save for permanently...
                            prefsEditor.putInt("narrator_language", narratorLanguage);
                            prefsEditor.commit();

                            applyNarratorLanguage();
                        }

                        // The sound switch and the log level are written on every apply, changed
                        // or not; the single commit below saves both.
                        buttonPressSound = buttonSoundSwitch.isChecked();
                        prefsEditor.putBoolean("is_button_press_sound", buttonPressSound);

                        prefsEditor.putInt("log_severity", level);

                        prefsEditor.commit();

                        Logger.debug("Settings: settings saved.");

                        logSettings();

                        break;
                    }

                    case R.id.id_reset_profiles_metric_btn:
                    {
                        Logger.debug("Settings: reset profiles (metric)");

                        // 0 selects the metric defaults in confirmReset, and any other value
                        // selects the imperial ones.
                        confirmReset(0);
                        break;
                    }

                    case R.id.id_reset_profiles_imperial_btn:
                    {
                        Logger.debug("Settings: reset profiles (imperial)");
                        confirmReset(1);

                        break;
                    }
                }
    }

    /**
     * The dialog can be cancelled, and the negative button does nothing, so the data is only
     * touched after OK is pressed.
     */
    private void confirmReset(final int profileType)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(R.string.str_are_you_shure).setCancelable(true)
                .setPositiveButton(R.string.str_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        ((MainActivity)getActivity()).clearReadyFlag(4);
                        ((MainActivity)getActivity()).clearReadyFlag(2);

                        // Existing limits and profiles are removed first, then the defaults are
                        // written; the limits and profiles fragments are refreshed only afterwards
                        // so they load the new set.
                        clearMainState();

                        if(profileType == 0) applyMetricProfiles((MainActivity) getActivity());
                        else applyImperialProfiles((MainActivity) getActivity());

                        ((MainActivity) getActivity()).getLimitsFragment().refresh();
                        ((MainActivity) getActivity()).getProfilesFragment().loadFirstProfile();
                        ((MainActivity) getActivity()).applyProfileFlags(15);

                        Informer.showMessage(getString(R.string.str_new_config_created));
                    }
                })
                .setNegativeButton(R.string.str_cancel_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void clearMainState()
    {
        ((MainActivity) getActivity()).getLimitsFragment().deleteAllLimits();
        ((MainActivity) getActivity()).getProfilesFragment().deleteAllProfiles();
    }

    /**
     * Works on fresh PreferenceList objects with the same prefixes used elsewhere. The profile
     * list has capacity 1, so only slot 0 exists. Each limit gets its id from findFreeSlot just
     * before it is saved; the save makes that slot load as non-null, so the next findFreeSlot
     * moves on. Taking two ids before saving would hand out the same slot twice.
     */
    public void applyMetricProfiles(MainActivity activity)
    {
        PreferenceList<AlertProfile> speedLimits = new PreferenceList<AlertProfile>(AlertProfile.class, activity, "_limit", 50);
        PreferenceList<SpeedProfile> profiles    = new PreferenceList<SpeedProfile>(SpeedProfile.class, activity, "_profile", 1);

        AlertProfile limit_1 = new AlertProfile();
        AlertProfile limit_2 = new AlertProfile();
        AlertProfile limit_3 = new AlertProfile();
        AlertProfile limit_4 = new AlertProfile();
        AlertProfile limit_5 = new AlertProfile();
        AlertProfile limit_6 = new AlertProfile();
        AlertProfile limit_7 = new AlertProfile();
        AlertProfile limit_8 = new AlertProfile();

        // === init limits for metric mode

        limit_1.id = speedLimits.findFreeSlot();
        // Town limits use place 1 with weather 0; the highway limits use place 2, with weather 0
        // for the general limit and 1 to 4 for the per-weather ones.
        limit_1.name = activity.getString(R.string.str_limit_speed_40_town);
        limit_1.weather = 0;
        limit_1.place   = 1;
        limit_1.limitParam = 0;
        limit_1.limitValue = 40.0f;
        limit_1.rule       = 0;
        limit_1.indicationType = 0;
        limit_1.volume = 0;
        limit_1.warnColor = 2;
        limit_1.warnSoundId = 13;
        speedLimits.saveItem(limit_1);

        limit_2.id = speedLimits.findFreeSlot();
        limit_2.name = activity.getString(R.string.str_limit_speed_60_town);
        limit_2.weather = 0;
        limit_2.place   = 1;
        limit_2.limitParam = 0;
        limit_2.limitValue = 60.0f;
        limit_2.rule       = 0;
        limit_2.indicationType = 0;
        limit_2.volume = 0;
        limit_2.warnColor = 2;
        limit_2.warnSoundId = 14;
        speedLimits.saveItem(limit_2);

        limit_3.id = speedLimits.findFreeSlot();
        limit_3.name = activity.getString(R.string.str_limit_speed_80_town);
        limit_3.weather = 0;
        limit_3.place   = 1;
        limit_3.limitParam = 0;
        limit_3.limitValue = 80.0f;
        limit_3.rule       = 2;
        limit_3.indicationType = 0;
        limit_3.volume = 0;
        limit_3.warnColor = 3;
        limit_3.warnSoundId = 10;
        speedLimits.saveItem(limit_3);

        limit_4.id = speedLimits.findFreeSlot();
        limit_4.name = activity.getString(R.string.str_limit_speed_110_highway);
        limit_4.weather = 0;
        limit_4.place   = 2;
        limit_4.limitParam = 0;
        limit_4.limitValue = 110.0f;
        limit_4.rule       = 2;
        limit_4.indicationType = 0;
        limit_4.volume = 0;
        limit_4.warnColor = 3;
        limit_4.warnSoundId = 10;
        speedLimits.saveItem(limit_4);

        limit_5.id = speedLimits.findFreeSlot();
        limit_5.name = activity.getString(R.string.str_limit_speed_90_highway_dry);
        limit_5.weather = 1;
        limit_5.place   = 2;
        limit_5.limitParam = 0;
        limit_5.limitValue = 90.0f;
        limit_5.rule       = 0;
        limit_5.indicationType = 0;
        limit_5.volume = 0;
        limit_5.warnColor = 2;
        limit_5.warnSoundId = 0;
        speedLimits.saveItem(limit_5);

        limit_6.id = speedLimits.findFreeSlot();
        limit_6.name = activity.getString(R.string.str_limit_speed_80_highway_rain);
        limit_6.weather = 2;
        limit_6.place   = 2;
        limit_6.limitParam = 0;
        limit_6.limitValue = 80.0f;
        limit_6.rule       = 0;
        limit_6.indicationType = 0;
        limit_6.volume = 0;
        limit_6.warnColor = 2;
        limit_6.warnSoundId = 1;
        speedLimits.saveItem(limit_6);

        limit_7.id = speedLimits.findFreeSlot();
        limit_7.name = activity.getString(R.string.str_limit_speed_70_highway_snow);
        limit_7.weather = 3;
        limit_7.place   = 2;
        limit_7.limitParam = 0;
        limit_7.limitValue = 70.0f;
        limit_7.rule       = 0;
        limit_7.indicationType = 0;
        limit_7.volume = 0;
        limit_7.warnColor = 2;
        limit_7.warnSoundId = 2;
        speedLimits.saveItem(limit_7);

        limit_8.id = speedLimits.findFreeSlot();
        limit_8.name = activity.getString(R.string.str_limit_speed_60_highway_ice);
        limit_8.weather = 4;
        limit_8.place   = 2;
        limit_8.limitParam = 0;
        limit_8.limitValue = 60.0f;
        limit_8.rule       = 0;
        limit_8.indicationType = 0;
        limit_8.volume = 0;
        limit_8.warnColor = 2;
        limit_8.warnSoundId = 2;
        speedLimits.saveItem(limit_8);

        SpeedProfile profile = new SpeedProfile();
        // The id is fixed at 0 because the profiles list holds only one slot; saveProfileId(0)
        // below selects that slot.
        profile.id       = 0;
        profile.name     = activity.getString(R.string.str_profile_summer);
        profile.brightness = 0;
        profile.breakActivationTime = 0.3f;
        profile.driverReactionTime = 0.5f;
        profile.deceleration = 8.0f;
        profile.decelerationWet = 5.0f;
        profile.decelerationSnow = 3.0f;
        profile.decelerationIce = 1.5f;
        profile.maxSpeed = 140.0f;
        profile.trip     = 0;
        profile.units     = 0; // metric
        profile.mainColor = 0;
        profile.weight = 1000.0f;

        profile.narrator = 1;
        profile.narratorStep = 10.0f;

        int pos = 0;

        // The profile lists its limits in a different order from their creation: town limits from
        // highest to lowest (80, 60, 40), then the highway limits 110, 90, 80, 70 and 60.
        profile.limits[pos++] = limit_3.id;
        profile.limits[pos++] = limit_2.id;
        profile.limits[pos++] = limit_1.id;
        profile.limits[pos++] = limit_4.id;
        profile.limits[pos++] = limit_5.id;
        profile.limits[pos++] = limit_6.id;
        profile.limits[pos++] = limit_7.id;
        profile.limits[pos++] = limit_8.id;

        profiles.saveItem(profile);
        activity.saveProfileId(0);
    }

    /**
     * Mirrors applyMetricProfiles with imperial values, a maximum speed of 85, units 1 and weight
     * 2000. Here limit_7 (snow) is saved before limit_6 (rain), so with slots 0 to 7 free, snow
     * takes slot 5 and rain slot 6. The profile's list still runs 3, 2, 1, 4, 5, 6, 7, 8, giving
     * slots [2, 1, 0, 3, 4, 6, 5, 7].
     */
    public void applyImperialProfiles(MainActivity activity)
    {
        PreferenceList<AlertProfile> speedLimits = new PreferenceList<AlertProfile>(AlertProfile.class, activity, "_limit", 50);
        PreferenceList<SpeedProfile> profiles    = new PreferenceList<SpeedProfile>(SpeedProfile.class, activity, "_profile", 1);

        AlertProfile limit_1 = new AlertProfile();
        AlertProfile limit_2 = new AlertProfile();
        AlertProfile limit_3 = new AlertProfile();
        AlertProfile limit_4 = new AlertProfile();
        AlertProfile limit_5 = new AlertProfile();
        AlertProfile limit_6 = new AlertProfile();
        AlertProfile limit_7 = new AlertProfile();
        AlertProfile limit_8 = new AlertProfile();

        // === init limits for imperial mode

        limit_1.id = speedLimits.findFreeSlot();
        limit_1.name = activity.getString(R.string.str_limit_speed_20_town_i);
        limit_1.weather = 0;
        limit_1.place   = 1;
        limit_1.limitParam = 0;
        limit_1.limitValue = 20.0f;
        limit_1.rule       = 0;
        limit_1.indicationType = 0;
        limit_1.volume = 0;
        limit_1.warnColor = 2;
        limit_1.warnSoundId = 13;
        speedLimits.saveItem(limit_1);

        limit_2.id = speedLimits.findFreeSlot();
        limit_2.name = activity.getString(R.string.str_limit_speed_40_town_i);
        limit_2.weather = 0;
        limit_2.place   = 1;
        limit_2.limitParam = 0;
        limit_2.limitValue = 40.0f;
        limit_2.rule       = 0;
        limit_2.indicationType = 0;
        limit_2.volume = 0;
        limit_2.warnColor = 2;
        limit_2.warnSoundId = 14;
        speedLimits.saveItem(limit_2);

        limit_3.id = speedLimits.findFreeSlot();
        limit_3.name = activity.getString(R.string.str_limit_speed_50_town_i);
        limit_3.weather = 0;
        limit_3.place   = 1;
        limit_3.limitParam = 0;
        limit_3.limitValue = 50.0f;
        limit_3.rule       = 2;
        limit_3.indicationType = 0;
        limit_3.volume = 0;
        limit_3.warnColor = 3;
        limit_3.warnSoundId = 10;
        speedLimits.saveItem(limit_3);

        limit_4.id = speedLimits.findFreeSlot();
        limit_4.name = activity.getString(R.string.str_limit_speed_70_highway_i);
        limit_4.weather = 0;
        limit_4.place   = 2;
        limit_4.limitParam = 0;
        limit_4.limitValue = 70.0f;
        limit_4.rule       = 2;
        limit_4.indicationType = 0;
        limit_4.volume = 0;
        limit_4.warnColor = 3;
        limit_4.warnSoundId = 10;
        speedLimits.saveItem(limit_4);

        limit_5.id = speedLimits.findFreeSlot();
        limit_5.name = activity.getString(R.string.str_limit_speed_55_highway_dry_i);
        limit_5.weather = 1;
        limit_5.place   = 2;
        limit_5.limitParam = 0;
        limit_5.limitValue = 55.0f;
        limit_5.rule       = 0;
        limit_5.indicationType = 0;
        limit_5.volume = 0;
        limit_5.warnColor = 2;
        limit_5.warnSoundId = 0;
        speedLimits.saveItem(limit_5);

        limit_7.id = speedLimits.findFreeSlot();
        limit_7.name = activity.getString(R.string.str_limit_speed_45_highway_snow_i);
        limit_7.weather = 3;
        limit_7.place   = 2;
        limit_7.limitParam = 0;
        limit_7.limitValue = 45.0f;
        limit_7.rule       = 0;
        limit_7.indicationType = 0;
        limit_7.volume = 0;
        limit_7.warnColor = 2;
        limit_7.warnSoundId = 2;
        speedLimits.saveItem(limit_7);

        limit_6.id = speedLimits.findFreeSlot();
        limit_6.name = activity.getString(R.string.str_limit_speed_50_highway_rain_i);
        limit_6.weather = 2;
        limit_6.place   = 2;
        limit_6.limitParam = 0;
        limit_6.limitValue = 50.0f;
        limit_6.rule       = 0;
        limit_6.indicationType = 0;
        limit_6.volume = 0;
        limit_6.warnColor = 2;
        limit_6.warnSoundId = 1;
        speedLimits.saveItem(limit_6);

        limit_8.id = speedLimits.findFreeSlot();
        limit_8.name = activity.getString(R.string.str_limit_speed_35_highway_ice_i);
        limit_8.weather = 4;
        limit_8.place   = 2;
        limit_8.limitParam = 0;
        limit_8.limitValue = 35.0f;
        limit_8.rule       = 0;
        limit_8.indicationType = 0;
        limit_8.volume = 0;
        limit_8.warnColor = 2;
        limit_8.warnSoundId = 2;
        speedLimits.saveItem(limit_8);

        SpeedProfile profile = new SpeedProfile();
        profile.id       = 0;
        profile.name     = activity.getString(R.string.str_profile_summer);
        profile.brightness = 0;
        profile.breakActivationTime = 0.3f;
        profile.driverReactionTime = 0.5f;
        profile.deceleration = 8.0f;
        profile.decelerationWet = 5.0f;
        profile.decelerationSnow = 3.0f;
        profile.decelerationIce = 1.5f;
        profile.maxSpeed = 85.0f;
        profile.trip     = 0;
        profile.units     = 1; // imperial
        profile.mainColor = 0;
        profile.weight = 2000.0f;

        profile.narrator = 1;
        profile.narratorStep = 10.0f;

        int pos = 0;

        profile.limits[pos++] = limit_3.id;
        profile.limits[pos++] = limit_2.id;
        profile.limits[pos++] = limit_1.id;
        profile.limits[pos++] = limit_4.id;
        profile.limits[pos++] = limit_5.id;
        profile.limits[pos++] = limit_6.id;
        profile.limits[pos++] = limit_7.id;
        profile.limits[pos++] = limit_8.id;

        profiles.saveItem(profile);
        activity.saveProfileId(0);
    }

    public boolean isButtonPressSound()
    {
        return buttonPressSound;
    }

    /**
     * Read fresh from preferences on each call, with false when unset; prefs must already be set
     * by onCreateView, and this class never writes that key.
     */
    public boolean isMotionFilterEnabled()
    {
        return prefs.getBoolean("is_motion_filter", false);
    }

    /**
     * Walks the tree from the last child to the first and recurses into each ViewGroup before
     * styling it, so a RelativeLayout gets the button background after its children are done.
     * EditText and Button are checked before TextView because both are TextView subclasses. Each
     * view gets its own drawable from newDrawable, so views do not share drawable state. Every
     * ImageView reached gets logo_res.
     */
    public void applyThemeToViews(ViewGroup layout,
                                  int foreground,
                                  int logo_res,
                                  Drawable btn_background,
                                  Drawable view_background)
    {
        for (int i = layout.getChildCount() - 1; i >= 0; i--)
        {
            View child = layout.getChildAt(i);

            if(child instanceof ViewGroup)
            {
                applyThemeToViews((ViewGroup)child,
                        foreground,
                        logo_res,
                        btn_background,
                        view_background);

                if(child instanceof RelativeLayout)
                {
                    Drawable drawable = btn_background.getConstantState().newDrawable();
                    ((RelativeLayout)child).setBackground(drawable);
                }
            }
            else if(child instanceof EditText)
            {
                Drawable drawable = view_background.getConstantState().newDrawable();
                ((EditText)child).setBackground(drawable);
                ((EditText)child).setTextColor(foreground);
            }
            else if(child instanceof Button)
            {
                Drawable drawable = btn_background.getConstantState().newDrawable();
                ((Button)child).setBackground(drawable);
                ((Button)child).setTextColor(foreground);
            }
            else if(child instanceof TextView)
            {
                ((TextView)child).setTextColor(foreground);
            }
            else if(child instanceof ImageView)
            {
                ((ImageView)child).setImageResource(logo_res);
            }
        }
    }

    /**
     * Only works on spinners whose adapter is an ArrayAdapterTextColor; any other adapter type
     * throws ClassCastException. A spinner with no adapter is skipped.
     */
    private void setSpinnerColor(Spinner spinner, int foreground)
    {
        ArrayAdapterTextColor adapter = (ArrayAdapterTextColor)spinner.getAdapter();

        if(adapter != null) adapter.setTextColor(foreground);
    }

    /**
     * Always reports the theme as unlocked.
     */
    public boolean isThemeLocked()
    {
        return false;
    }

    /**
     * Does nothing before onCreateView has set layout.
     */
    public void setTheme(int foreground, int background_dimmed, Drawable btn_background, Drawable view_background, int logo_res)
    {
        if(layout == null) return;

        foregroundColor = foreground;

        // The switch's checked state is set again from buttonPressSound after its colours change,
        // which also drops any toggle not yet applied.
        buttonSoundSwitch.setCheckedColors(foreground, background_dimmed);

        if(buttonPressSound) buttonSoundSwitch.setChecked(true);
        else
        {
            buttonSoundSwitch.setChecked(false);
        }

        // Spinners are ViewGroups too, so the walk reaches their child views; their text colour is
        // then set through their adapters below.
        applyThemeToViews(layout,  foreground, logo_res, btn_background, view_background);

        setSpinnerColor(logSeveritySpinner,   foreground);
        // The UI and narrator spinners share one adapter, so these two calls set the same adapter.
        setSpinnerColor(uiLocaleSpinner,      foreground);
        setSpinnerColor(narratorLocaleSpinner, foreground);
    }


}
