/*
 * Turns each location fix into on-screen readings: speed, braking distance, braking time, kinetic
 * energy, trips, and average and maximum speed. It also checks those readings against the active
 * profile's alert limits. processLocation is the hub. It is fed by onLocationChanged, and by
 * checkStaleLocation from onTimerTick when fixes stop arriving. It updates the LCD views, stores
 * trip values and calls applyLimits, which drives checkLimit, activateLimit and deactivateLimit to
 * blink bar segments and play warnings. Three containers each show one widget chosen through popup
 * menus, with the choice kept in the "settings" preferences; toggle buttons set the weather and
 * road filters that decide which limits apply and which deceleration the braking math uses. Most
 * methods use the views, preferences and editor that onCreateView assigns, so they expect it to
 * have run first.
 */
package com.zaltefen.safe_speed_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltefen.safe_speed_free.UI.ButtonStyle;
import com.zaltefen.safe_speed_free.UI.DigitClickListener;
import com.zaltefen.safe_speed_free.UI.FourDigitsLCD;
import com.zaltefen.safe_speed_free.UI.LCDProgressBar;
import com.zaltefen.safe_speed_free.UI.ThreeDigitsLCD;

/**
 * Serves as the click listener for the six toggle buttons; onClick flips a mode, repaints the
 * buttons and rebuilds the limit segments through updateLimits.
 */
public class SpeedometerFragment extends Fragment implements View.OnClickListener
{
    /**
     * The three speed readouts all get the same displaySpeed in processLocation; they differ only
     * in which container shows them.
     */
    private ThreeDigitsLCD bigSpeedValue;
    private ThreeDigitsLCD leftSpeedValue;
    private ThreeDigitsLCD rightSpeedValue;
    private FourDigitsLCD tripAValue;
    private FourDigitsLCD tripBValue;
    private FourDigitsLCD tripCValue;
    private ThreeDigitsLCD avgSpeedValue;
    private ThreeDigitsLCD maxSpeedValue;
    private ThreeDigitsLCD tntValue;
    private ThreeDigitsLCD bigTntValue;
    private ThreeDigitsLCD bwValue;
    private ThreeDigitsLCD bigBwValue;
    private FourDigitsLCD btValue;
    private FourDigitsLCD bigBtValue;
    /**
     * speedSegments is scaled to the profile's maxSpeed, and bwSegments to the braking distance at
     * that speed. Both get one segment per matching limit from updateLimits, and activateLimit
     * sets those segments blinking.
     */
    private LCDProgressBar speedSegments, bwSegments;
    private TextView bigSpeedUnits;
    private TextView leftSpeedUnits;
    private TextView rightSpeedUnits;
    private TextView bwUnits;
    private TextView bigBwUnits;
    private TextView tripAUnits;
    private TextView tripBUnits;
    private TextView tripCUnits;
    private TextView avgUnits;
    private TextView maxUnits;
    private TextView tntUnits;
    private TextView bigTntUnits;
    private TextView bwMaxLabel;
    private TextView speedMaxLabel;

    private Button rainButton, snowButton, iceButton, townButton, highwayButton, hudButton;
    private ViewGroup centralContainer, mainSpeedoLayout;
    private RelativeLayout leftBottomContainer, rightBottomContainer;
    /**
     * The "settings" file holds the three widget indices and the trip C distance. The menu paths
     * and the show methods write through the shared editor with commit(), while processLocation
     * uses apply() on every fix.
     */
    private SharedPreferences settingsPrefs;
    private SharedPreferences.Editor settingsEditor;
    /**
     * activeColor paints a toggle that is on; it is set by updateDisplay and applyColors. Toggles
     * that are off are painted Color.GRAY rather than inactiveColor.
     */
    private int inactiveColor, activeColor;

    /**
     * The previous fix, from which distance and moving time are measured. It is null after
     * resetState or after restoring a playback fix, and the next fix then only becomes the
     * reference.
     */
    private Location lastLocation = null;

    /**
     * Latest speed in metres per second as given by Location.getSpeed, or 0 when the motion filter
     * reports no movement.
     */
    private float currentSpeed = 0;

    /**
     * currentSpeed converted to profile units; it feeds the speed readouts, narrator mode 1 and
     * the speed-type limits.
     */
    private int displaySpeed = 0;

    /**
     * avgSpeed is already in display units, while maxSpeed holds metres per second truncated to an
     * int and is converted only when shown.
     */
    private int avgSpeed = 0;
    private int maxSpeed = 0;

    /**
     * Kinetic energy on a grams-of-TNT scale, converted by weightGramsToOz for the current units.
     */
    private int tntEnergy = 0;

    /**
     * Metres covered while moving since the last reset; divided by movingTime it gives avgSpeed.
     */
    private int totalDistance = 0;

    /**
     * Trip distances in metres; each wraps to 0 past 9,999,000.
     */
    private int tripA = 0;
    private int tripB = 0;
    private int tripC = 0;
    /**
     * Milliseconds between consecutive fix times, summed only while currentSpeed is above 1.
     */
    private long movingTime = 0;

    /**
     * Inputs from the previous applyLimits call; -1 means there is none yet, which keeps the
     * crossing rules in checkLimit from firing.
     */
    private float previousSpeed = -1;
    private float previousBrakeDistance = -1;
    private float previousBrakeTime = -1;

    private boolean rainMode = false;
    private boolean snowMode = false;
    private boolean iceMode = false;
    private boolean townMode = false;
    private boolean highwayMode = false;
    private boolean hudMode = false;

    /**
     * roadFilter is 0 (none), 1 (town) or 2 (highway); conditionFilter is 1 (none), 2 (rain), 3
     * (snow) or 4 (ice). A limit applies when its place or weather equals the filter or is 0.
     */
    private int roadFilter = 0;
    private int conditionFilter = 1;

    /**
     * lastAlertSpeed is the last value narrated, which is speed or braking distance depending on
     * the narrator mode. alertCooldown counts timer ticks since then, and narration needs more
     * than 5.
     */
    private int lastAlertSpeed = -1;
    private int alertCooldown = 0;

    private boolean stateFlag = false;


    /**
     * All four central readouts share this listener; the digit index is ignored and any tap opens
     * the central widget menu.
     */
    DigitClickListener centralClickListener = new DigitClickListener()
    {
        @Override
        public void onDigitClick(View view, int index)
        {
            showCentralWidgetMenu(view);
        }
    };

    /**
     * Shared by the five left-container readouts; any tap opens the left widget menu.
     */
    DigitClickListener leftClickListener = new DigitClickListener()
    {
        @Override
        public void onDigitClick(View view, int index)
        {
            showLeftWidgetMenu(view);
        }
    };

