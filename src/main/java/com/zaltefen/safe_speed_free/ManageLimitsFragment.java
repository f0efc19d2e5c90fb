/*
 * Edits a stored list of alert profiles through a form of spinners and text fields. onCreateView
 * opens the PreferenceList, fills each option spinner from a string-array resource, attaches
 * listeners and calls refresh, which rebuilds the name spinner and shows the first profile, or
 * starts a new one when none exist. Two fields carry state between the handlers: selectedLimit,
 * the profile last loaded by name, and isAdding, which decides whether saveLimit takes a new slot
 * or reuses selectedLimit's id. Theme values kept by setTheme are applied again after each save,
 * and MainActivity receives flag 4 after refresh, save and delete.
 */
package com.zaltefen.safe_speed_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zaltefen.safe_speed_free.UI.ArrayAdapterTextColor;

import java.util.ArrayList;

public class ManageLimitsFragment extends Fragment {

    private Spinner limitSelector;
    private EditText limitName;
    private Spinner weatherSelector;
    private Spinner placeSelector;
    private Spinner parameterSelector;
    private EditText valueField;
    private TextView valueLabel;

    private Spinner ruleSelector;
    private Spinner indicationSelector;
    private Spinner colorSelector;
    private Spinner soundSelector;
    private Spinner soundVolumeSelector;

