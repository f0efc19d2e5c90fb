/*
 * Lets the user view, create and edit speed profiles and attach up to ten alert limits to each,
 * using two PreferenceList stores, one of profiles and one of limits. onCreateView binds the form
 * controls, fills the fixed selectors and loads the first stored profile into activeProfile;
 * refreshActiveProfile then copies that profile into the form. onSaveClicked validates the form
 * and writes it either as a new profile, when addProfile set creatingProfile, or over the active
 * one. Each profile holds ten limit ids with -1 marking an empty slot; the limit spinners show
 * limit names, which are turned back into ids by name lookup. MainActivity is notified through
 * applyProfileFlags after a successful load and after most saves.
 */
package com.zaltefen.safe_speed_free;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zaltefen.safe_speed_free.UI.ArrayAdapterTextColor;
import com.zaltefen.safe_speed_free.UI.ButtonStyle;

import java.util.ArrayList;

public class ProfileManageFragment extends Fragment   {

	/**
	 * Store of saved speed profiles, read by position in loadProfile and by name for uniqueness
	 * checks and deletion.
	 */
	PreferenceList<SpeedProfile> profiles;
	/**
	 * Store of alert limits. Profiles refer to entries by the values kept in profile.limits, and
	 * spinners refer to them by name, so limit names need to be distinct for getSelectedLimitIndex
	 * to map back to the right id.
	 */
	PreferenceList<AlertProfile> limits;

	// UI elements for profile settings
	private EditText profileName;
	private Spinner unitsSpinner;
	private Spinner colorSpinner;
	private Spinner brightnessSpinner;
	private Spinner narratorSpinner;
	private EditText narratorStepValue;
	private EditText maxSpeedValue;
	private TextView maxSpeedUnits;
	private EditText decelerationValue;
	private TextView decelerationUnits;
	private EditText decelerationWetValue;
	private TextView decelerationWetUnits;
	private EditText decelerationSnowValue;
	private TextView decelerationSnowUnits;
	private EditText decelerationIceValue;
	private TextView decelerationIceUnits;
	private EditText breakActivationValue;
	private EditText driverReactionValue;
	private Spinner limit0Spinner;
	private Spinner limit1Spinner;
	private Spinner limit2Spinner;
	private Spinner limit3Spinner;
	private Spinner limit4Spinner;
	private Spinner limit5Spinner;
	private Spinner limit6Spinner;
	private Spinner limit7Spinner;
	private Spinner limit8Spinner;
	private Spinner limit9Spinner;
	private TextView weightUnits;
	private EditText weightValue;
	private ViewGroup unitsSelectorLayout;
	private ViewGroup mainLayout;
	/**
	 * Profile the fragment currently works with; it stays null until loadProfile obtains one.
	 * addProfile does not replace it, so while creatingProfile is true the form shows a different
	 * profile than this one.
	 */
	private SpeedProfile activeProfile = null;
	/**
	 * True between addProfile and a successful save; it decides whether onSaveClicked builds a new
	 * profile or overwrites activeProfile.
	 */
	private boolean creatingProfile = false;
	/**
	 * Resolved limit objects of the active profile. loadActiveLimits packs them from index 0 and
	 * leaves the unused tail null, so an entry's index need not match its slot in
	 * activeProfile.limits.
	 */
	private AlertProfile[] activeLimits = new AlertProfile[10];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root takes no layout params from container.
		View rootView = inflater.inflate(R.layout.fragment_manage_profiles, null);
		// Both stores are opened before anything else, because loadFirstProfile at the end of this
		// method reads from them.
		profiles = new PreferenceList<>(SpeedProfile.class, getContext(), "_profile", 1);
		limits = new PreferenceList<>(AlertProfile.class, getContext(), "_limit", 50);
		profileName = (EditText)rootView.findViewById(R.id.id_profile_name);
		unitsSpinner = (Spinner)rootView.findViewById(R.id.id_units_selector);
		colorSpinner = (Spinner)rootView.findViewById(R.id.id_color_selector);
		brightnessSpinner = (Spinner)rootView.findViewById(R.id.id_brightness_selector);
		narratorSpinner = (Spinner)rootView.findViewById(R.id.id_narrator_selector);
		narratorStepValue = (EditText) rootView.findViewById(R.id.id_narrator_step_value);
		maxSpeedValue = (EditText) rootView.findViewById(R.id.id_max_speed_value);
		maxSpeedUnits = (TextView)rootView.findViewById(R.id.id_max_speed_units);
		decelerationValue = (EditText) rootView.findViewById(R.id.id_deceleration_value);
		decelerationUnits = (TextView)rootView.findViewById(R.id.id_deceleration_units);
		decelerationWetValue = (EditText)rootView.findViewById(R.id.id_deceleration_wet_value);
		decelerationWetUnits = (TextView)rootView.findViewById(R.id.id_deceleration_wet_units);
		decelerationSnowValue = (EditText)rootView.findViewById(R.id.id_deceleration_snow_value);
		decelerationSnowUnits = (TextView)rootView.findViewById(R.id.id_deceleration_snow_units);
		decelerationIceValue = (EditText)rootView.findViewById(R.id.id_deceleration_ice_value);
		decelerationIceUnits = (TextView)rootView.findViewById(R.id.id_deceleration_ice_units);
		breakActivationValue = (EditText)rootView.findViewById(R.id.id_break_activation_value);
		driverReactionValue = (EditText) rootView.findViewById(R.id.id_driver_reaction_value);
		limit0Spinner = (Spinner)rootView.findViewById(R.id.id_limit0_selector);
		limit1Spinner = (Spinner)rootView.findViewById(R.id.id_limit1_selector);
		limit2Spinner = (Spinner)rootView.findViewById(R.id.id_limit2_selector);
		limit3Spinner = (Spinner)rootView.findViewById(R.id.id_limit3_selector);
		limit4Spinner = (Spinner)rootView.findViewById(R.id.id_limit4_selector);
		limit5Spinner = (Spinner)rootView.findViewById(R.id.id_limit5_selector);
		limit6Spinner = (Spinner)rootView.findViewById(R.id.id_limit6_selector);
		limit7Spinner = (Spinner)rootView.findViewById(R.id.id_limit7_selector);
		limit8Spinner = (Spinner)rootView.findViewById(R.id.id_limit8_selector);
		limit9Spinner = (Spinner)rootView.findViewById(R.id.id_limit9_selector);
		weightUnits = (TextView)rootView.findViewById(R.id.id_weight_units);
		weightValue = (EditText)rootView.findViewById(R.id.id_weight_value);
		unitsSelectorLayout = (ViewGroup)rootView.findViewById(R.id.id_units_selector_layout);
		mainLayout = (ViewGroup)rootView.findViewById(R.id.id_manage_profiles_main_layout);

