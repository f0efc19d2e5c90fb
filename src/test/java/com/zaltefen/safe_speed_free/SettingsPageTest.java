/*
 * Opens settings, about, help and the log sender through the clock's popup menu. It then checks
 * their effects in the stored "settings" preferences, in singleton fields read by reflection, and
 * in the intents that were started. A change of interface language recreates the activity, so
 * those tests take the new instance from driver.controller before reading any views. The buy test
 * checks the store intent first and then the web fallback.
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13, 14, 15 and 16: settings, about and help, logs, buy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    private final AppDriver driver = new AppDriver();
    private MainActivity a;

    /**
     * Clicks the clock, fires the menu item, idles the looper so the fragment transaction runs,
     * and returns the first visible fragment's view; findFirst().get() throws if no fragment is
     * visible.
     */
    private View menuPage(int item) {
        driver.view(R.id.id_clock).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        driver.idle();
        return a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isVisible()).findFirst().get().getView();
    }

    @Test
    public void applyStoresSettingsAndSwitchesNarratorAndInterfaceLanguage() {
        a = driver.start();
        View page = menuPage(R.id.id_menu_edit_global_settings);
        // After Apply, severity 2 makes Logger refuse level 1. Narrator position 1 loads the ru
        // clips instead of the en ones and sets the SpeechQueue mode to 1, and the button-sound
        // switch is stored as false.
        driver.select(page, R.id.id_log_severity_selector, 2);
        driver.select(page, R.id.id_narrator_locale_selector, 1);
        ((Switch) page.findViewById(R.id.id_button_press_sound_switch)).setChecked(false);
        driver.click(page, R.string.btn_apply);

        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("log_severity", -1));
        assertFalse(prefs.getBoolean("is_button_press_sound", true));
        assertEquals(1, prefs.getInt("narrator_language", -1));
        assertFalse(a.getGlobalSettingsFragment().isButtonPressSound());
        assertFalse(Logger.getInstance().isLoggable(1));
        HashMap<Integer, ?> clips = ReflectionHelpers.getField(SoundManager.getInstance(), "entities");
        assertTrue(clips.containsKey(R.raw.ru_60));
        assertFalse(clips.containsKey(R.raw.en_60));
        assertEquals(1, (int) ReflectionHelpers.getField(SpeechQueue.getInstance(), "mode"));

        // Interface language 1 recreates the activity. The new instance, fetched from the
        // controller and idled, shows the Russian tab label.
        driver.select(page, R.id.id_ui_locale_selector, 1);
        driver.click(page, R.string.btn_apply);
        assertEquals(1, prefs.getInt("interface_language", -1));
        MainActivity russian = driver.controller.get();
        driver.idle();
        assertTrue(russian != a);
        TextView firstTab = (TextView) ((ViewGroup) ((ViewGroup) russian.findViewById(R.id.id_tabbar)).getChildAt(0)).getChildAt(0);
        assertEquals("Скорость", firstTab.getText().toString());
    }

    @Test
    public void resetToImperialReplacesLimitsAndProfileAfterConfirmation() {
        a = driver.start();
        View page = menuPage(R.id.id_menu_edit_global_settings);
        driver.click(page, R.string.btn_reset_imperial);
        // Reset only happens after the confirmation dialog's positive button. It leaves eight
        // imperial limits, a profile with units 1 whose first active limit is the imperial 50 town
        // one, and imperial units on the speedometer.
        AppDriver.dialog(a.getString(R.string.str_are_you_shure)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle();

        assertEquals(a.getString(R.string.str_new_config_created), driver.message());
        assertEquals(31, AppDriver.field(a, "readyMask"));
        assertEquals(8, a.getLimitsFragment().limits.getNames().size());
        assertNotNull(a.getLimitsFragment().limits.findByName(a.getString(R.string.str_limit_speed_20_town_i)));
        assertEquals(1, a.getProfilesFragment().getActiveProfile().units);
        assertEquals(a.getString(R.string.str_limit_speed_50_town_i), a.getProfilesFragment().getActiveLimits()[0].name);
        assertEquals(a.getString(R.string.str_speed_units_imperial),
                ((TextView) driver.speedo(R.id.id_big_speed_units)).getText().toString());
    }

    @Test
    public void aboutIsThemedAndHelpFollowsTheInterfaceLanguage() {
        a = driver.start();
        View about = menuPage(R.id.id_menu_about);
        // The about page's first line uses the green LCD colour.
        TextView line = (TextView) ((ViewGroup) about.findViewById(R.id.id_main_about_layout)).getChildAt(0);
        assertEquals(a.getResources().getColor(R.color.LCDGreenOnColor), line.getCurrentTextColor());
        View help = menuPage(R.id.id_menu_help);
        WebView web = help.findViewById(R.id.id_help_web_view);
        assertEquals("file:///android_asset/en_help.html", shadowOf(web).getLastLoadedUrl());

        // commit writes the preference synchronously, so the recreated activity reads language 1
        // and loads ru_help.html instead of en_help.html.
        a.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("interface_language", 1).commit();
        driver.controller.recreate();
        // driver.activity is updated so that later driver calls act on the recreated instance.
        a = driver.activity = driver.controller.get();
        driver.idle();
        web = a.findViewById(R.id.id_help_web_view);
        assertEquals("file:///android_asset/ru_help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void logsAreWrittenRotatedAndSentZipped() throws IOException {
        a = driver.start();
        File dir = new File(Environment.getExternalStorageDirectory(), Logger.LOG_DIR_NAME);
        // Start-up has already written to debug.log, and a new Logger rotates it into a non-empty
        // debug-1.log.
        assertTrue(new File(dir, "debug.log").length() > 0);
        new Logger(a);
        assertTrue(new File(dir, "debug-1.log").length() > 0);

        // Send logs starts a chooser wrapping ACTION_SEND, whose stream is a zip holding two
        // entries, as many as the log files present at that point.
        menuPage(R.id.id_send_logs_to_developer);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            while (in.getNextEntry() != null) {
                entries++;
            }
        }
        assertEquals(2, entries);
    }

    @Test
    public void buyOpensTheStoreOrTheWebPage() {
        a = driver.start();
        driver.tab(1);
        View page = a.getDecelTestFragment().getView();
        driver.click(page, R.string.btn_buy);
        // The first Buy starts the market URI. Once checkActivities(true) is on, intents that no
        // activity resolves fail to start, so the second Buy opens the web address for which a
        // browser is registered.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.zaltefen.safe_speed", store.getDataString());

        shadowOf(driver.app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zaltefen.safe_speed"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(web, browser);
        driver.click(page, R.string.btn_buy);
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
    }
}