    /**
     * Backing store of profiles, created in onCreateView with the "_limit" key suffix and 50 as
     * its last argument; every other method relies on onCreateView having run first.
     */
    PreferenceList<AlertProfile> limits;
    private ConstraintLayout limitsLayout;
    /**
     * Theme values cached by setTheme; they stay zero or null until then, and applyTheme returns
     * early while either drawable is null.
     */
    private int textColor = 0;
    private Drawable backgroundDrawable = null;
    private int imageResource = 0;
    private Drawable fieldBackground = null;
    /**
     * True from addLimit until a save succeeds or a profile is picked in limitSelector; saveLimit
     * and confirmDelete branch on it.
     */
    private boolean isAdding = false;
    /**
     * Profile found by name for the current spinner selection; null when the name is not found,
     * and then an update save keeps whatever id AlertProfile's constructor gives.
     */
    private AlertProfile selectedLimit = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_limits, null);
        // Recreated each time the view is built, so the list is read again from storage through
        // the current context.
        limits = new PreferenceList<>(AlertProfile.class, getContext(), "_limit", 50);

        limitSelector = (Spinner) view.findViewById(R.id.id_limit_selector);
        limitName = (EditText) view.findViewById(R.id.id_limit_name);
        weatherSelector = (Spinner) view.findViewById(R.id.id_weather_selector);
        placeSelector = (Spinner) view.findViewById(R.id.id_place_selector);
        parameterSelector = (Spinner) view.findViewById(R.id.id_parameter_selector);
        valueField = (EditText) view.findViewById(R.id.id_value);
        valueLabel = (TextView) view.findViewById(R.id.id_value_label);
        ruleSelector = (Spinner) view.findViewById(R.id.id_rule_selector);
        indicationSelector = (Spinner)view.findViewById(R.id.id_indication_selector);
        colorSelector = (Spinner)view.findViewById(R.id.id_color_selector);
        soundSelector = (Spinner) view.findViewById(R.id.id_sound_selector);
        soundVolumeSelector = (Spinner)view.findViewById(R.id.id_sound_volume_selector);

        limitsLayout = (ConstraintLayout)view.findViewById(R.id.id_main_manage_limits_layout);

        // Each option spinner shows spinner_face_item when closed and spinner_item rows in its
        // dropdown; showLimit and saveLimit store the item positions, not the texts, so the order
        // of each array must match the indices kept in AlertProfile.
        String[] weather = getResources().getStringArray(R.array.str_weather_conditions);
        ArrayAdapterTextColor adapterWeather = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, weather);
        adapterWeather.setDropDownViewResource(R.layout.spinner_item);
        weatherSelector.setAdapter(adapterWeather);

        String[] places = getResources().getStringArray(R.array.str_places);
        ArrayAdapterTextColor adapterPlaces = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, places);
        adapterPlaces.setDropDownViewResource(R.layout.spinner_item);
        placeSelector.setAdapter(adapterPlaces);

        String[] parameters = getResources().getStringArray(R.array.str_parameters);
        ArrayAdapterTextColor adapterParameters = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, parameters);
        adapterParameters.setDropDownViewResource(R.layout.spinner_item);
        parameterSelector.setAdapter(adapterParameters);

        String[] rules = getResources().getStringArray(R.array.str_rules);
        ArrayAdapterTextColor adapterRules = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, rules);
        adapterRules.setDropDownViewResource(R.layout.spinner_item);
        ruleSelector.setAdapter(adapterRules);

        String[] indications = getResources().getStringArray(R.array.str_indications);
        ArrayAdapterTextColor adapterIndications = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, indications);
        adapterIndications.setDropDownViewResource(R.layout.spinner_item);
        indicationSelector.setAdapter(adapterIndications);

        String[] colors = getResources().getStringArray(R.array.str_main_color);
        ArrayAdapterTextColor adapterColor = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, colors);
        adapterColor.setDropDownViewResource(R.layout.spinner_item);
        colorSelector.setAdapter(adapterColor);

        String[] indicationSounds = getResources().getStringArray(R.array.str_indication_sounds);
        ArrayAdapterTextColor adapterInidcationSound = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, indicationSounds);
        adapterInidcationSound.setDropDownViewResource(R.layout.spinner_item);
        soundSelector.setAdapter(adapterInidcationSound);

        String[] soundVolumeLevels = getResources().getStringArray(R.array.str_volume_levels);
        ArrayAdapterTextColor adapterVolumeLevel = new ArrayAdapterTextColor(getContext(),R.layout.spinner_face_item, soundVolumeLevels);
        adapterVolumeLevel.setDropDownViewResource(R.layout.spinner_item);
        soundVolumeSelector.setAdapter(adapterVolumeLevel);

        // Done before the color listener below is attached, so this first selection gets its face
        // color set directly instead of through the switch.
        colorSelector.setSelection(0, true);
        ((TextView)colorSelector.getSelectedView()).setTextColor(getContext().getResources().getColor(R.color.LCDRedOnColor));

        // Colors the closed spinner's text to match the picked entry: positions 0 to 6 each map to
        // one LCD color resource, and any other position leaves the text color as it was.
        colorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int color;
                switch(position) {
                    case 0:     //Зеленый
                        color = getContext().getResources().getColor(R.color.LCDGreenOnColor);
                        ((TextView)view).setTextColor(color);
                        break;
                    case 1:     //Белый
                        color = getContext().getResources().getColor(R.color.LCDWhiteOnColor);
                        ((TextView)view).setTextColor(color);
                        break;
                    case 2:    //Жёлтый
                        color = getContext().getResources().getColor(R.color.LCDYellowOnColor);
                        ((TextView)view).setTextColor(color);
                        break;
                    case 3:       //Красный
                        color = getContext().getResources().getColor(R.color.LCDRedOnColor);
                        ((TextView)view).setTextColor(color);
                        break;
                    case 4:     //Аквамариновый
                        color = getContext().getResources().getColor(R.color.LCDAzureOnColor);
                        ((TextView)view).setTextColor(color);
                        break;
                    case 5:      //Голубой
                        color = getContext().getResources().getColor(R.color.LCDBlueOnColor);
                        ((TextView)view).setTextColor(color);
                        break;
                    case 6:      //Розовый
                        color = getContext().getResources().getColor(R.color.LCDPinkOnColor);
                        ((TextView)view).setTextColor(color);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Position 2 switches the value label to the percent wording; showLimit applies the same
        // test when it loads a profile.
        parameterSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 2) {     //Значение в процентах
                    valueLabel.setText(getString(R.string.str_percent_value_label));
                }
                else {
                    valueLabel.setText(getString(R.string.str_value_label));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Loads the profile named by the picked text into the form. Any selection ends add mode,
        // even when no profile matches, so the next save updates instead of inserting.
        limitSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedView = (TextView) view;
                if(selectedView != null) {
                    // Lookup is by the displayed text, which only works because saveLimit keeps
                    // names unique through isNameFree.
                    selectedLimit = limits.findByName(selectedView.getText().toString());
                    if(selectedLimit != null) {
                        showLimit(selectedLimit);
                    }
                }
                isAdding = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Previews the newly picked sound at the volume currently chosen in soundVolumeSelector.
        soundSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The activity is captured once, when this listener object is created inside
            // onCreateView.
            final MainActivity activity = (MainActivity) getActivity();
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipped when the position equals the loaded profile's stored sound, so showLimit
                // setting the spinner to the profile's own sound plays nothing.
                if (selectedLimit != null && selectedLimit.warnSoundId == position) return;
                // No preview unless MainActivity.getElapsedTime() returns more than 1000.
                if(activity.getElapsedTime() > 1000) {
                    int volume = soundVolumeSelector.getSelectedItemPosition();
                    SoundManager.getInstance().playSoundByIndex(position, AlertProfile.getVolumeForIndex(volume));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        soundVolumeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The same skip rule and elapsed-time check as the sound selector apply here. The
                // preview uses the current sound at the new volume.
                if (selectedLimit != null && selectedLimit.volume == position) return;
                // Unlike the sound listener, this one fetches the activity on each call instead of
                // capturing it once.
                if(((MainActivity) getActivity()).getElapsedTime() > 1000) {
                    int soundIndex = soundSelector.getSelectedItemPosition();
                    SoundManager.getInstance().playSoundByIndex(soundIndex, AlertProfile.getVolumeForIndex(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The name list is built and a profile shown before the view is returned.
        refresh();

        return view;
    }

    /**
     * Rebuilds the name spinner from storage, shows the first profile or enters add mode when the
     * list is empty, then reports ready flag 4 to MainActivity.
     */
    public void refresh() {
        populateLimitNames(null);
        selectFirstLimit();
        ((MainActivity)getActivity()).setReadyFlag(4);
    }

    public void onPreferencesChanged() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The mode message appears only when the fragment becomes visible, not when it is hidden.
        if(!hidden) {
            Informer.showMessage(getString(R.string.str_limit_mode));
        }
    }

    public void onUnitsChanged(int units) {

    }

    /**
     * Plays the chosen sound at the chosen volume without the elapsed-time check or the
     * stored-profile skip the listeners use; the View parameter is not read.
     */
    public void playSelectedSound(View view) {
        int volume = soundVolumeSelector.getSelectedItemPosition();
        SoundManager.getInstance().playSoundByIndex(soundSelector.getSelectedItemPosition(), AlertProfile.getVolumeForIndex(volume));
    }

    /**
     * Fills the form with a fresh profile in the first free slot, named from its id, so slot 3
     * gives "Limit 3". Nothing is stored and the spinner is not changed; saveLimit asks for a free
     * slot again at save time.
     */
    public void addLimit(View view) {
        AlertProfile limit = new AlertProfile();
        limit.id = limits.findFreeSlot();
        limit.name = "Limit " + String.valueOf(limit.id);
        showLimit(limit);

        isAdding = true;
        Informer.showMessage(getContext().getResources().getString(R.string.str_enter_limits_params));
    }


    /**
     * Builds the spinner items from the stored names, putting newLimit first when given: names A,
     * B with newLimit C give C, A, B. All callers in this class pass null.
     */
    private void populateLimitNames(String newLimit) {
        ArrayList<String> limitNames = limits.getNames();

        String[] names = new String[limitNames.size() + ((newLimit != null)?1:0)];

        int nameIndex = 0;
        if(newLimit != null) {
            names[0] = newLimit;
            nameIndex++;
        }
        for(int i = 0; i < limitNames.size(); i++) {
            names[nameIndex] = limitNames.get(i);
            nameIndex++;
        }

        // A new adapter replaces the old one, so each caller chooses the selection again
        // afterwards, through selectFirstLimit or the name search in saveLimit; the cached text
        // color keeps a rebuilt list themed.
        ArrayAdapterTextColor adapterLimits = new ArrayAdapterTextColor(getContext(), R.layout.spinner_face_item, names);
        adapterLimits.setDropDownViewResource(R.layout.spinner_item);
        adapterLimits.setTextColor(textColor);
        limitSelector.setAdapter(adapterLimits);
    }

    /**
     * Copies each stored field into its widget, using the integer fields as spinner positions, so
     * each must fall within its adapter's range. These setSelection calls can fire the spinner
     * listeners, which is why the sound listeners skip positions equal to selectedLimit's values.
     */
    private void showLimit(AlertProfile limit) {
        limitName.setText(limit.name);
        weatherSelector.setSelection(limit.weather);
        placeSelector.setSelection(limit.place);
        parameterSelector.setSelection(limit.limitParam);
        if(limit.limitParam == 2) {
            valueLabel.setText(getString(R.string.str_percent_value_label));
        }
        else {
            valueLabel.setText(getString(R.string.str_value_label));
        }
        // The float is shown through String.valueOf, so a value of 60 appears as 60.0.
        valueField.setText(String.valueOf(limit.limitValue));
        ruleSelector.setSelection(limit.rule);
        indicationSelector.setSelection(limit.indicationType);
        colorSelector.setSelection(limit.warnColor);
        soundSelector.setSelection(limit.warnSoundId);
        soundVolumeSelector.setSelection(limit.volume);
    }

    /**
     * Checks run in order: empty name, name over 30 characters, name taken while adding, name
     * taken after a rename, then value parsing and range. Each failure shows an error and returns
     * before anything is written; on success the form is collected into a new profile, saved, and
     * the list is rebuilt with that name selected.
     */
    public void saveLimit(View view) {
        if(limitName.getText().length() == 0) {
            Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_empty), true);
            return;
        }
        if(limitName.getText().length() > 30) {
            Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_to_long) + String.valueOf(30), true);
            return;
        }

        // In add mode, any existing profile with the same name blocks the save.
        if(isAdding && !limits.isNameFree(limitName.getText().toString())) {
            Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_is_not_unique), true);
            return;
        }

        // A new object is built from the form each time instead of editing selectedLimit, so only
        // the id ties an update to the stored entry.
        AlertProfile limit = new AlertProfile();
        if(isAdding) {
            limit.id = limits.findFreeSlot();
        }
        else {
            if(selectedLimit != null) {
                limit.id = selectedLimit.id;
            }
            // For an update, uniqueness is checked only when the name was changed, so saving under
            // the unchanged name does not collide with itself.
            if(selectedLimit  != null && !selectedLimit.name.equals(limitName.getText().toString())) {
                if(!limits.isNameFree(limitName.getText().toString())) {
                    Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_is_not_unique), true);
                    return;
                }
            }
        }

        limit.name = limitName.getText().toString();
        limit.weather = weatherSelector.getSelectedItemPosition();
        limit.place = placeSelector.getSelectedItemPosition();
        limit.limitParam = parameterSelector.getSelectedItemPosition();

        float value;
        try {
            // Commas become dots, so "12,5" parses as 12.5; an empty field or text such as "abc"
            // throws NumberFormatException.
            value = Float.parseFloat(String.valueOf(valueField.getText()).replace(',', '.'));
        }
        catch (NumberFormatException e) {
            Informer.showMessageWithError(getResources().getString(R.string.str_enter_decimal_value), true);
            // The error background stays on the field until applyTheme resets EditText backgrounds
            // after a successful save, and only when a theme has been set.
            valueField.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
            return;
        }
        catch(NullPointerException e) {
            Informer.showMessageWithError(getResources().getString(R.string.str_enter_decimal_value), true);
            valueField.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
            return;
        }

        // The range check applies only to parameter position 3: the value must be above 0.1 and at
        // most 100, so 0.1 is refused and 100 accepted. Other parameters take any parsed float.
        if(limit.limitParam == 3) {
            if(value <= 0.1) {
                Informer.showMessageWithError(getResources().getString(R.string.str_value_not_less) + " " + String.valueOf(0.1), true);
                valueField.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
                return;
            }
            if(value > 100.0F) {
                Informer.showMessageWithError(getResources().getString(R.string.str_value_not_greater) + " " + String.valueOf(100), true);
                valueField.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
                return;
            }

        }

        limit.limitValue = value;

        limit.rule = ruleSelector.getSelectedItemPosition();

        limit.indicationType = indicationSelector.getSelectedItemPosition();
        limit.warnColor = colorSelector.getSelectedItemPosition();
        limit.warnSoundId = soundSelector.getSelectedItemPosition();
        limit.volume = soundVolumeSelector.getSelectedItemPosition();

        if(isAdding) {
            if (limits.saveItem(limit)) {
                Informer.showMessage(getContext().getResources().getString(R.string.str_saved));
            }
            else {
                Informer.showMessageWithError(getContext().getResources().getString(R.string.str_save_error), true);
                // Still adding, so a second Save does not overwrite the selected limit instead.
                return;
            }
        }
        else {
            // A failed update shows an error but does not return, so the steps below still run.
            if(limits.saveItem(limit)) {
                Informer.showMessage(getContext().getResources().getString(R.string.str_updated));
            }
            else {
                Informer.showMessageWithError(getContext().getResources().getString(R.string.str_update_error), true);
            }
        }

        // The list is rebuilt and the saved name is selected again, even if an update failed.
        populateLimitNames(null);

        // Selects the saved name among the rebuilt items; this fires the limitSelector listener,
        // which reloads selectedLimit. If the name is absent, the adapter's own selection is left
        // unchanged.
        SpinnerAdapter adapter = limitSelector.getAdapter();
        for(int i = 0; i < adapter.getCount(); i++) {
            if(limit.name.equals(adapter.getItem(i).toString())) {
                limitSelector.setSelection(i);
                break;
            }
        }

        isAdding = false;

        // Applies the cached theme again, including the normal field background over any error
        // background set above.
        applyTheme(limitsLayout, textColor, imageResource, backgroundDrawable, fieldBackground);

        ((MainActivity)getActivity()).applyProfileFlags(4);
    }

    /**
     * Refused while adding, since the form then shows a profile that is not stored. The profile to
     * delete is read from the spinner when OK is pressed, not when the dialog opens.
     * applyProfileFlags(4) runs right after the dialog is shown, before any answer, and again
     * after a confirmed delete.
     */
    public void confirmDelete(View view) {
        if(isAdding) {
            Informer.showMessageWithError(getContext().getResources().getString(R.string.str_choose_limit), true);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.str_are_you_shure)
                .setCancelable(true)
                .setPositiveButton(R.string.str_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TextView selectedView = (TextView) limitSelector.getSelectedView();
                        if(selectedView != null) {
                            if(!limits.deleteByName(selectedView.getText().toString())) {
                                Informer.showMessageWithError(getContext().getResources().getString(R.string.str_error_deleting_limit), true);
                            }
                            else {
                                Informer.showMessage(getContext().getResources().getString(R.string.str_limit_deleted));
                            }
                            // Rebuilt even when deletion failed; selectFirstLimit then enters add
                            // mode if no profiles remain.
                            populateLimitNames(null);

                            selectFirstLimit();

                            ((MainActivity) getActivity()).applyProfileFlags(4);


                        }
                        else {
                            Informer.showMessageWithError(getContext().getResources().getString(R.string.str_nothing_to_delete), true);
                        }
                    }
                })
                .setNegativeButton(R.string.str_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Informer.showMessage(getContext().getResources().getString(R.string.str_limit_delete_canceled));
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        ((MainActivity)getActivity()).applyProfileFlags(4);
    }

    /**
     * Deletes each name from a list taken before the loop starts. The spinner and form are not
     * updated here; refresh does that.
     */
    public void deleteAllLimits() {
        ArrayList<String> limitNames = limits.getNames();
        for(int i = 0; i < limitNames.size(); i++) {
            limits.deleteByName(limitNames.get(i));
        }
    }


    /**
     * An empty spinner switches to add mode, so the form always holds something editable.
     * Otherwise the first name is looked up; if it is not found, selectedLimit becomes null and
     * the form keeps its earlier contents. isAdding is not changed here.
     */
    private void selectFirstLimit() {
        if(limitSelector.getCount() <= 0) {
            addLimit(null);
            return;
        }
        Object firstInList = limitSelector.getItemAtPosition(0);
        if(firstInList == null) return;
        String name = firstInList.toString();
        selectedLimit = limits.findByName(name);
        if(selectedLimit != null) {
            showLimit(selectedLimit);
        }
    }

    /**
     * Walks the view tree recursively from the last child to the first. EditText and Button are
     * tested before TextView because both extend it, so they get backgrounds as well as text
     * color; a RelativeLayout gets the background after its children are themed. Each view
     * receives its own drawable from getConstantState().newDrawable(). Returns at once if the
     * parent or either drawable is null.
     */
    public void applyTheme(ViewGroup parent, int textColor, int icon, Drawable background, Drawable fieldBackground) {
        if(parent == null || background == null || fieldBackground == null) return;

        for(int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if(child instanceof ViewGroup) { //It's a container
                applyTheme((ViewGroup) child, textColor, icon, background, fieldBackground);
                if (child instanceof RelativeLayout) {
                    Drawable bg = background.getConstantState().newDrawable();
                    ((RelativeLayout) child).setBackground(bg);
                }
            }
            else if((child instanceof EditText)) {
                Drawable bg = fieldBackground.getConstantState().newDrawable();
                ((EditText) child).setBackground(bg);
                ((EditText) child).setTextColor(textColor);
            }
            else if((child instanceof Button)) {
                Drawable bg = background.getConstantState().newDrawable();
                ((Button) child).setBackground(bg);
                ((Button) child).setTextColor(textColor);
            }
            else if(child instanceof TextView) {
                ((TextView) child).setTextColor(textColor);
            }
            else if(child instanceof ImageView) {
                ((ImageView) child).setImageResource(icon);
            }
        }
    }

    //Красит элементы спиннера
    private void applySpinnerTint(Spinner spinner, int color) {
        // The cast holds for every spinner in this class, since each one is given an
        // ArrayAdapterTextColor.
        ArrayAdapterTextColor adapter= (ArrayAdapterTextColor) spinner.getAdapter();
        if (adapter != null) {
            adapter.setTextColor(color);
        }
    }

    /**
     * Caches the theme so populateLimitNames and saveLimit can apply it again later, and does
     * nothing before onCreateView has set limitsLayout. textDisabledColor is not read. Each
     * spinner adapter is tinted separately, because applyTheme does not reach the spinners' item
     * views.
     */
    public void setTheme(int textColor, int textDisabledColor, Drawable background, Drawable fieldBackground, int imageResource) {
        if(limitsLayout == null) return;
        this.textColor = textColor;
        this.backgroundDrawable = background;
        this.imageResource = imageResource;
        this.fieldBackground = fieldBackground;
        applyTheme(limitsLayout, textColor, imageResource, background, fieldBackground);
        applySpinnerTint(limitSelector, textColor);
        applySpinnerTint(colorSelector, textColor);
        applySpinnerTint(indicationSelector, textColor);
        applySpinnerTint(weatherSelector, textColor);
        applySpinnerTint(placeSelector, textColor);
        applySpinnerTint(ruleSelector, textColor);
        applySpinnerTint(parameterSelector, textColor);
        applySpinnerTint(soundSelector, textColor);
        applySpinnerTint(soundVolumeSelector, textColor);
    }

}