    /**
     * Shared by the five right-container readouts; any tap opens the right widget menu.
     */
    DigitClickListener rightClickListener = new DigitClickListener()
    {
        @Override
        public void onDigitClick(View view, int index)
        {
            showRightWidgetMenu(view);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent; the result becomes the fragment's root view.
        View speedoView = inflater.inflate(R.layout.fragment_speedometer, null);

        // Each lookup is cast to its widget class, so the layout must declare matching types or a
        // ClassCastException is thrown here.
        bigSpeedValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_big_speed_value);
        leftSpeedValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_left_speed_value);
        rightSpeedValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_right_speed_value);
        tripAValue = (FourDigitsLCD)speedoView.findViewById(R.id.id_trip_a_value);
        tripBValue = (FourDigitsLCD)speedoView.findViewById(R.id.id_trip_b_value);
        tripCValue = (FourDigitsLCD)speedoView.findViewById(R.id.id_trip_c_value);
        avgSpeedValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_avg_speed_value);
        maxSpeedValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_max_speed_value);
        tntValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_tnt_value);
        bwValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_bw_value);
        btValue = (FourDigitsLCD)speedoView.findViewById(R.id.id_bt_value);
        bigTntValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_big_tnt_value);
        bigBwValue = (ThreeDigitsLCD)speedoView.findViewById(R.id.id_big_bw_value);
        bigBtValue = (FourDigitsLCD)speedoView.findViewById(R.id.id_big_bt_value);

        speedSegments = (LCDProgressBar)speedoView.findViewById(R.id.id_speed_segments);
        bwSegments = (LCDProgressBar)speedoView.findViewById(R.id.id_bw_segments);

        bigSpeedUnits = (TextView)speedoView.findViewById(R.id.id_big_speed_units);
        leftSpeedUnits = (TextView)speedoView.findViewById(R.id.id_left_speed_units);
        rightSpeedUnits = (TextView)speedoView.findViewById(R.id.id_right_speed_units);

        bwUnits = (TextView)speedoView.findViewById(R.id.id_bw_units);
        bigBwUnits = (TextView)speedoView.findViewById(R.id.id_big_bw_units);
        tripAUnits = (TextView)speedoView.findViewById(R.id.id_trip_a_units);
        tripBUnits = (TextView)speedoView.findViewById(R.id.id_trip_b_units);
        tripCUnits = (TextView)speedoView.findViewById(R.id.id_trip_c_units);
        avgUnits = (TextView)speedoView.findViewById(R.id.id_avg_units);
        maxUnits = (TextView)speedoView.findViewById(R.id.id_max_units);
        tntUnits = (TextView)speedoView.findViewById(R.id.id_tnt_units);
        bigTntUnits = (TextView)speedoView.findViewById(R.id.id_big_tnt_units);
        bwMaxLabel = (TextView)speedoView.findViewById(R.id.id_bw_max_label);
        speedMaxLabel = (TextView)speedoView.findViewById(R.id.id_speed_max_label);

        rainButton = (Button)speedoView.findViewById(R.id.id_rain_btn);
        snowButton = (Button)speedoView.findViewById(R.id.id_snow_btn);
        iceButton = (Button)speedoView.findViewById(R.id.id_ice_btn);
        townButton = (Button)speedoView.findViewById(R.id.id_town_btn);
        highwayButton = (Button)speedoView.findViewById(R.id.id_highway_btn);
        hudButton = (Button)speedoView.findViewById(R.id.id_hud_btn);



        centralContainer = (ViewGroup)speedoView.findViewById(R.id.id_central_container);

        leftBottomContainer = (RelativeLayout)speedoView.findViewById(R.id.id_left_bottom_container);
        rightBottomContainer = (RelativeLayout)speedoView.findViewById(R.id.id_right_bottom_container);

        // Widget groups that the show methods switch inside the three containers; the fields
        // themselves are declared further down the class.
        bigSpeedLayout = (LinearLayout)speedoView.findViewById(R.id.id_big_speed_layout);
        leftSpeedLayout = (LinearLayout)speedoView.findViewById(R.id.id_left_speed_layout);
        rightSpeedLayout = (LinearLayout)speedoView.findViewById(R.id.id_right_speed_layout);
        bwLayout =  (LinearLayout)speedoView.findViewById(R.id.id_bw_layout);
        btLayout = (LinearLayout)speedoView.findViewById(R.id.id_bt_layout);
        tntLayout = (LinearLayout)speedoView.findViewById(R.id.id_tnt_layout);
        accLayout = (LinearLayout)speedoView.findViewById(R.id.id_acc_layout);
        bigBwLayout = (LinearLayout)speedoView.findViewById(R.id.id_big_bw_layout);
        bigBtLayout = (LinearLayout)speedoView.findViewById(R.id.id_big_bt_layout);
        bigTntLayout = (LinearLayout)speedoView.findViewById(R.id.id_big_tnt_layout);
        bigAccLayout = (LinearLayout)speedoView.findViewById(R.id.id_big_acc_layout);
        avgLayout = (LinearLayout)speedoView.findViewById(R.id.id_avg_layout);
        maxLayout = (LinearLayout)speedoView.findViewById(R.id.id_max_layout);
        tripALayout = (LinearLayout)speedoView.findViewById(R.id.id_trip_a_layout);
        tripBLayout = (LinearLayout)speedoView.findViewById(R.id.id_trip_b_layout);
        tripCLayout = (LinearLayout)speedoView.findViewById(R.id.id_trip_c_layout);



        mainSpeedoLayout = (ViewGroup)speedoView.findViewById(R.id.id_main_speedo_layout);

        // onClick tells the six buttons apart by view id.
        rainButton.setOnClickListener(this);
        snowButton.setOnClickListener(this);
        iceButton.setOnClickListener(this);
        townButton.setOnClickListener(this);
        highwayButton.setOnClickListener(this);
        hudButton.setOnClickListener(this);

        // Every toggle starts gray (off); applyColors later repaints them from the saved filters.
        rainButton.setTextColor(Color.GRAY);
        snowButton.setTextColor(Color.GRAY);
        iceButton.setTextColor(Color.GRAY);
        townButton.setTextColor(Color.GRAY);
        highwayButton.setTextColor(Color.GRAY);
        hudButton.setTextColor(Color.GRAY);


        // Braking time is a fractional float, so both braking-time readouts use decimal mode.
        btValue.setDecimalMode(true);
        bigBtValue.setDecimalMode(true);

        // Three-digit readouts register through setClickListener and four-digit ones through
        // setOnDigitClickListener, both with the same DigitClickListener.
        bigSpeedValue.setClickListener(centralClickListener);
        bigBwValue.setClickListener(centralClickListener);
        bigBtValue.setOnDigitClickListener(centralClickListener);

        bigTntValue.setClickListener(centralClickListener);

        bwValue.setClickListener(leftClickListener);
        avgSpeedValue.setClickListener(leftClickListener);
        maxSpeedValue.setClickListener(leftClickListener);
        tntValue.setClickListener(leftClickListener);
        leftSpeedValue.setClickListener(leftClickListener);

        btValue.setOnDigitClickListener(rightClickListener);
        tripAValue.setOnDigitClickListener(rightClickListener);
        tripBValue.setOnDigitClickListener(rightClickListener);
        tripCValue.setOnDigitClickListener(rightClickListener);
        rightSpeedValue.setClickListener(rightClickListener);

        // Preferences are opened here, before resetState (which reads trip C) and before the show
        // calls below (which write through settingsEditor).
        settingsPrefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        settingsEditor = settingsPrefs.edit();

        // Defaults 7, 3 and 4 pick the big speed, braking distance and braking time widgets
        // through toLayoutId. An unknown stored index maps to -1, and the show methods return
        // without change when the lookup gives null.
        int central = toLayoutId(settingsPrefs.getInt("central_indicator", 7));
        int left = toLayoutId(settingsPrefs.getInt("left_indicator", 3));
        int right = toLayoutId(settingsPrefs.getInt("right_indicator", 4));

        // Trip C is kept across runs in preferences, trip A only in the instance-state bundle, and
        // trip B by the profiles fragment.
        tripC = settingsPrefs.getInt("trip_c_value", 0);

        // Reads back the keys written by onSaveInstanceState, so both methods must keep the same
        // key for each field.
        if (savedInstanceState != null)
        {
            currentSpeed = savedInstanceState.getFloat("ctrl0", 0);
            displaySpeed = savedInstanceState.getInt("ctrl1", 0);
            avgSpeed     = savedInstanceState.getInt("ctrl2", 0);
            maxSpeed     = savedInstanceState.getInt("ctrl3", 0);
            tntEnergy    = savedInstanceState.getInt("ctrl4", 0);
            totalDistance= savedInstanceState.getInt("ctrl5", 0);
            tripA        = savedInstanceState.getInt("ctrl6", 0);
            movingTime   = savedInstanceState.getLong("ctrl7", 0);
            previousSpeed    = savedInstanceState.getFloat("ctrl8", 0);
            previousBrakeDistance    = savedInstanceState.getFloat("ctrl9", 0);
            previousBrakeTime = savedInstanceState.getFloat("ctrl10", 0);

            rainMode = savedInstanceState.getBoolean("ctrl12", false);
            snowMode = savedInstanceState.getBoolean("ctrl13", false);
            iceMode = savedInstanceState.getBoolean("ctrl14", false);
            townMode = savedInstanceState.getBoolean("ctrl15", false);
            highwayMode = savedInstanceState.getBoolean("ctrl16", false);
            hudMode = savedInstanceState.getBoolean("ctrl17", false);

            roadFilter = savedInstanceState.getInt("ctrl18", 0);
            conditionFilter = savedInstanceState.getInt("ctrl19", 0);

            lastAlertSpeed = savedInstanceState.getInt("ctrl20", 0);
            alertCooldown = savedInstanceState.getInt("ctrl21", 0);
            alertTimer = savedInstanceState.getFloat("ctrl22", 0);

            lastLocation = savedInstanceState.getParcelable("ctrl23");

            playbackFix = savedInstanceState.getBoolean("ctrl24", false);

            // A playback fix must not become the distance reference for live fixes; dropping it
            // makes the next live fix only set lastLocation.
            if (playbackFix)
                lastLocation = null;
        }
        else
        {
            // With no saved state, counters are cleared and trip B and trip C are reloaded from
            // their owners.
            resetState();
        }

        // Each call also writes its index back to settings.
        showLeftWidget((ViewGroup)speedoView.findViewById(left));
        // Each show call hides every leaf in its container before showing the stored widget, so
        // the call order across containers does not matter.
        showRightWidget((ViewGroup)speedoView.findViewById(right));
        showCentralWidget((ViewGroup)speedoView.findViewById(central));


        ((MainActivity)getActivity()).setReadyFlag(16);


        return speedoView;
    }


    /**
     * Refreshes the bar maxima, trip B and the stored readouts from the active profile without
     * waiting for a new fix. It logs and returns when there is no profile.
     */
    public void updateDisplay()
    {
        SpeedProfile s = ((MainActivity)getActivity()).getProfilesFragment().getActiveProfile();

        if (s == null)
        {
            Logger.error("CTRL final init: profile is zero!!!");
            return;
        }

        // Apply hint factor(s)
        float hintFactor = getRoadFactor(s);

        speedSegments.setMaxProgress(s.maxSpeed);
        speedMaxLabel.setText(String.valueOf(s.maxSpeed));

        // The bar maximum is the full braking distance at the profile's maximum speed, converted
        // to metres per second, with the current road factor, reaction time and brake activation
        // time.
        int bw = (int) CalcWrapper.calcFullBrakeWay(CalcWrapper.toMpsFromKmhOrMph(s.maxSpeed, s.units), hintFactor, s.driverReactionTime, s.breakActivationTime);
        bwSegments.setMaxProgress(bw);
        bwMaxLabel.setText(String.valueOf(bw));

        // The profiles fragment owns trip B, so a value set there replaces this fragment's copy.
        tripB = ((MainActivity)getActivity()).getProfilesFragment().getTrip();

        // A restored HUD mode turns flipping on; this path never turns it off.
        if (hudMode)
        {
            ((MainActivity)getActivity()).setFlipped(true);
        }

        avgSpeedValue.setValue(avgSpeed);

        // maxSpeed is stored in metres per second, so it is converted here like in
        // processLocation.
        maxSpeedValue.setValue(CalcWrapper.mpsToKmhOrMph(maxSpeed, s.units));

        // Integer division drops partial kilometres before conversion: 1999 m gives 1.
        tripAValue.setValue(CalcWrapper.kmToMileOrKm(tripA/1000, s.units));
        tripBValue.setValue(CalcWrapper.kmToMileOrKm(tripB/1000, s.units));
        tripCValue.setValue(CalcWrapper.kmToMileOrKm(tripC/1000, s.units));

        // The profile's mainColor theme supplies the toggle colours until applyColors replaces
        // them.
        ButtonStyle ms = ((MainActivity)getActivity()).getProfilesFragment().getColorTheme(s.mainColor);

        inactiveColor = ms.selectedTextColor;
        activeColor = ms.textColor;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Runs each time the fragment is shown again and posts the mode message.
        if (hidden == false)
        {
            Informer.showMessage(getString(R.string.str_ctrl_mode));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle dest)
    {
        // Keys "ctrl0" to "ctrl25" mirror the reads in onCreateView.
        super.onSaveInstanceState(dest);

        dest.putFloat("ctrl0", currentSpeed);
        dest.putInt("ctrl1", displaySpeed);
        dest.putInt("ctrl2", avgSpeed);
        dest.putInt("ctrl3", maxSpeed);
        dest.putInt("ctrl4", tntEnergy);
        dest.putInt("ctrl5", totalDistance);
        dest.putInt("ctrl6", tripA);
        dest.putLong("ctrl7", movingTime);
        dest.putFloat("ctrl8", previousSpeed);
        dest.putFloat("ctrl9", previousBrakeDistance);
        dest.putFloat("ctrl10", previousBrakeTime);

        dest.putBoolean("ctrl12", rainMode);
        dest.putBoolean("ctrl13", snowMode);
        dest.putBoolean("ctrl14", iceMode);
        dest.putBoolean("ctrl15", townMode);
        dest.putBoolean("ctrl16", highwayMode);
        dest.putBoolean("ctrl17", hudMode);

        dest.putInt("ctrl18", roadFilter);
        dest.putInt("ctrl19", conditionFilter);

        dest.putInt("ctrl20", lastAlertSpeed);
        dest.putInt("ctrl21", alertCooldown);
        dest.putFloat("ctrl22", alertTimer);

        // Location is Parcelable, so the whole fix is stored; the restore drops it again when
        // ctrl24 is true.
        dest.putParcelable("ctrl23", lastLocation);

        dest.putBoolean("ctrl24", playbackFix);

        dest.putBoolean("ctrl25", stateFlag);
    }



    private void showRightWidgetMenu(View view)
    {
        // Anchored at the tapped readout. Show items swap the right widget, and reset items zero
        // one trip at its owner; handled items return true and others return false.
        PopupMenu rwm = new PopupMenu(getContext(), view);

        rwm.inflate(R.menu.right_widget_menu_w_speed);

        rwm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.id_show_trip_a:
                    {
                        showRightWidget(tripALayout);
                        return true;
                    }

                    case R.id.id_show_trip_b:
                    {
                        showRightWidget(tripBLayout);
                        return true;
                    }

                    case R.id.id_show_trip_c:
                    {
                        showRightWidget(tripCLayout);
                        return true;
                    }

                    case R.id.id_reset_trip_a:
                    {
                        // Trip A lives only in this fragment and its saved state, so zeroing the
                        // field and the readout is enough.
                        tripA = 0;
                        tripAValue.setValue(tripA);

                        return true;
                    }

                    case R.id.id_reset_trip_b:
                    {
                        // Trip B is pushed back to the profiles fragment so that updateDisplay,
                        // which reads it from there, sees 0 as well.
                        tripB = 0;
                        ((MainActivity)getActivity()).getProfilesFragment().setTrip(tripB);
                        tripBValue.setValue(tripB);
                        return true;
                    }

                    case R.id.id_reset_trip_c:
                    {
                        tripC = 0;

                        // commit() writes synchronously, so the reset is already stored before the
                        // next fix.
                        settingsEditor.putInt("trip_c_value", tripC);
                        settingsEditor.commit();

                        tripCValue.setValue(tripC);
                        return true;
                    }

                    case R.id.id_show_bt:
                    {
                        showRightWidget(btLayout);
                        return true;
                    }

                    case R.id.id_show_speed_from_right:
                    {
                        showRightWidget(rightSpeedLayout);
                        return true;
                    }

                    default:
                        return false;
                }
            }
        });
        rwm.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            @Override
            public void onDismiss(PopupMenu menu)
            {
            }
        });

        rwm.show();
    }

    private void showLeftWidgetMenu(View view)
    {
        // Show items swap the left widget; the two reset items zero the average or the maximum
        // speed.
        PopupMenu lwm = new PopupMenu(getContext(), view);
        lwm.inflate(R.menu.left_widget_menu_w_speed);
        lwm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.id_show_bw:
                    {
                        showLeftWidget(bwLayout);

                        return true;
                    }

                    case R.id.id_show_tnt_equivalent:
                    {
                        showLeftWidget(tntLayout);
                        return true;
                    }

                    case R.id.id_show_avg_speed:
                    {
                        showLeftWidget(avgLayout);
                        return true;
                    }

                    case R.id.id_show_max_speed:
                    {
                        showLeftWidget(maxLayout);
                        return true;
                    }

                    case R.id.id_show_speed_from_left:
                    {
                        showLeftWidget(leftSpeedLayout);
                        return true;
                    }

                    case R.id.id_reset_avg_speed:
                    {
                        // Only avgSpeed is zeroed. totalDistance and movingTime keep their values,
                        // so the next fix with movingTime above 0 recomputes the average from
                        // them.
                        avgSpeed = 0;
                        avgSpeedValue.setValue(avgSpeed);
                        return true;
                    }

                    case R.id.id_reset_max_speed:
                    {
                        // With maxSpeed at 0, any fix with a positive speed sets a new maximum.
                        maxSpeed = 0;
                        maxSpeedValue.setValue(maxSpeed);
                        return true;
                    }

                    default:
                        return false;
                }
            }
        });
        lwm.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            @Override
            public void onDismiss(PopupMenu menu)
            {
            }
        });

        lwm.show();
    }


    /**
     * Recurses through nested groups and sets the state only on leaf views. The groups keep their
     * own visibility, so a hidden widget's group remains while its contents disappear.
     */
    public void setChildrenVisibility(ViewGroup parent, int state)
    {
        for( int i = parent.getChildCount() - 1; i >= 0; --i )
        {
            final View child = parent.getChildAt(i);
            if( child instanceof ViewGroup )
            {
                setChildrenVisibility((ViewGroup)child, state);
            }
            else
            {
                child.setVisibility(state);
            }
        }
    }

    // Shows the given widget in the right bottom container
    private void showRightWidget(ViewGroup widget)
    {
        // A null widget, such as an unmatched stored index, leaves the container untouched and
        // writes nothing.
        if (widget == null)
            return;

        // Every leaf in the container is hidden first, so only the chosen widget's leaves stay
        // visible. bringChildToFront raises the widget when it is a direct child of the container.
        setChildrenVisibility(rightBottomContainer, View.GONE);

        rightBottomContainer.bringChildToFront(widget);

        setChildrenVisibility(widget, View.VISIBLE);



        // Stores the index from toIndicatorIndex, which is -1 for an unmapped layout; onCreateView
        // turns it back into a layout id through toLayoutId.
        settingsEditor.putInt("right_indicator", toIndicatorIndex(widget.getId()) );
        settingsEditor.commit();
    }


    // Shows the given widget in the left bottom container
    private void showLeftWidget(ViewGroup widget)
    {
        // Same steps as showRightWidget, applied to the left container and the "left_indicator"
        // key.
        if (widget == null)
            return;

        setChildrenVisibility(leftBottomContainer, View.GONE);

        leftBottomContainer.bringChildToFront(widget);

        setChildrenVisibility(widget, View.VISIBLE);

        settingsEditor.putInt("left_indicator", toIndicatorIndex(widget.getId()) );
        settingsEditor.commit();
    }


    private void showCentralWidgetMenu(View view)
    {
        // Offers only the four large widgets; any choice goes through showCentralWidget.
        PopupMenu cwm = new PopupMenu(getContext(), view);

        cwm.inflate(R.menu.central_widget_menu);
        cwm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.id_show_big_speed:
                    {
                        showCentralWidget(bigSpeedLayout);

                        return true;
                    }

                    case R.id.id_show_big_bw:
                    {
                        showCentralWidget(bigBwLayout);
                        return true;
                    }

                    case R.id.id_show_big_bt:
                    {
                        showCentralWidget(bigBtLayout);
                        return true;
                    }

                    case R.id.id_show_big_tnt:
                    {
                        showCentralWidget(bigTntLayout);
                        return true;
                    }

                    default:
                        return false;
                }
            }
        });


        cwm.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            @Override
            public void onDismiss(PopupMenu menu)
            {
            }
        });

        cwm.show();
    }


    public void showCentralWidget(ViewGroup widget)
    {
        // Public, unlike the side variants, but with the same hide-all, raise and show steps,
        // storing "central_indicator".
        if (widget == null)
            return;
        setChildrenVisibility(centralContainer, View.GONE);

        centralContainer.bringChildToFront(widget);

        setChildrenVisibility(widget, View.VISIBLE);

        settingsEditor.putInt("central_indicator", toIndicatorIndex(widget.getId()) );
        settingsEditor.commit();
    }


    /**
     * Located in onCreateView and handed to the show methods by the menus and the stored indices.
     */
    private LinearLayout bigSpeedLayout, leftSpeedLayout, rightSpeedLayout, bwLayout, btLayout, tntLayout, accLayout, bigBwLayout,
            bigBtLayout, bigTntLayout, bigAccLayout, avgLayout, maxLayout, tripALayout, tripBLayout, tripCLayout;


    private float getRoadFactor(SpeedProfile s)
    {
        // Ice takes precedence over snow, and snow over rain; with no flag set, the profile's
        // plain deceleration is used. With rainMode and iceMode both true, decelerationIce is
        // returned, and a null profile gives 0.
        if (s == null)
            return 0;

        float roadHintFactor = s.deceleration;

        if (iceMode)
        {
            roadHintFactor = s.decelerationIce;
        }
        else
        {
            if (snowMode)
            {
                roadHintFactor = s.decelerationSnow;
            }
            else
            {
                if (rainMode)
                    roadHintFactor = s.decelerationWet;
            }
        }

        return roadHintFactor;
    }

    public void onLocationChanged(Location loc)
    {
        // Live fixes always go through the motion filter and update the stored trips.
        processLocation(loc, false);
    }

    private boolean playbackFix = false;

    public void processLocation(Location loc, boolean fromPlayback)
    {
        // loc is read in the log message, so it must not be null even on this early return.
        if (getActivity() == null || ((MainActivity)getActivity()).getProfilesFragment() == null)
        {
            Logger.debug("CTRL.onLocationChanged: essentials are zero!   time " + String.valueOf(loc.getTime()) + "   loc.speed " + String.valueOf(loc.getSpeed()));

            return;
        }

        // fromPlayback is true for fixes that should not persist trip values and should bypass the
        // motion filter. It is saved with the state, and on restore a true value drops lastLocation.
        playbackFix = fromPlayback;

        // A missing profile stops processing before any counter changes, so the fix is not used as
        // a reference either.
        SpeedProfile s = ((MainActivity)getActivity()).getProfilesFragment().getActiveProfile();


        if (s == null)
        {
            Logger.error("CTRL.onLocationChanged: profile is zero!!!");
            return;
        }


        currentSpeed = loc.getSpeed();

        boolean motionFilterEnabled = ((MainActivity) getActivity()).getGlobalSettingsFragment().isMotionFilterEnabled();


        // The filter zeroes only currentSpeed; loc keeps its own speed. Playback fixes skip the
        // detector entirely.
        if (motionFilterEnabled && fromPlayback == false)
        {
            if (((MainActivity) getActivity()).getMotionDetector().isMoving() == false)
            {
                Logger.debug("CTRL.onLocationChanged: resetting speed to zero.   time " + String.valueOf(loc.getTime()) + "   loc.speed " + String.valueOf(loc.getSpeed()));
                currentSpeed = 0;
            }
        }



        Logger.debug("CTRL.onLocationChanged: loc.speed = " + String.valueOf(loc.getSpeed()) + "    speed = " + String.valueOf(currentSpeed));


        if (lastLocation != null)
        {
            // Fixes at or below 1 m/s add neither distance nor time. Each += truncates the total
            // to an int, so 100 m plus 12.7 m gives 112.
            if (currentSpeed > 1)
            {
                totalDistance += loc.distanceTo(lastLocation);
                tripA += loc.distanceTo(lastLocation);
                tripB += loc.distanceTo(lastLocation);
                tripC += loc.distanceTo(lastLocation);
                // A time of 1 marks a fix zeroed by checkStaleLocation, which holds no clock value.
                if (lastLocation.getTime() != 1)
                    movingTime += loc.getTime() - lastLocation.getTime();
            }
        }

        // The reference advances on every fix, including slow ones, so distance covered while slow
        // is never added later.
        lastLocation = loc;

        // 9999 * 1000 is 9,999,000 m; past it a trip restarts at 0, keeping within 9999 km.
        if (tripA > 9999 * 1000)
            tripA = 0;
        if (tripB > 9999 * 1000)
            tripB = 0;
        if (tripC > 9999 * 1000)
            tripC = 0;

        displaySpeed = CalcWrapper.mpsToKmhOrMph(currentSpeed, s.units);

        bigSpeedValue.setValue(displaySpeed);
        leftSpeedValue.setValue(displaySpeed);
        rightSpeedValue.setValue(displaySpeed);

        speedSegments.setMaxProgress( s.maxSpeed );

        speedMaxLabel.setText(String.valueOf((int)s.maxSpeed));

        // The bar's progress and its maximum (s.maxSpeed) are both in display units.
        speedSegments.setProgress( CalcWrapper.mpsToKmhOrMph(currentSpeed, s.units) );

        // The comparison uses the float speed but stores it truncated: 27.9 m/s is kept as 27, and
        // a later 27.5 rewrites the same 27.
        if(maxSpeed < currentSpeed)
        {
            maxSpeed = (int) currentSpeed;
            maxSpeedValue.setValue(CalcWrapper.mpsToKmhOrMph(maxSpeed, s.units));
        }

        tripAValue.setValue(CalcWrapper.kmToMileOrKm(tripA/1000, s.units));
        tripBValue.setValue(CalcWrapper.kmToMileOrKm(tripB/1000, s.units));
        tripCValue.setValue(CalcWrapper.kmToMileOrKm(tripC/1000, s.units));

        // Playback fixes leave stored trips alone. apply() writes asynchronously because this runs
        // on every fix.
        if (fromPlayback == false)
        {
            settingsEditor.putInt("trip_c_value", tripC);
            settingsEditor.apply();

            ((MainActivity) getActivity()).getProfilesFragment().setTrip(tripB);
        }

        if (movingTime > 0)
        {
            // totalDistance/100*100 is integer math that rounds down to whole hundreds of metres:
            // 1250 m becomes 1200, and over 60000 ms (60 s) that is 20 m/s before unit conversion.
            // The movingTime check avoids dividing by 0.
            avgSpeed = CalcWrapper.mpsToKmhOrMph( (totalDistance/100*100)/(movingTime/1000.0f), s.units);
            avgSpeedValue.setValue(avgSpeed);
        }

        // Apply hint factor(s)
        float hintFactor = getRoadFactor(s);

        // The readouts and narration get this value truncated to an int, while the bar gets the
        // float.
        float bw = CalcWrapper.calcFullBrakeWay(CalcWrapper.meterToYardOrMeter(currentSpeed, s.units),
            hintFactor, s.driverReactionTime, s.breakActivationTime);



        bwValue.setValue((int)bw);
        bigBwValue.setValue((int)bw);

        // Recomputed on each fix, so a weather toggle rescales the bar at the next fix.
        int maxBw = (int) CalcWrapper.calcFullBrakeWay(CalcWrapper.toMpsFromKmhOrMph(s.maxSpeed, s.units),
                hintFactor, s.driverReactionTime, s.breakActivationTime);


        bwSegments.setMaxProgress(maxBw);
        bwMaxLabel.setText(String.valueOf(maxBw));
        bwSegments.setProgress(bw);

        float bt = 0;

        // At standstill bt stays 0 rather than showing only the reaction and activation times. The
        // test uses displaySpeed, so speeds that round to 0 in display units count as stopped.
        if (displaySpeed > 0)
            bt = CalcWrapper.calcBT(CalcWrapper.meterToYardOrMeter(currentSpeed, s.units), hintFactor) + s.driverReactionTime + s.breakActivationTime;


        btValue.setValue(bt);
        bigBtValue.setValue(bt);

        float m = CalcWrapper.weightToKgOrLb(s.weight, s.units);

        // Kinetic energy m * v^2 / 2 in joules, expressed in grams of TNT (4184 J each)
        tntEnergy = (int)(m * currentSpeed * currentSpeed / 2 / 4184);

        tntEnergy = (int)CalcWrapper.weightGramsToOz(tntEnergy, s.units);

        tntValue.setValue(tntEnergy);
        bigTntValue.setValue(tntEnergy);

        // Must run after displaySpeed, bw and bt are computed, since those are the values the
        // limits compare.
        applyLimits(displaySpeed, bw, bt);

        // Narrator mode 1 announces speed, mode 2 announces braking distance
        if (s.narrator == 1)
        {
            // With a step of 10, a last value of 50 and a new speed of 61, the difference 11
            // reaches the step and is narrated once alertCooldown exceeds 5. A drop to 0 is
            // narrated whatever the step, and narrating zeroes the cooldown.
            if ((Math.abs(displaySpeed - lastAlertSpeed) >= s.narratorStep || (displaySpeed == 0 && lastAlertSpeed != 0)) && alertCooldown > 5)
            {
                SpeechQueue.getInstance().queueSound( displaySpeed, 1, 2, 1000);

                lastAlertSpeed = displaySpeed;
                alertCooldown = 0;
            }

        }
        else
        {
            if (s.narrator == 2)
            {
                // Same test as mode 1, applied to the truncated braking distance.
                if ( (Math.abs((int)bw - lastAlertSpeed) >= (int)s.narratorStep || ((int)bw == 0 && lastAlertSpeed != 0) ) && alertCooldown > 5)
                {
                    SpeechQueue.getInstance().queueSound( (int)bw, 1, 2, 1000);

                    lastAlertSpeed = (int)bw;
                    alertCooldown = 0;
                }
            }
        }
    }


    // Limit types: 0 speed, 1 braking distance, 3 braking time; type 2 is not checked
    private void applyLimits(int speed, float brakeDistance, float brakeTime)
    {
        // With no limits array the method returns before updating the previous values, so the next
        // call still compares against older ones.
        AlertProfile[] l = ((MainActivity)getActivity()).getProfilesFragment().getActiveLimits();

        if (l == null)
            return;

        for (int i = 0; i < l.length; i++)
        {
            // The array ends at its first null entry; anything after it is ignored.
            if (l[i] == null)
                break;

            // A place or weather of 0 matches every filter value.
            if ( !(l[i].place == roadFilter || l[i].place == 0) )
                continue;

            if ( !(l[i].weather == conditionFilter || l[i].weather == 0) )
                    continue;

            // Type 2 is skipped before the switch, so it never reaches checkLimit. Any other
            // unlisted type gets 0 for both values.
            if (l[i].limitParam == 2)
                continue;

            float newSpeed = 0;
            float oldSpeed = 0;

            switch (l[i].limitParam)
            {
                case 0:
                {
                    newSpeed = speed;
                    oldSpeed = previousSpeed;
                    break;
                }
                case 1:
                {
                    newSpeed = brakeDistance;
                    oldSpeed = previousBrakeDistance;
                    break;
                }
                case 3:
                {
                    newSpeed = brakeTime;
                    oldSpeed = previousBrakeTime;
                    break;
                }
                default:
                    break;
            }

            checkLimit(l[i], i, newSpeed, oldSpeed);
        }

        // The previous values are updated only after the loop, so every limit in one call compares
        // against the same old reading.
        previousSpeed = speed;
        previousBrakeDistance = brakeDistance;
        previousBrakeTime = brakeTime;
    }


    // Rules: 0 crossing upwards, 1 crossing downwards, 2 above limit, 3 below limit; -1 means no previous value
    private void checkLimit(AlertProfile alert, int index, float newSpeed, float oldSpeed)
    {
        // A crossing rule fires only on the fix where the crossing happens. For a limit of 90,
        // going from 88 to 92 activates blinking, and the next fix from 92 to 95 deactivates it.
        // Comparisons are strict, so landing exactly on 90 is not a crossing. With oldSpeed at -1,
        // rules 0 and 1 fall through to branches that do not match, so the segment is left as it
        // is.
        if (alert.rule == 0 && oldSpeed != -1)
        {
            if (oldSpeed < alert.limitValue && newSpeed > alert.limitValue)
            {
                // index is the alert's position in the profile array and is appended to the
                // message. It is not alert.id.
                alert.selected = true;

                // The appended number is the loop position i from applyLimits, which matches the
                // segment index given in updateLimits.
                Informer.showMessage(getResources().getString(R.string.str_limit_violation_prio) + String.valueOf(index));

                // Crossing rules pass true and level rules pass false. activateLimit passes
                // this flag on as the segment's blinking.
                activateLimit(alert, true);
            }
            else
            {
                deactivateLimit(alert);
                alert.selected = false;
            }
        }
        else
        {
            if (alert.rule == 1 && oldSpeed != -1)
            {
                // Mirror of rule 0 for a downward crossing: going from 92 to 88 across 90
                // triggers.
                if (oldSpeed > alert.limitValue && newSpeed < alert.limitValue)
                {
                    alert.selected = true;

                    Informer.showMessage(getResources().getString(R.string.str_limit_violation_prio) + String.valueOf(index));

                    activateLimit(alert, true);
                }
                else
                {
                    deactivateLimit(alert);
                    alert.selected = false;
                }
            }
            else
            {
                // Level rules fire again on every fix while the condition holds, so the message
                // repeats each fix; sound repeats are limited by alertTimer in activateLimit.
                if (alert.rule == 2)
                {
                    if (newSpeed > alert.limitValue)
                    {
                        alert.selected = true;

                        Informer.showMessage(getResources().getString(R.string.str_limit_violation_prio) + String.valueOf(index));

                        activateLimit(alert, false);
                    }
                    else
                    {
                        deactivateLimit(alert);
                        alert.selected = false;
                    }
                }
                else
                {
                    if (alert.rule == 3)
                    {
                        // Rule 3 is the level version of a downward limit: every fix below
                        // limitValue triggers.
                        if (newSpeed < alert.limitValue)
                        {
                            alert.selected = true;

                            Informer.showMessage(getResources().getString(R.string.str_limit_violation_prio) + String.valueOf(index));

                            activateLimit(alert, false);
                        }
                        else
                        {
                            deactivateLimit(alert);
                            alert.selected = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Set to a sound's duration when a warning plays; onTimerTick lowers it by 0.250 per tick, and
     * a new warning sound needs it at 0 or below.
     */
    private float alertTimer = 0;

    // Called periodically; the alert timer counts down in quarter-second steps
    public void onTimerTick()
    {
        // checkStaleLocation may call processLocation within this tick, before alertCooldown and
        // alertTimer advance.
        speedSegments.toggleBlink();
        bwSegments.toggleBlink();

        checkStaleLocation();

        alertCooldown++;
        alertTimer -= 0.250;
    }

    private void checkStaleLocation()
    {
        // A time of 1 marks a fix that was already zeroed, which stops the same fix from being
        // zeroed again on every tick.
        if (lastLocation != null && lastLocation.getTime() != 1)
        {
            // Compares the fix time with the wall clock; 2000 ms or more without a new fix counts
            // as stale.
            if ( (System.currentTimeMillis() - lastLocation.getTime()) >= 2000)
            {
                Logger.debug("CTRL: no location events in prior 2 secs");

                if (((MainActivity) getActivity()).getMotionDetector().isMoving() == false)
                {
                    // The stored Location is changed in place, so processLocation sees loc equal
                    // to lastLocation with speed 0. It adds no distance, shows 0 and runs the
                    // limits and narration at 0.
                    lastLocation.setTime(1);
                    lastLocation.setSpeed(0);
                    processLocation(lastLocation, false);

                    Logger.debug("CTRL: zeroing speed");
                }
            }
        }
    }


    // Indication types: 0 visual and sound, 1 visual only, 2 sound only
    void activateLimit(AlertProfile alert, boolean blink)
    {
        // Without an active profile nothing is shown or played.
        if (((MainActivity)getActivity()).getProfilesFragment().getActiveProfile() == null)
        {
            Logger.error("CTRL tovs: profile is zero!!!");
            return;
        }

        // Types 0 and 1 use the bar: the segment with alert.id blinks when blink is true and stays
        // steady otherwise. Type 3 has no bar, so it gets no visual change.
        if (alert.indicationType == 0 || alert.indicationType == 1)
        {
            switch (alert.limitParam)
            {
                case 0:
                {
                    speedSegments.setSegmentBlinking(alert.id, blink);
                    break;
                }
                case 1:
                {
                    bwSegments.setSegmentBlinking(alert.id, blink);
                    break;
                }
                case 3:
                {
                    break;
                }
                default:
                    break;
            }
        }

        // Types 0 and 2 use sound, and only once the previous warning's alertTimer has run out.
        if ( (alert.indicationType == 0 || alert.indicationType == 2) && alertTimer <= 0)
        {
            int warningAudioId = alert.warnSoundId;


            // Sound 37 is spoken as a phrase chosen by the limit type
            if (alert.warnSoundId == 37)
            {
                // The timer takes the duration of sound 37 itself, whichever phrase is spoken
                // after it.
                alertTimer = SoundManager.getInstance().getSoundDuration(warningAudioId);

                // Each limit type selects its own phrase id; any other type sets the timer but
                // speaks nothing.
                switch (alert.limitParam)
                {
                    case 0:
                    {
                        SpeechQueue.getInstance().speakPhrase(37, AlertProfile.getVolumeForIndex(alert.volume), 1, 3000);
                        break;
                    }
                    case 1:
                    {
                        SpeechQueue.getInstance().speakPhrase(38, AlertProfile.getVolumeForIndex(alert.volume), 1, 3000);
                        break;
                    }
                    case 2:
                    {
                        SpeechQueue.getInstance().speakPhrase(40, AlertProfile.getVolumeForIndex(alert.volume), 1, 3000);
                        break;
                    }
                    case 3:
                    {
                        SpeechQueue.getInstance().speakPhrase(39, AlertProfile.getVolumeForIndex(alert.volume), 1, 3000);
                        break;
                    }
                    default:
                        break;
                }
            }
            else
            {
                alertTimer = SoundManager.getInstance().getSoundDuration(warningAudioId);
                // Any other sound id is played directly at the volume mapped from the alert's
                // volume index.
                SoundManager.getInstance().playSoundByIndex(warningAudioId, AlertProfile.getVolumeForIndex(alert.volume));
            }
        }
    }

    void deactivateLimit(AlertProfile alert)
    {
        // Without an active profile the segment is left in its current state.
        if (((MainActivity)getActivity()).getProfilesFragment().getActiveProfile() == null)
        {
            Logger.error("CTRL tofvs: profile is zero!!!");
            return;
        }

        // setSegmentOn returns the segment to steady. checkLimit calls this on every check that
        // does not trigger, so blinking stops as soon as the condition fails.
        switch (alert.limitParam)
        {
            case 0:
            {
                speedSegments.setSegmentOn(alert.id);
                break;
            }
            case 1:
            {
                bwSegments.setSegmentOn(alert.id);
                break;
            }
            case 3:
            {
                break;
            }
            default:
                break;
        }
    }


    public void updateLimits()
    {
        // Called after filter changes; it clears and rebuilds both bars, so limits that no longer
        // match the filters lose their segments.
        if (((MainActivity)getActivity()).getProfilesFragment() == null)
            return;

        AlertProfile[] l = ((MainActivity)getActivity()).getProfilesFragment().getActiveLimits();

        // speedSegments is null until onCreateView runs, and this returns before touching the bars
        // in that case.
        if (l == null || speedSegments == null)
        {
            Logger.error("CTRL ulv: limits are zero!!!");
            return;
        }

        speedSegments.clear();
        bwSegments.clear();

        SpeedProfile s = ((MainActivity)getActivity()).getProfilesFragment().getActiveProfile();

        // The bars are already cleared at this point, so a missing profile leaves them empty.
        if (s == null)
        {
            Logger.error("CTRL ulv: profile is zero!!!");
            return;
        }

        for (int i = 0; i < l.length; i++)
        {
            if (l[i] == null)
                break;

            if ( !(l[i].place == roadFilter || l[i].place == 0) )
                continue;

            if ( !(l[i].weather == conditionFilter || l[i].weather == 0) )
                continue;

            // warnColor picks a theme whose textColor and selectedTextColor colour the segment.
            ButtonStyle ms = ((MainActivity) getActivity()).getProfilesFragment().getColorTheme(l[i].warnColor);

            switch(l[i].limitParam)
            {
                case 0:
                {
                    // Passes id for later blinking calls, limitValue for its position, and i so
                    // the segment shares the index shown in limit messages.
                    speedSegments.addSegment(l[i].id, l[i].limitValue, ms.textColor, ms.selectedTextColor, i);
                    break;
                }

                case 1:
                {
                    bwSegments.addSegment(l[i].id, l[i].limitValue, ms.textColor, ms.selectedTextColor, i);
                    break;
                }

                case 2:
                {
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Sound 44 plays on every tap when the global setting allows it.
        if (((MainActivity)getActivity()).getGlobalSettingsFragment().isButtonPressSound())
            SoundManager.getInstance().playSound(44);

        switch (v.getId())
        {
            case R.id.id_rain_btn:
            {
                // Rain, snow and ice are mutually exclusive. Turning rain on sets conditionFilter
                // 2 and turns snow and ice off, and tapping it again sets conditionFilter back to
                // 1.
                if (rainMode)
                {
                    rainMode = false;
                    conditionFilter = 1;
                    rainButton.setTextColor(Color.GRAY);
                }
                else
                {
                    rainMode = true;
                    conditionFilter = 2;
                    snowMode = false;
                    iceMode = false;
                    rainButton.setTextColor(activeColor);
                    snowButton.setTextColor(Color.GRAY);
                    iceButton.setTextColor(Color.GRAY);
                }

                break;
            }

            case R.id.id_snow_btn:
            {
                if (snowMode)
                {
                    snowMode = false;
                    conditionFilter = 1;
                    snowButton.setTextColor(Color.GRAY);
                }
                else
                {
                    rainMode = false;
                    snowMode = true;
                    conditionFilter = 3;
                    iceMode = false;
                    rainButton.setTextColor(Color.GRAY);
                    snowButton.setTextColor(activeColor);
                    iceButton.setTextColor(Color.GRAY);
                }
                break;
            }

            case R.id.id_ice_btn:
            {
                if (iceMode)
                {
                    iceMode = false;
                    conditionFilter = 1;
                    iceButton.setTextColor(Color.GRAY);
                }
                else
                {
                    rainMode = false;
                    snowMode = false;
                    iceMode = true;
                    conditionFilter = 4;
                    rainButton.setTextColor(Color.GRAY);
                    snowButton.setTextColor(Color.GRAY);
                    iceButton.setTextColor(activeColor);
                }
                break;
            }

            case R.id.id_town_btn:
            {
                // Town and highway are mutually exclusive; turning either off returns roadFilter
                // to 0.
                if (townMode)
                {
                    townMode = false;
                    roadFilter = 0;
                    townButton.setTextColor(Color.GRAY);
                }
                else
                {
                    townMode = true;
                    roadFilter = 1;
                    highwayMode = false;
                    townButton.setTextColor(activeColor);
                    highwayButton.setTextColor(Color.GRAY);
                }
                break;
            }

            case R.id.id_highway_btn:
            {
                if (highwayMode)
                {
                    highwayMode = false;
                    roadFilter = 0;
                    highwayButton.setTextColor(Color.GRAY);
                }
                else
                {
                    townMode = false;
                    highwayMode = true;
                    roadFilter = 2;
                    townButton.setTextColor(Color.GRAY);
                    highwayButton.setTextColor(activeColor);
                }
                break;
            }

            // Only the HUD button skips updateLimits' filter change. toggleFlipped is called on
            // both toggles.
            case R.id.id_hud_btn:
            {
                if (hudMode)
                {
                    hudButton.setTextColor(Color.GRAY);
                    hudMode = false;
                }
                else
                {
                    hudButton.setTextColor(activeColor);
                    hudMode = true;
                }

                ((MainActivity)getActivity()).toggleFlipped();
                break;
            }
        }

        // Every button, the HUD one included, ends here so the bars match the new filters.
        updateLimits();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Runs after the view exists, so the activity can apply profile settings to the views this
        // fragment created.
        super.onActivityCreated(savedInstanceState);

        ((MainActivity)getActivity()).applyProfileFlags(15);
    }


    public void recolorChildren(ViewGroup parent, final int textColor, final int selectedTextColor, Drawable bgInactive, Drawable bgActive)
    {
        // Button is tested before TextView because Button is a TextView subclass; in the other
        // order buttons would get no background. newDrawable gives each button its own Drawable
        // built from the shared constant state.
        for( int i = parent.getChildCount() - 1; i >= 0; --i )
        {
            final View child = parent.getChildAt(i);

            if( child instanceof ViewGroup )
            {
                recolorChildren( (ViewGroup)child, textColor, selectedTextColor, bgInactive, bgActive );
            }
            else if (child instanceof Button)
            {
                Drawable newBg = bgInactive.getConstantState().newDrawable();

                ((Button)child).setBackground(newBg);
                ((Button)child).setTextColor(textColor);
            }
            else if (child instanceof TextView)
            {
                ((TextView)child).setTextColor(textColor);
            }
        }
    }

    public void applyColors(int textColor, int selectedTextColor, Drawable bgInactive, Drawable bgActive, int arrowResId)
    {
        // The colours are stored before the null check, so onClick uses them even when they arrive
        // before the views exist.
        activeColor = textColor;
        inactiveColor = selectedTextColor;

        // bigSpeedValue is null until onCreateView runs; nothing can be recoloured then.
        if (bigSpeedValue == null)
            return;

        recolorChildren(mainSpeedoLayout, textColor, selectedTextColor, bgInactive, bgActive);

        bigSpeedValue.setOnColor(textColor);
        bigSpeedValue.setOffColor(selectedTextColor);
        leftSpeedValue.setOnColor(textColor);
        leftSpeedValue.setOffColor(selectedTextColor);
        rightSpeedValue.setOnColor(textColor);
        rightSpeedValue.setOffColor(selectedTextColor);
        btValue.setOnColor(textColor);
        btValue.setOffColor(selectedTextColor);
        bwValue.setOnColor(textColor);
        bwValue.setOffColor(selectedTextColor);
        bigBtValue.setOnColor(textColor);
        bigBtValue.setOffColor(selectedTextColor);
        bigBwValue.setOnColor(textColor);
        bigBwValue.setOffColor(selectedTextColor);
        avgSpeedValue.setOnColor(textColor);
        avgSpeedValue.setOffColor(selectedTextColor);
        maxSpeedValue.setOnColor(textColor);
        maxSpeedValue.setOffColor(selectedTextColor);
        tripAValue.setOnColor(textColor);
        tripAValue.setOffColor(selectedTextColor);
        tripBValue.setOnColor(textColor);
        tripBValue.setOffColor(selectedTextColor);
        tripCValue.setOnColor(textColor);
        tripCValue.setOffColor(selectedTextColor);
        tntValue.setOnColor(textColor);
        tntValue.setOffColor(selectedTextColor);
        bigTntValue.setOnColor(textColor);
        bigTntValue.setOffColor(selectedTextColor);

        speedSegments.setOnColor(textColor);
        speedSegments.setOffColor(selectedTextColor);

        bwSegments.setOnColor(textColor);
        bwSegments.setOffColor(selectedTextColor);

        // The toggles are repainted from the filter values: 2, 3 and 4 mean rain, snow and ice,
        // and roadFilter 1 and 2 mean town and highway. Only the HUD toggle is read from its mode
        // flag.
        if (conditionFilter == 2)
        {
            rainButton.setTextColor(textColor);
        }
        else
        {
            rainButton.setTextColor(Color.GRAY);
        }

        if (conditionFilter == 3)
        {
            snowButton.setTextColor(textColor);
        }
        else
        {
            snowButton.setTextColor(Color.GRAY);
        }

        if (conditionFilter == 4)
        {
            iceButton.setTextColor(textColor);
        }
        else
        {
            iceButton.setTextColor(Color.GRAY);
        }

        if (roadFilter == 1)
        {
            townButton.setTextColor(textColor);
        }
        else
        {
            townButton.setTextColor(Color.GRAY);
        }

        if (roadFilter == 2)
        {
            highwayButton.setTextColor(textColor);
        }
        else
        {
            highwayButton.setTextColor(Color.GRAY);
        }

        if (hudMode)
        {
            hudButton.setTextColor(textColor);
        }
        else
        {
            hudButton.setTextColor(Color.GRAY);
        }
    }


    // 0 selects metric unit labels, anything else imperial
    public void setUnits(int units)
    {
        // Changes only the unit labels; the numbers are converted in processLocation and
        // updateDisplay with the profile's units. Returns when the views are not created yet.
        if (bigSpeedUnits == null)
            return;

        if (units == 0)
        {
            bigSpeedUnits.setText(R.string.str_speed_units_metric);
            leftSpeedUnits.setText(R.string.str_speed_units_metric);
            rightSpeedUnits.setText(R.string.str_speed_units_metric);
            bwUnits.setText(R.string.str_brake_distance_units_metric);
            tntUnits.setText(R.string.str_small_weight_units_metric);
            bigBwUnits.setText(R.string.str_brake_distance_units_metric);
            bigTntUnits.setText(R.string.str_small_weight_units_metric);
            avgUnits.setText(R.string.str_speed_units_metric);
            maxUnits.setText(R.string.str_speed_units_metric);
            tripAUnits.setText(R.string.str_trip_units_metric);
            tripBUnits.setText(R.string.str_trip_units_metric);
            tripCUnits.setText(R.string.str_trip_units_metric);
        }
        else
        {
            bigSpeedUnits.setText(R.string.str_speed_units_imperial);
            leftSpeedUnits.setText(R.string.str_speed_units_imperial);
            rightSpeedUnits.setText(R.string.str_speed_units_imperial);

            bwUnits.setText(R.string.str_brake_distance_units_imperial);
            bigBwUnits.setText(R.string.str_brake_distance_units_imperial);
            avgUnits.setText(R.string.str_speed_units_imperial);
            maxUnits.setText(R.string.str_speed_units_imperial);
            tntUnits.setText(R.string.str_small_weight_units_imperial);
            bigTntUnits.setText(R.string.str_small_weight_units_imperial);

            tripAUnits.setText(R.string.str_trip_units_imperial);
            tripBUnits.setText(R.string.str_trip_units_imperial);
            tripCUnits.setText(R.string.str_trip_units_imperial);
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    // Maps a widget layout id to the index stored in the settings
    int toIndicatorIndex(int id)
    {
        // Must stay the exact inverse of toLayoutId, because onCreateView feeds stored indices
        // back through it. A new widget needs an entry in both, and indices 0 and 1 are not used.
        switch (id)
        {
            case R.id.id_avg_layout: return 5;
            case R.id.id_big_acc_layout: return 11;
            case R.id.id_big_bt_layout: return 14;
            case R.id.id_big_bw_layout: return 13;
            case R.id.id_big_speed_layout:  return 7;
            case R.id.id_big_tnt_layout: return 12;
            case R.id.id_bt_layout: return 4;
            case R.id.id_bw_layout: return 3;
            case R.id.id_left_speed_layout: return 15;
            case R.id.id_max_layout: return 6;
            case R.id.id_right_speed_layout: return 16;
            case R.id.id_tnt_layout: return 2;
            case R.id.id_trip_a_layout: return 8;
            case R.id.id_trip_b_layout: return 9;
            case R.id.id_trip_c_layout: return 10;

            default:
                return -1;
        }

    }

    // Maps an index stored in the settings back to its widget layout id
    int toLayoutId(int idx)
    {
        // Unknown indices, including any stored -1, give -1, which finds no layout in
        // onCreateView.
        switch (idx)
        {
            case 2: return R.id.id_tnt_layout;
            case 3: return R.id.id_bw_layout;
            case 4: return R.id.id_bt_layout;
            case 5: return R.id.id_avg_layout;
            case 6: return R.id.id_max_layout;
            case 7:  return R.id.id_big_speed_layout;
            case 8: return R.id.id_trip_a_layout;
            case 9: return R.id.id_trip_b_layout;
            case 10: return R.id.id_trip_c_layout;
            case 11: return R.id.id_big_acc_layout;
            case 12: return R.id.id_big_tnt_layout;
            case 13: return R.id.id_big_bw_layout;
            case 14: return R.id.id_big_bt_layout;
            case 15: return R.id.id_left_speed_layout;
            case 16: return R.id.id_right_speed_layout;

            default:
                return  -1;
        }
    }


    public void resetState()
    {
        // Needs settingsPrefs already opened; onCreateView opens it before calling this. avgSpeed,
        // maxSpeed, the mode flags and the narration state keep their values.
        SpeedProfile s = ((MainActivity)getActivity()).getProfilesFragment().getActiveProfile();

        lastLocation = null;
        totalDistance= 0;
        tripA        = 0;
        // Without an active profile, tripB keeps its current value.
        if (s != null)
            tripB    = s.trip;
        tripC        = settingsPrefs.getInt("trip_c_value", 0);
        movingTime   = 0;
        previousBrakeTime = -1;
        previousBrakeDistance = -1;
        previousSpeed = -1;
        displaySpeed = 0;

    }


}