		// Add 'Units' selector items.
		String[] spinnerItems = getResources().getStringArray(R.array.str_units);
		ArrayAdapterTextColor unitsAdapter =
				new ArrayAdapterTextColor(this.getContext(), R.layout.spinner_face_item, spinnerItems);
		unitsAdapter.setDropDownViewResource(R.layout.spinner_item);
		// Spinner positions double as stored values: showProfile selects position profile.units
		// and onSaveClicked stores the selected position, so the order of entries in this array
		// fixes what each stored number means.
		unitsSpinner.setAdapter(unitsAdapter);

		// Add 'Color' selector items.
		spinnerItems = getResources().getStringArray(R.array.str_main_color);
		ArrayAdapterTextColor colorAdapter =
				new ArrayAdapterTextColor(this.getContext(), R.layout.spinner_face_item, spinnerItems);
		colorAdapter.setDropDownViewResource(R.layout.spinner_item);
		colorSpinner.setAdapter(colorAdapter);

		// Add 'Brightness' selector items.
		spinnerItems = getResources().getStringArray(R.array.str_brightness_level);
		ArrayAdapterTextColor brightnessAdapter =
				new ArrayAdapterTextColor(this.getContext(), R.layout.spinner_face_item, spinnerItems);
		brightnessAdapter.setDropDownViewResource(R.layout.spinner_item);
		brightnessSpinner.setAdapter(brightnessAdapter);

		// Add 'Narrator' selector items.
		spinnerItems = getResources().getStringArray(R.array.str_narration_type);
		ArrayAdapterTextColor narrationAdapter =
				new ArrayAdapterTextColor(this.getContext(), R.layout.spinner_face_item, spinnerItems);
		narrationAdapter.setDropDownViewResource(R.layout.spinner_item);
		narratorSpinner.setAdapter(narrationAdapter);

		// Listener to color the selected item's text with the chosen main color.
		colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// The selected item view can be null, for example before the spinner has laid out
				// its item, so there is nothing to color then.
				if (selectedItemView == null)
					return;

