/*
 * Drives the Profiles page on tab 2 and checks what Save stores in slot 0 and what it applies
 * across the app. The first test shows a single Save spreading units, colour and limits to the
 * speedometer, the limits page and the message line, while brightness applies as soon as it is
 * selected. The second test shows that the New form cannot save while the only slot holds the
 * active profile. The third steps through each refusal of the name and number checks, checking
 * after each one that slot 0 is unchanged.
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the Profiles page, and each refusal of its Save. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesPageTest {

    /**
     * The nine numeric fields in form order. The third test cycles the bad inputs over them,
     * giving field i the input bad[i % 3]; for example, field 4 gets "10001".
     */
    private static final int[] NUMBER_FIELDS = {R.id.id_narrator_step_value, R.id.id_max_speed_value,
            R.id.id_deceleration_value, R.id.id_deceleration_wet_value, R.id.id_deceleration_snow_value,
            R.id.id_deceleration_ice_value, R.id.id_break_activation_value, R.id.id_driver_reaction_value,
            R.id.id_weight_value};

    private final AppDriver driver = new AppDriver();
    private MainActivity a;
    private View page;
    private ProfileManageFragment profiles;

    /**
     * Runs before every test, so each test starts on a fresh activity showing the profiles
     * fragment.
     */
    @Before
    public void openProfilesPage() {
        a = driver.start();
        driver.tab(2);
        profiles = a.getProfilesFragment();
        page = profiles.getView();
    }

    @Test
    public void savingAppliesThemeUnitsLimitsAndBrightness() {
        assertEquals(a.getString(R.string.str_profile_summer), ((EditText) page.findViewById(R.id.id_profile_name)).getText().toString());
        driver.select(page, R.id.id_units_selector, 1);
        driver.select(page, R.id.id_color_selector, 3);
        driver.select(page, R.id.id_brightness_selector, 2);
        // Brightness position 2 sets the window brightness to 0.5 immediately, before any Save.
        assertEquals(0.5f, a.getWindow().getAttributes().screenBrightness, 0f);
        driver.select(page, R.id.id_limit9_selector, 0);
        // Both limit selectors are set to position 0. After Save the stored limits[0] is -1, while
        // getActiveLimits()[0] is the 60 town limit.
        driver.select(page, R.id.id_limit0_selector, 0);
        ((EditText) page.findViewById(R.id.id_max_speed_value)).setText("100");
        driver.click(page, R.string.btn_save);

        assertEquals(a.getString(R.string.str_updated), driver.message());
        SpeedProfile stored = profiles.profiles.loadItem(0);
        assertEquals(1, stored.units);
        assertEquals(3, stored.mainColor);
        assertEquals(100f, stored.maxSpeed, 0f);
        assertEquals(-1, stored.limits[0]);
        assertEquals(a.getString(R.string.str_limit_speed_60_town), profiles.getActiveLimits()[0].name);

        // Colour position 3 is expected to show as the red LCD colour on the speed units, on the
        // limits page's name field and on the message line.
        int red = a.getResources().getColor(R.color.LCDRedOnColor);
        assertEquals(a.getString(R.string.str_speed_units_imperial),
                ((TextView) driver.speedo(R.id.id_big_speed_units)).getText().toString());
        assertEquals(red, ((TextView) driver.speedo(R.id.id_big_speed_units)).getCurrentTextColor());
        assertEquals(red, ((EditText) a.getLimitsFragment().getView().findViewById(R.id.id_limit_name)).getCurrentTextColor());
        assertEquals(red, ((TextView) driver.view(R.id.id_msg_value)).getCurrentTextColor());
    }

    @Test
    public void newProfileFormCannotTakeTheOnlySlotOfTheActiveProfile() {
        driver.click(page, R.string.btn_new);
        EditText name = page.findViewById(R.id.id_profile_name);
        assertEquals("Profile -1", name.getText().toString());
        name.setText(a.getString(R.string.str_profile_summer));
        // A new profile may not take the active profile's name.
        driver.click(page, R.string.btn_save);
        assertEquals(a.getString(R.string.str_name_is_not_unique), driver.message());

        name.setText("Winter");
        driver.select(page, R.id.id_units_selector, 1);
        // Save fails twice with save_error. Slot 0, the active profile and the metric units on the
        // speedometer all stay as they were, so the imperial selection is not applied.
        for (int i = 0; i < 2; i++) {
            driver.click(page, R.string.btn_save);
            assertEquals(a.getString(R.string.str_save_error), driver.message());
        }
        assertEquals(a.getString(R.string.str_profile_summer), profiles.profiles.loadItem(0).name);
        assertEquals(a.getString(R.string.str_profile_summer), profiles.getActiveProfile().name);
        assertEquals(a.getString(R.string.str_speed_units_metric),
                ((TextView) driver.speedo(R.id.id_big_speed_units)).getText().toString());
    }

    @Test
    public void saveRefusesABadNameAndEachNumberOutOfRange() {
        EditText name = page.findViewById(R.id.id_profile_name);
        name.setText("");
        driver.click(page, R.string.btn_save);
        assertEquals(a.getString(R.string.str_name_empty), driver.message());
        // 31 characters is one over the limit of 30, and the limit is appended to the message.
        name.setText("1234567890123456789012345678901");
        driver.click(page, R.string.btn_save);
        assertEquals(a.getString(R.string.str_name_to_long) + "30", driver.message());
        name.setText("Autumn");

        // 0 is refused with the lower bound 0 in its message, 10001 with the upper bound 10000,
        // and "x" as not a number. Each field is restored to its good text before the next field
        // is tested.
        String[] bad = {"0", "10001", "x"};
        String[] messages = {a.getString(R.string.str_value_not_less) + " 0",
                a.getString(R.string.str_value_not_greater) + " 10000", a.getString(R.string.str_enter_decimal_value)};
        for (int i = 0; i < NUMBER_FIELDS.length; i++) {
            EditText number = page.findViewById(NUMBER_FIELDS[i]);
            String good = number.getText().toString();
            number.setText(bad[i % 3]);
            driver.click(page, R.string.btn_save);
            assertEquals("field " + i, messages[i % 3], driver.message());
            assertEquals(a.getString(R.string.str_profile_summer), profiles.profiles.loadItem(0).name);
            number.setText(good);
        }
        ((EditText) page.findViewById(R.id.id_weight_value)).setText("72,9");
        driver.click(page, R.string.btn_save);
        assertEquals("Autumn", profiles.profiles.loadItem(0).name);
        assertEquals(72f, profiles.profiles.loadItem(0).weight, 0f);
        assertTrue(driver.message().equals(a.getString(R.string.str_updated)));
    }
}
