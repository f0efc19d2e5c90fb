/*
 * Drives the Limits page through AppDriver: each test starts the app, switches to tab 3 and works
 * the page's widgets, then checks both the fragment's stored limits and the message line. The
 * first test takes one limit through creation, saving, sound preview and deletion. The second
 * feeds Save one bad input at a time and checks that the stored list still holds eight names after
 * each refusal. Data flows from the widgets through Save into limits.limits, so the assertions
 * read both the spinner and the store.
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.SoundPool;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the Limits page, and each refusal of its Save. */
@RunWith(RobolectricTestRunner.class)
public class LimitsPageTest {

    private final AppDriver driver = new AppDriver();
    private MainActivity a;
    private View page;
    private ManageLimitsFragment limits;

    /**
     * Runs before every test, so each test begins on a freshly started activity with the limits
     * fragment's view held in page.
     */
    @Before
    public void openLimitsPage() {
        a = driver.start();
        driver.tab(3);
        limits = a.getLimitsFragment();
        page = limits.getView();
    }

    @Test
    public void limitsAreListedCreatedSavedAndDeletedWithSoundPreview() {
        Spinner selector = page.findViewById(R.id.id_limit_selector);
        EditText name = page.findViewById(R.id.id_limit_name);
        // The page opens with eight limits, and the name field shows the spinner's first entry.
        assertEquals(8, selector.getCount());
        assertEquals(selector.getItemAtPosition(0), name.getText().toString());

        driver.click(page, R.string.btn_new);
        // With eight limits present, New proposes "Limit 8"; after Save the stored limit has id 8,
        // value 75 and rule 2, and the spinner grows to nine with the new limit selected.
        assertEquals("Limit 8", name.getText().toString());
        assertEquals(a.getString(R.string.str_enter_limits_params), driver.message());
        ((EditText) page.findViewById(R.id.id_value)).setText("75");
        driver.select(page, R.id.id_rule_selector, 2);
        driver.click(page, R.string.btn_save);
        assertEquals(a.getString(R.string.str_saved), driver.message());
        AlertProfile saved = limits.limits.findByName("Limit 8");
        assertEquals(8, saved.id);
        assertEquals(75f, saved.limitValue, 0f);
        assertEquals(2, saved.rule);
        assertEquals(9, selector.getCount());
        assertEquals("Limit 8", selector.getSelectedItem());

        // The looper is idled 1250 ms before a sound is chosen. Choosing sound 20 plays the bell
        // at once as a preview, volume position 3 replays it (playback index 1) at left volume
        // 0.25, and Play gives the third playback.
        SoundPool pool = AppDriver.loadedSounds();
        driver.idleFor(1250);
        driver.select(page, R.id.id_sound_selector, 20);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.bell));
        driver.select(page, R.id.id_sound_volume_selector, 3);
        assertEquals(0.25f, shadowOf(pool).getResourcePlaybacks(R.raw.bell).get(1).leftVolume, 0f);
        driver.click(page, R.string.btn_play);
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.bell).size());

        // Delete asks for confirmation first; only the positive button removes "Limit 8" and
        // brings the spinner back to eight.
        driver.click(page, R.string.btn_delete);
        AppDriver.dialog(a.getString(R.string.str_are_you_shure)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle();
        assertEquals(a.getString(R.string.str_limit_deleted), driver.message());
        assertNull(limits.limits.findByName("Limit 8"));
        assertEquals(8, selector.getCount());
    }

    @Test
    public void saveRefusesBadNamesAndValues() {
        EditText name = page.findViewById(R.id.id_limit_name);
        EditText value = page.findViewById(R.id.id_value);
        String first = name.getText().toString();
        String second = (String) ((Spinner) page.findViewById(R.id.id_limit_selector)).getItemAtPosition(1);

        driver.click(page, R.string.btn_new);
        // Delete on the blank form that New produced is refused with the choose-limit message.
        driver.click(page, R.string.btn_delete);
        assertEquals(a.getString(R.string.str_choose_limit), driver.message());
        // Each row holds a name, a value and the expected message: an empty name; 31 characters,
        // where the limit is 30 and is appended to the message; the first existing limit's name;
        // and a non-numeric value. refusal[0] labels any assertion that fails.
        String[][] refusals = {
                {"", "60", a.getString(R.string.str_name_empty)},
                {"1234567890123456789012345678901", "60", a.getString(R.string.str_name_to_long) + "30"},
                {first, "60", a.getString(R.string.str_name_is_not_unique)},
                {"Fast", "sixty", a.getString(R.string.str_enter_decimal_value)},
        };
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            value.setText(refusal[1]);
            driver.click(page, R.string.btn_save);
            assertEquals(refusal[0], refusal[2], driver.message());
            assertEquals(8, limits.limits.getNames().size());
        }

        // For parameter position 3 the bounds are 0.1 and 100, each appended to its message. 0.05
        // and 100.5 are refused, while 100 itself is accepted and creates "Fast".
        driver.select(page, R.id.id_parameter_selector, 3);
        String[][] brakingTimes = {{"0.05", a.getString(R.string.str_value_not_less) + " 0.1"},
                {"100.5", a.getString(R.string.str_value_not_greater) + " 100"}};
        for (String[] refusal : brakingTimes) {
            value.setText(refusal[0]);
            driver.click(page, R.string.btn_save);
            assertEquals(refusal[1], driver.message());
        }
        value.setText("100");
        driver.click(page, R.string.btn_save);
        assertNotNull(limits.limits.findByName("Fast"));

        // editing: a name may stay, but not become another limit's
        name.setText(second);
        driver.click(page, R.string.btn_save);
        assertEquals(a.getString(R.string.str_name_is_not_unique), driver.message());
        name.setText("Fast");
        // A comma decimal is accepted and stored as 12.5. Keeping the limit's own name counts as
        // unique, unlike taking another limit's name.
        value.setText("12,5");
        driver.click(page, R.string.btn_save);
        assertEquals(a.getString(R.string.str_updated), driver.message());
        assertEquals(12.5f, limits.limits.findByName("Fast").limitValue, 0f);
    }
}