				// Positions 0 to 6 follow the same color order as getLimitColor and getColorTheme;
				// any other position leaves the text color unchanged.
				switch (position)
				{
					case 0:
						((TextView)selectedItemView).setTextColor(getContext().getResources().getColor(R.color.LCDGreenOnColor));
						break;
					case 1:
						((TextView)selectedItemView).setTextColor(getContext().getResources().getColor(R.color.LCDWhiteOnColor));
						break;
					case 2:
						((TextView)selectedItemView).setTextColor(getContext().getResources().getColor(R.color.LCDYellowOnColor));
						break;
					case 3:
						((TextView)selectedItemView).setTextColor(getContext().getResources().getColor(R.color.LCDRedOnColor));
						break;
					case 4:
						((TextView)selectedItemView).setTextColor(getContext().getResources().getColor(R.color.LCDAzureOnColor));
						break;
					case 5:
						((TextView)selectedItemView).setTextColor(getContext().getResources().getColor(R.color.LCDBlueOnColor));
						break;
					case 6:
						((TextView)selectedItemView).setTextColor(getContext().getResources().getColor(R.color.LCDPinkOnColor));
						break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});

		// Listener to set brightness when brightness spinner item change.
		brightnessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// Each position lowers the window brightness override by 0.25: position 0 gives
				// 1.00 and position 4 gives 0.00, while other positions change nothing. Selections
				// made by showProfile can also reach this listener, so showing a profile can apply
				// its brightness.
				switch (position)
				{
					case 0:
						setScreenBrightness(1.00f);
						break;
					case 1:
						setScreenBrightness(0.75f);
						break;
					case 2:
						setScreenBrightness(0.50f);
						break;
					case 3:
						setScreenBrightness(0.25f);
						break;
					case 4:
						setScreenBrightness(0.00f);
						break;
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});

		// Show first profile.
		loadFirstProfile();

		return rootView;
	}

	public void loadFirstProfile()
	{
		// Always loads position 0, the first stored profile. When loadItem yields null,
		// activeProfile stays null and MainActivity is not told through applyProfileFlags.
		loadProfile(0);

		((MainActivity)getActivity()).setReadyFlag(2);
	}

	public void refreshActiveProfile()
	{
		// Does nothing while no profile has been loaded.
		if (activeProfile != null) {
			showProfile(activeProfile);
			dumpProfile(activeProfile);
		}
	}


	@Override
	public void onHiddenChanged(boolean hidden) {

		// The profile-mode message appears only when the fragment becomes visible, not when it is
		// hidden.
		if (!hidden)
			Informer.showMessage(getString(R.string.str_prof_mode));
	}

	private void dumpProfile(SpeedProfile profile)
	{
		Logger.LoggingEditor logger = new Logger.LoggingEditor();

		Logger.debug("--- Begin dump of active profile ---");

		// The profile writes its fields into a Logger.LoggingEditor, so they appear in the debug
		// log between the two markers.
		profile.writeTo(logger);

		Logger.debug("--- End dump of active profile ---");
	}

	public SpeedProfile getActiveProfile()
	{
		return activeProfile;
	}

	public AlertProfile[] getActiveLimits()
	{
		// Returns the live array rather than a copy, so callers see later reloads done by
		// loadActiveLimits.
		return activeLimits;
	}

	/**
	 * Maps a color index as stored in SpeedProfile.mainColor to a color, in the order green,
	 * white, yellow, red, azure, blue, pink. An index outside 0 to 6 returns 0.
	 */
	public int getLimitColor(int colorIndex)
	{
		int limitColor = 0;

		switch (colorIndex)
		{
			case 0:
				limitColor = getResources().getColor(R.color.LCDGreenOnColor);
				break;
			case 1:
				limitColor = getResources().getColor(R.color.LCDWhiteOnColor);
				break;
			case 2:
				limitColor = getResources().getColor(R.color.LCDYellowOnColor);
				break;
			case 3:
				limitColor = getResources().getColor(R.color.LCDRedOnColor);
				break;
			case 4:
				limitColor = getResources().getColor(R.color.LCDAzureOnColor);
				break;
			case 5:
				limitColor = getResources().getColor(R.color.LCDBlueOnColor);
				break;
			case 6:
				limitColor = getResources().getColor(R.color.LCDPinkOnColor);
				break;
		}

		return limitColor;
	}

	public void deleteAllProfiles()
	{
		// Names are read once up front and each one is then deleted. activeProfile and the form
		// stay as they are, so a later save or setTrip writes the active profile back into the
		// store.
		ArrayList<String> names = profiles.getNames();

		for (int i = 0; i < names.size(); i++) {
			profiles.deleteByName(names.get(i));
		}
	}

	public String getSpeedUnitsText(SpeedProfile profile)
	{
		// Only 0 selects the metric text; any other units value, for example 1 or 2, gives the
		// imperial one.
		return profile.units == 0
				?
				getContext().getResources().getString(R.string.str_speed_units_metric)
				:
				getContext().getResources().getString(R.string.str_speed_units_imperial);
	}

	public String getDecelerationUnitsText(SpeedProfile profile)
	{
		return profile.units == 0
				?
				getContext().getResources().getString(R.string.str_deceleration_units_metric)
				:
				getContext().getResources().getString(R.string.str_deceleration_units_imperial);
	}

	public String getWeightUnitsText(SpeedProfile profile)
	{
		return profile.units == 0
				?
				getContext().getResources().getString(R.string.str_weight_units_metric)
				:
				getContext().getResources().getString(R.string.str_weight_units_imperial);
	}

	/**
	 * An index of -1 builds a default profile in memory with id 0 and the name "Profile 0",
	 * without saving it. Any other index loads from the store and clears limit ids that no longer
	 * resolve.
	 */
	private void loadProfile(int profileIndex)
	{
		if (profileIndex == -1) {
			activeProfile = new SpeedProfile();
			activeProfile.id = 0;
			activeProfile.name = "Profile 0";
		}
		else {
			activeProfile = profiles.loadItem(profileIndex);

			if (activeProfile != null) {
				// Remove missing limits
				removeMissingLimits(activeProfile);
			}
		}

		if (activeProfile != null) {

			((MainActivity) getActivity()).applyProfileFlags(15);
		}
	}

	/**
	 * Fills every form control from profile without changing activeProfile. Spinner positions are
	 * set straight from the stored numbers, all four deceleration unit labels follow the same
	 * units value, and each limit spinner's list is rebuilt from the limit store.
	 */
	private void showProfile(SpeedProfile profile)
	{
		Informer.setDefaultMessage(getResources().getString(R.string.str_profile_is) + " " + profile.name);
		profileName.setText(profile.name);
		unitsSpinner.setSelection(profile.units);
		colorSpinner.setSelection(profile.mainColor);
		brightnessSpinner.setSelection(profile.brightness);
		narratorSpinner.setSelection(profile.narrator);
		narratorStepValue.setText(String.valueOf(profile.narratorStep));
		maxSpeedValue.setText(String.valueOf(profile.maxSpeed));
		maxSpeedUnits.setText(getSpeedUnitsText(profile));
		decelerationValue.setText(String.valueOf( profile.deceleration));
		decelerationUnits.setText(getDecelerationUnitsText(profile));
		decelerationWetValue.setText(String.valueOf(profile.decelerationWet));
		decelerationWetUnits.setText(getDecelerationUnitsText(profile));
		decelerationSnowValue.setText(String.valueOf(profile.decelerationSnow));
		decelerationSnowUnits.setText(getDecelerationUnitsText(profile));
		decelerationIceValue.setText(String.valueOf(profile.decelerationIce));
		decelerationIceUnits.setText(getDecelerationUnitsText(profile));
		breakActivationValue.setText(String.valueOf(profile.breakActivationTime));
		driverReactionValue.setText(String.valueOf(profile.driverReactionTime));
		weightUnits.setText(getWeightUnitsText(profile));
		weightValue.setText(String.valueOf(profile.weight));

		// The limit spinners take their text color from activeProfile.mainColor, not from profile,
		// so a profile shown by addProfile still uses the active profile's color.
		setupLimitSpinner(limit0Spinner, profile.limits[0]);
		setupLimitSpinner(limit1Spinner, profile.limits[1]);
		setupLimitSpinner(limit2Spinner, profile.limits[2]);
		setupLimitSpinner(limit3Spinner, profile.limits[3]);
		setupLimitSpinner(limit4Spinner, profile.limits[4]);
		setupLimitSpinner(limit5Spinner, profile.limits[5]);
		setupLimitSpinner(limit6Spinner, profile.limits[6]);
		setupLimitSpinner(limit7Spinner, profile.limits[7]);
		setupLimitSpinner(limit8Spinner, profile.limits[8]);
		setupLimitSpinner(limit9Spinner, profile.limits[9]);
	}

	/**
	 * Checks all ten slots. A slot whose id is 0 or more but loads nothing is set to -1 and the
	 * profile is saved at once, one save per cleared slot. For example, if slots 2 and 5 point at
	 * deleted limits, the profile is saved twice and one error message ending in "2" appears.
	 * Slots already at -1 are never changed.
	 */
	private void removeMissingLimits(SpeedProfile profile)
	{
		int removedLimits = 0;

		for (int i = 0; i < 10; i++) {

			AlertProfile limit = limits.loadItem(profile.limits[i]);

			if (limit == null) {

				if (profile.limits[i] >= 0) {

					profile.limits[i] = -1;
					removedLimits++;
					profiles.saveItem(profile);
				}
			}
		}

		// The count is appended directly after the message text, with no space between them.
		if (removedLimits > 0)
			Informer.showMessageWithError(getContext().getResources().getString(R.string.str_limits_not_found) + String.valueOf(removedLimits), true);
	}


	/**
	 * Rebuilds activeLimits from the active profile's ten slots and then refreshes the ten limit
	 * spinners. It returns early, leaving activeLimits untouched, when no profile is loaded.
	 */
	public void loadActiveLimits()
	{
		AlertProfile limit;
		int limitIndex = 0;

		if (activeProfile == null)
			return;

		// Cleared first so that entries from a previous profile with more limits do not linger
		// past the new packed end.
		for (int i = 0; i < activeLimits.length; i++)
			activeLimits[i] = null;

		for (int i = 0; i < 10; i++) {

			limit = limits.loadItem(activeProfile.limits[i]);

			if (limit != null) {

				// Found limits are packed without gaps. For example, slots holding 3, -1 and 7,
				// with both ids found, give activeLimits[0] as the limit stored under 3 and
				// activeLimits[1] as the one under 7.
				activeLimits[limitIndex++] = limit;

				Logger.LoggingEditor spy = new Logger.LoggingEditor();
				Logger.debug("--- Begin limit dump from active profile---");
				limit.writeTo(spy);
				Logger.debug("--- End limit dump from active profile ---");
			}
		}

		setupLimitSpinner(limit0Spinner, activeProfile.limits[0]);
		setupLimitSpinner(limit1Spinner, activeProfile.limits[1]);
		setupLimitSpinner(limit2Spinner, activeProfile.limits[2]);
		setupLimitSpinner(limit3Spinner, activeProfile.limits[3]);
		setupLimitSpinner(limit4Spinner, activeProfile.limits[4]);
		setupLimitSpinner(limit5Spinner, activeProfile.limits[5]);
		setupLimitSpinner(limit6Spinner, activeProfile.limits[6]);
		setupLimitSpinner(limit7Spinner, activeProfile.limits[7]);
		setupLimitSpinner(limit8Spinner, activeProfile.limits[8]);
		setupLimitSpinner(limit9Spinner, activeProfile.limits[9]);
	}

	/**
	 * Builds the control style for a color index in the same order as getLimitColor: the on color
	 * for text, the off color for selected text, control and input-field backgrounds, and the
	 * down-arrow image. An index outside 0 to 6 returns a ButtonStyle with none of these fields
	 * set here.
	 */
	public ButtonStyle getColorTheme(int colorIndex)
	{
		ButtonStyle buttonStyle = new ButtonStyle();

		switch (colorIndex)
		{
			case 0:
				buttonStyle.textColor = this.getResources().getColor(R.color.LCDGreenOnColor);
				buttonStyle.selectedTextColor = this.getResources().getColor(R.color.LCDGreenOffColor);
				buttonStyle.background = getResources().getDrawable(R.drawable.ctrl_background_green);
				buttonStyle.selectedBackground = getResources().getDrawable(R.drawable.input_field_background_green);
				buttonStyle.arrowResId = R.drawable.down_arrow_green;
				break;
			case 1:
				buttonStyle.textColor = this.getResources().getColor(R.color.LCDWhiteOnColor);
				buttonStyle.selectedTextColor = this.getResources().getColor(R.color.LCDWhiteOffColor);
				buttonStyle.background = getResources().getDrawable(R.drawable.ctrl_background_white);
				buttonStyle.selectedBackground = getResources().getDrawable(R.drawable.input_field_background_white);
				buttonStyle.arrowResId = R.drawable.down_arrow_white;
				break;
			case 2:
				buttonStyle.textColor = this.getResources().getColor(R.color.LCDYellowOnColor);
				buttonStyle.selectedTextColor = this.getResources().getColor(R.color.LCDYellowOffColor);
				buttonStyle.background = getResources().getDrawable(R.drawable.ctrl_background_yellow);
				buttonStyle.selectedBackground = getResources().getDrawable(R.drawable.input_field_background_yellow);
				buttonStyle.arrowResId = R.drawable.down_arrow_yellow;
				break;
			case 3:
				buttonStyle.textColor = this.getResources().getColor(R.color.LCDRedOnColor);
				buttonStyle.selectedTextColor = this.getResources().getColor(R.color.LCDRedOffColor);
				buttonStyle.background = getResources().getDrawable(R.drawable.ctrl_background_red);
				buttonStyle.selectedBackground = getResources().getDrawable(R.drawable.input_field_background_red);
				buttonStyle.arrowResId = R.drawable.down_arrow_red;
				break;
			case 4:
				buttonStyle.textColor = this.getResources().getColor(R.color.LCDAzureOnColor);
				buttonStyle.selectedTextColor = this.getResources().getColor(R.color.LCDAzureOffColor);
				buttonStyle.background = getResources().getDrawable(R.drawable.ctrl_background_azure);
				buttonStyle.selectedBackground = getResources().getDrawable(R.drawable.input_field_background_azure);
				buttonStyle.arrowResId = R.drawable.down_arrow_azure;
				break;
			case 5:
				buttonStyle.textColor = this.getResources().getColor(R.color.LCDBlueOnColor);
				buttonStyle.selectedTextColor = this.getResources().getColor(R.color.LCDBlueOffColor);
				buttonStyle.background = getResources().getDrawable(R.drawable.ctrl_background_blue);
				buttonStyle.selectedBackground = getResources().getDrawable(R.drawable.input_field_background_blue);
				buttonStyle.arrowResId = R.drawable.down_arrow_blue;
				break;
			case 6:
				buttonStyle.textColor = this.getResources().getColor(R.color.LCDPinkOnColor);
				buttonStyle.selectedTextColor = this.getResources().getColor(R.color.LCDPinkOffColor);
				buttonStyle.background = getResources().getDrawable(R.drawable.ctrl_background_pink);
				buttonStyle.selectedBackground = getResources().getDrawable(R.drawable.input_field_background_pink);
				buttonStyle.arrowResId = R.drawable.down_arrow_pink;
				break;
		}

		return buttonStyle;
	}

	/**
	 * Replaces the spinner's adapter on each call with the store's limit names plus the none entry
	 * inserted at position 0, so "City" and "Highway" become none, "City", "Highway". If the store
	 * has no limits, the method returns before touching the spinner, which keeps any adapter it
	 * had.
	 */
	private void setupLimitSpinner(Spinner limitSpinner, int limitIndex)
	{
		ArrayList<String> limitNames = limits.getNames();

		if (limitNames.size() <= 0)
			return;

		limitNames.add(0, getContext().getResources().getString(R.string.str_none));
		String[] names = limitNames.toArray(new String[limitNames.size()]);
		ArrayAdapterTextColor limitsAdapter =
				new ArrayAdapterTextColor(
						this.getContext(),
						R.layout.spinner_face_item,
						names);

		limitsAdapter.setDropDownViewResource(R.layout.spinner_item);

		// Set limit color
		if (activeProfile != null)
			limitsAdapter.setTextColor(getLimitColor(activeProfile.mainColor));

		limitSpinner.setAdapter(limitsAdapter);

		// -1 marks an empty slot, so the spinner stays on the none entry that the fresh adapter
		// starts on.
		if (limitIndex == -1)
			return;

		// Hilight active limit
		AlertProfile profile = limits.loadItem(limitIndex);
		// The limit is selected by its name. An id that no longer loads shows a database-integrity
		// error tagged " 1" and leaves the none entry selected.
		if (profile != null) {

			selectSpinnerItem(limitSpinner, profile.name);

		} else {

			Informer.showMessageWithError(getContext().getResources().getString(R.string.str_db_integrity_problem) + " 1", true);
		}
	}

	/**
	 * Selects the first item whose text equals value; with no match, the selection stays as it
	 * was. value must not be null, since equals is called on it.
	 */
	public void selectSpinnerItem(Spinner control, String value)
	{
		SpinnerAdapter adapter = control.getAdapter();
		for (int i=0; i< adapter.getCount(); i++) {
			if (value.equals(adapter.getItem(i).toString()))
			{
				control.setSelection(i);
				break;
			}
		}
	}

	// Returns -1 and marks the field when the value is not a number or out of range.
	private float parseRangedValue(EditText valueControl, int lessThan, int moreThan)
	{
		float value = 0;

		try {
			// Commas become dots before parsing, so "12,5" parses as 12.5. A null text is handled
			// by the NullPointerException branch below, in the same way as unparseable text.
			value = Float.parseFloat(String.valueOf(valueControl.getText()).replace(',', '.'));
		}
		catch (NumberFormatException nfx) {
			Informer.showMessageWithError(getResources().getString(R.string.str_enter_decimal_value), true);
			valueControl.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
			return -1.00f;
		}
		catch (NullPointerException npex) {
			Informer.showMessageWithError(getResources().getString(R.string.str_enter_decimal_value), true);
			valueControl.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
			return -1.00f;
		}

		// The lower bound is exclusive and the upper one inclusive. With 0 and 10000, the value 0
		// is rejected, 0.01 and 10000 pass, and 10000.5 is rejected. Since every caller here
		// passes 0 as the lower bound, an accepted value never equals the -1 error marker.
		if (value <= lessThan) {
			Informer.showMessageWithError(getResources().getString(R.string.str_value_not_less) + " " + String.valueOf(lessThan), true);
			valueControl.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
			return -1.00f;
		}

		if (value > moreThan) {
			Informer.showMessageWithError(getResources().getString(R.string.str_value_not_greater) + " " + String.valueOf(moreThan), true);
			valueControl.setBackground(getResources().getDrawable(R.drawable.input_field_background_error));
			return -1.00f;
		}

		return value;
	}


	/**
	 * Checks the name, picks the target profile, then parses each numeric field in turn and stops
	 * at the first invalid one without saving. When editing, the target is activeProfile itself,
	 * so fields assigned before a failed parse are already changed in memory, though not stored.
	 */
	public void onSaveClicked(View v)
	{
		if (profileName.getText().length() == 0) {

			Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_empty), true);
			return;
		}

		// Names of up to 30 characters are accepted; 31 characters are rejected.
		if (profileName.getText().length() > 30) {
			Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_to_long) + String.valueOf(30), true);
			return;
		}

		// Enforce name uniqueness
		if (creatingProfile)
		{
			if(!profiles.isNameFree(profileName.getText().toString()))
			{
				Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_is_not_unique), true);
				return;
			}
		}

		SpeedProfile profile = null;

		if (creatingProfile) {

			profile = new SpeedProfile();
			// The id comes from a new findFreeSlot call, not from the profile that addProfile
			// displayed.
			profile.id = profiles.findFreeSlot();
		}
		else {

			if (activeProfile != null) {

				// Enforce name uniqueness
				if (!activeProfile.name.equals(profileName.getText().toString())) {

					if(!profiles.isNameFree(profileName.getText().toString()))
					{
						Informer.showMessageWithError(getContext().getResources().getString(R.string.str_name_is_not_unique), true);
						return;
					}
				}

				profile = activeProfile;
			}
			else {

				// With no loaded profile, an edit still builds a new profile and saves it, with no
				// uniqueness check and whatever id SpeedProfile starts with.
				profile = new SpeedProfile();
			}
		}

		profile.name = profileName.getText().toString();
		// The selected positions are stored as the values themselves, so the order of each string
		// array fixes what these numbers mean.
		profile.units = unitsSpinner.getSelectedItemPosition();
		profile.mainColor = colorSpinner.getSelectedItemPosition();
		profile.brightness = brightnessSpinner.getSelectedItemPosition();
		profile.narrator = narratorSpinner.getSelectedItemPosition();

		float value = parseRangedValue(narratorStepValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.narratorStep = value;

		value = parseRangedValue(maxSpeedValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.maxSpeed = value;

		value = parseRangedValue(decelerationValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.deceleration = value;

		value = parseRangedValue(decelerationWetValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.decelerationWet = value;

		value = parseRangedValue(decelerationSnowValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.decelerationSnow = value;

		value = parseRangedValue(decelerationIceValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.decelerationIce = value;

		value = parseRangedValue(breakActivationValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.breakActivationTime = value;

		value = parseRangedValue(driverReactionValue, 0, 10000);
		if (value == -1.00f)
			return;

		profile.driverReactionTime = value;

		value = parseRangedValue(weightValue, 0, 10000);
		if (value == -1.00f)
			return;

		// Weight is truncated to a whole number, so 72.9 is stored as 72.
		profile.weight = (int) value;

		// Each slot gets the id of the limit named in its spinner, or -1 for the none entry, an
		// empty spinner or an unknown name.
		profile.limits[0] = getSelectedLimitIndex(limit0Spinner);
		profile.limits[1] = getSelectedLimitIndex(limit1Spinner);
		profile.limits[2] = getSelectedLimitIndex(limit2Spinner);
		profile.limits[3] = getSelectedLimitIndex(limit3Spinner);
		profile.limits[4] = getSelectedLimitIndex(limit4Spinner);
		profile.limits[5] = getSelectedLimitIndex(limit5Spinner);
		profile.limits[6] = getSelectedLimitIndex(limit6Spinner);
		profile.limits[7] = getSelectedLimitIndex(limit7Spinner);
		profile.limits[8] = getSelectedLimitIndex(limit8Spinner);
		profile.limits[9] = getSelectedLimitIndex(limit9Spinner);

		if (creatingProfile) {
			if (profiles.saveItem(profile)) {
				// The new profile becomes the one the app uses.
				activeProfile = profile;
				Informer.showMessage(getContext().getResources().getString(R.string.str_saved));
			}
			else {
				Informer.showMessageWithError(getContext().getResources().getString(R.string.str_save_error), true);
				// Still creating, so a second Save does not edit the active profile instead.
				return;
			}
		}
		else {
			// A failed update still falls through to applyProfileFlags and clears creatingProfile.
			if (profiles.saveItem(profile))
				Informer.showMessage(getContext().getResources().getString(R.string.str_updated));
			else
				Informer.showMessageWithError(getContext().getResources().getString(R.string.str_update_error), true);
		}

		((MainActivity)getActivity()).applyProfileFlags(15);

		// Reached after any save attempt except a failed creation, so the next Save edits the
		// active profile.
		creatingProfile = false;
	}

	/**
	 * Turns the spinner text back into a limit id by name. The none entry yields -1 unless a limit
	 * is stored under that same text.
	 */
	private int getSelectedLimitIndex(Spinner limitSpinner)
	{
		Object value = limitSpinner.getSelectedItem();
		if (value == null)
			return -1;

		AlertProfile profile = limits.findByName(value.toString());

		if (profile != null)
			return profile.id;
		else
			return -1;
	}

	/**
	 * Overrides the brightness only for this activity's window, through its layout params; the
	 * brightness listener passes values from 0.0 to 1.0.
	 */
	public void setScreenBrightness(float brightness)
	{
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getActivity().getWindow().setAttributes(lp);
	}

	/**
	 * Walks the view tree depth-first, from the last child backwards. Each background gets its own
	 * copy through getConstantState().newDrawable(), so views do not share one drawable's state.
	 * EditText and Button are checked before TextView because both are TextView subclasses and
	 * would otherwise get only the text color.
	 */
	public void applyThemeToViews(ViewGroup v, int textColor, int imageResource, Drawable bckgnd, Drawable editBackgnd)
	{
		for (int i = v.getChildCount() - 1; i >= 0; i--) {

			final View child = v.getChildAt(i);

			// Spinners are ViewGroups too, so they are recursed into here, and applyTheme sets
			// their adapter colors separately.
			if (child instanceof ViewGroup)
			{
				applyThemeToViews((ViewGroup)child, textColor, imageResource, bckgnd, editBackgnd);
				// A RelativeLayout has its children themed first and then receives the control
				// background itself.
				if (child instanceof RelativeLayout)
				{
					Drawable newBackgnd = bckgnd.getConstantState().newDrawable();
					((RelativeLayout) child).setBackground(newBackgnd);
				}
			}
			else if (child instanceof EditText)
			{
				Drawable newBackgnd = editBackgnd.getConstantState().newDrawable();
				((EditText) child).setBackground(newBackgnd);
				((EditText) child).setTextColor(textColor);
			}
			else if (child instanceof Button)
			{
				Drawable newBackgnd = bckgnd.getConstantState().newDrawable();
				((Button) child).setBackground(newBackgnd);
				((Button) child).setTextColor(textColor);
			}
			else if (child instanceof TextView)
				((TextView)child).setTextColor(textColor);
			else if (child instanceof ImageView)
				((ImageView)child).setImageResource(imageResource);
		}
	}

	private void setSpinnerTheme(Spinner spinner, int textColor)
	{
		// The cast holds because every adapter set in this class is an ArrayAdapterTextColor. A
		// spinner with no adapter, such as a limit spinner that setupLimitSpinner skipped because
		// no limits exist, is left as it is.
		ArrayAdapterTextColor adapter = (ArrayAdapterTextColor) spinner.getAdapter();
		if (adapter != null) {
			adapter.setTextColor(textColor);
		}
	}

	public void applyTheme(int textColor, int offTextColor, Drawable bckgnd, Drawable editBackgnd, int imageResource)
	{
		// Themes every view under mainLayout, then sets each spinner adapter's text color so that
		// items the adapters draw afterwards use it too.
		applyThemeToViews(mainLayout, textColor, imageResource, bckgnd, editBackgnd);

		setSpinnerTheme(unitsSpinner, textColor);
		setSpinnerTheme(colorSpinner, textColor);
		setSpinnerTheme(brightnessSpinner, textColor);
        setSpinnerTheme(narratorSpinner, textColor);
        setSpinnerTheme(limit0Spinner, textColor);
        setSpinnerTheme(limit1Spinner, textColor);
        setSpinnerTheme(limit2Spinner, textColor);
        setSpinnerTheme(limit3Spinner, textColor);
        setSpinnerTheme(limit4Spinner, textColor);
        setSpinnerTheme(limit5Spinner, textColor);
        setSpinnerTheme(limit6Spinner, textColor);
        setSpinnerTheme(limit7Spinner, textColor);
        setSpinnerTheme(limit8Spinner, textColor);
        setSpinnerTheme(limit9Spinner, textColor);
	}

    public void onUnitsChanged(int units) {
    }

    public void setTrip(int trip)
	{
		// With no loaded profile, the trip value is dropped.
		if (activeProfile != null) {

			activeProfile.trip = trip;
			// The trip is persisted immediately, separately from the save button.
			profiles.saveItem(activeProfile);
		}
	}

	public int getTrip()
	{
		// -1 stands for no loaded profile.
		return activeProfile != null ? activeProfile.trip : -1;
	}

	/**
	 * Starts a new profile: the form shows it with the next free id and a default name, and the
	 * next save creates it.
	 */
	public void addProfile(View v) {
		SpeedProfile profile = new SpeedProfile();
		// The id is used here only for display and for the default name; onSaveClicked calls
		// findFreeSlot again when it saves.
		profile.id = profiles.findFreeSlot();
		profile.name = "Profile " + String.valueOf(profile.id);
		// activeProfile is not changed, so the getters and setTrip keep working on the previous
		// profile until the new one is saved.
		showProfile(profile);

		creatingProfile = true;
	}
}
