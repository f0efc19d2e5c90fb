/*
 * Hosts a speedometer screen and its companion pages as fragments that share one container and are
 * switched by hiding and showing them. The tab bar reaches the first four pages and a popup menu
 * reaches the rest. Location fixes come either from the GPS provider through GpsListener or from a
 * CSV track replayed by dataPlaybackTask, and both paths feed SpeedometerFragment. A 250 ms
 * refreshTask on the shared uiHandler updates the battery readout, ticks the speedometer and
 * speech queue, and dims the GPS receive sign that live fixes light. Fragments report readiness
 * through setReadyFlag, and location handling, profile application and the first UI push wait
 * until readyMask reaches 31. onStart and onStop tie GPS, the timers, the message ticker and the
 * motion detector to the visible lifetime.
 */
package com.zaltefen.safe_speed_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.safe_speed_free.UI.ButtonStyle;
import com.zaltefen.safe_speed_free.UI.LCDClock;
import com.zaltefen.safe_speed_free.UI.LCDTextView;
import com.zaltefen.safe_speed_free.UI.SettingsDialog;
import com.zaltefen.safe_speed_free.UI.TabBar;
import com.zaltefen.safe_speed_free.UI.TabSelectedListener;
import com.zaltefen.safe_speed_free.UI.TwoDigitsLCD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * playTrack overrides the SettingsDialog.DialogCallback method, so the dialog opened by
 * showSettingsDialog can start a track replay through it.
 */
public class MainActivity extends AppCompatActivity implements SettingsDialog.DialogCallback {

    /**
     * Index into fragments. Values 0–3 match the tab bar positions, and 4–6 are the settings,
     * about and help pages, which only the popup menu reaches. Saved across recreation as isp0.
     */
    private int currentTab = 0;

    LocationManager locationManager;
    GpsListener gpsListener;

    /**
     * Value shown in the GPS readout. It is set from replay column 7 or by updateGpsSatellites,
     * and kept across recreation as isp1.
     */
    private int satelliteCount = 0;

    /**
     * Ordered so that an index equals the page number: speedometer, decel test, profiles, limits,
     * settings, about, help.
     */
    private ArrayList<Fragment> fragments;
    /**
     * The fragment now shown. Every switch hides it before showing the next one, so it must stay
     * in step with currentTab.
     */
    private Fragment currentFragment;

    private SpeedometerFragment speedometerFragment;
    private AboutFragment aboutFragment;
    private ProFeaturesFragment decelTestFragment;
    private ProfileManageFragment profilesFragment;
    private ManageLimitsFragment limitsFragment;
    private SettingsFragment globalSettingsFragment;
    private HelpFragment helpFragment;
    private SharedPreferences prefs;

    private LCDClock tickerClock;
    private TwoDigitsLCD batteryValue;
    private TwoDigitsLCD gpsValue;
    private LCDTextView gpsSign;
    private TabBar tabHeader;
    private ConstraintLayout mainLayout;

    private boolean flipVideo = false;            // flip the video vertically

    /**
     * Milliseconds counted by refreshTask at 250 per tick, so it only advances while that task is
     * scheduled.
     */
    private long elapsedTime = 0;

    /**
     * Colour given to the GPS receive sign on a live fix, while offColor is what refreshTask
     * resets it to. applyTheme replaces both.
     */
    private int onColor = Color.GREEN;
    private int offColor = Color.GRAY;

    /**
     * Open track during a replay. Null means no replay, and both closePlaybackStream and
     * dataPlaybackTask rely on that.
     */
    BufferedReader playbackStream = null;
    /**
     * Informer's default message saved when a replay starts and put back on every way a replay
     * ends.
     */
    private String mLastMsgValue;

    private AudioManager audio;
    /**
     * Music stream volume found in onCreate before it is raised to the maximum. onDestroy restores
     * it.
     */
    private int savedVolume;

    /**
     * Bit flags set by setReadyFlag and cleared by clearReadyFlag. 31 means the five lowest bits
     * are all set, which the code treats as all fragments being ready.
     */
    private int readyMask = 0;

    /**
     * Runs refreshTask and dataPlaybackTask. It is built with the no-argument Handler constructor
     * while the activity is constructed, so both tasks run on the main thread.
     */
    private final UiHandler uiHandler = new UiHandler();

    private MotionDetector motionDetector;

    /**
     * Shared by the clock, battery and GPS readouts, so tapping any of them opens the popup menu.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMainMenu(v);
        }
    };

    /**
     * Setup runs in a fixed order: locale, then layout, services, fragments, readouts and
     * listeners. Live GPS updates are not requested in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PermissionHelper.requestWriteStorage(this);

        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // -1 when no interface language was ever stored. On first start this is still -1 because
        // the value is only written further down, so that choice takes effect from the next
        // launch.
        int uiLanguage = prefs.getInt("interface_language",-1);

        if (uiLanguage != -1) {
            // Applied before super.onCreate and setContentView so the layout inflates with the
            // chosen locale. No restart is requested because the activity is still being created.
            setUiLanguage( uiLanguage, false );
        }

        super.onCreate(savedInstanceState);

        // set up a general exception handler for uncaught exceptions
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logs any uncaught exception, then passes it to the handler installed before this one.
        // When there was none, the process exits with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                Logger.error("Unhandled exception on app level.");
                Logger.logException(ex);

                if ( previousHandler != null ) {
                    previousHandler.uncaughtException(t, ex);
                } else {
                    System.exit(2);
                }
            }
        });

        setContentView(R.layout.activity_main);

        Window window = getWindow();

        // let's keep screen on in any case
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Defaults to true, so a device where the flag was never written counts as a first start.
        boolean isFirstStart = prefs.getBoolean("is_first_start",true);

        if ( isFirstStart ) {
            showNoticeDialog();
        }

        // Informer writes into a TextView from the inflated layout, so this call must come after
        // setContentView.
        Informer.init( (TextView)findViewById(R.id.id_msg_value), this);

        SoundManager.createInstance();
        // set up a new SpeechQueue implementation using the following activity
        // as the context
        SpeechQueue.init( this );

        int narratorLanguage = prefs.getInt("narrator_language", 0);

        // On first start, both the narrator and the interface language are taken from the device
        // locale's index and the flag is cleared. commit writes synchronously, so the values are
        // stored before setup continues.
        if ( isFirstStart ) {

            Locale locale = Locale.getDefault();

            narratorLanguage = SettingsFragment.getLanguageIndex( locale );

            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("narrator_language", narratorLanguage);
            editor.putInt("interface_language", narratorLanguage);
            editor.putBoolean("is_first_start", false );
            editor.commit();
        }

        // Sound and speech setup runs only on a fresh start, not when the activity is recreated
        // from saved state.
        if ( savedInstanceState == null ) {
            SoundManager.getInstance().initSounds(this, narratorLanguage );
            // set up SpeechQueue for playing speech
            SpeechQueue.getInstance().setMode( narratorLanguage );
        }

        // on the first start apply the metric profiles
        if ( savedInstanceState == null && isFirstStart ) {
            // Temporary instance used only for applyMetricProfiles. The fresh-start block below
            // replaces it with the instance that is actually added to the container.
            globalSettingsFragment = new SettingsFragment();
            globalSettingsFragment.applyMetricProfiles(this);
        }

        // tab bar set up
        tabHeader = findViewById(R.id.id_tabbar);
        // The four tabs follow the same order as fragments 0–3, so TabSelectListener can use the
        // tab position directly as the fragment index.
        tabHeader.addTab(getResources().getString(R.string.str_ctrl_btn), getResources().getColor(R.color.colorGray) , getResources().getColor(R.color.LCDGreenOnColor));
        tabHeader.addTab(getResources().getString(R.string.str_test_btn), getResources().getColor(R.color.colorGray), getResources().getColor(R.color.LCDGreenOnColor) );
        tabHeader.addTab(getResources().getString(R.string.str_prof_btn), getResources().getColor(R.color.colorGray), getResources().getColor(R.color.LCDGreenOnColor));
        tabHeader.addTab(getResources().getString(R.string.str_limits_btn), getResources().getColor(R.color.colorGray), getResources().getColor(R.color.LCDGreenOnColor) );

        tabHeader.setListener( new TabSelectListener() );
        // set initial tab
        currentTab = 0;

        // On a fresh start every fragment is added to the one container under a fixed tag, all
        // hidden except the speedometer, so switching pages is only hide and show. These tags must
        // match the lookups in the else branch.
        if ( savedInstanceState == null ) {
            globalSettingsFragment = new SettingsFragment();
            profilesFragment = new ProfileManageFragment();
            limitsFragment = new ManageLimitsFragment();
            decelTestFragment = new ProFeaturesFragment();
            speedometerFragment = new SpeedometerFragment();
            aboutFragment = new AboutFragment();
            helpFragment = new HelpFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, helpFragment, "help_fragment_tag").hide(helpFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, aboutFragment, "about_fragment_tag").hide(aboutFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, globalSettingsFragment, "global_settings_fragment_tag").hide(globalSettingsFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, profilesFragment, "manage_profiles_fragment_tag").hide(profilesFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, limitsFragment, "manage_limits_fragment_tag").hide(limitsFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, decelTestFragment, "decel_test_fragment_tag").hide(decelTestFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_container, speedometerFragment, "speedometer_fragment_tag").commit();
        }
        else {
            // When recreated, the fragment manager has already re-added the fragments, so they are
            // found by tag instead of being created again.
            currentTab = savedInstanceState.getInt("isp0");
            satelliteCount = savedInstanceState.getInt("isp1");
            flipVideo = savedInstanceState.getBoolean("isp2");

            // Indices 4–6 are menu pages with no tab, so no tab should appear selected.
            if ( currentTab > 3 ) {
                tabHeader.deselectAll();
            }

            globalSettingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag("global_settings_fragment_tag");
            profilesFragment = (ProfileManageFragment) getSupportFragmentManager().findFragmentByTag("manage_profiles_fragment_tag");
            limitsFragment = (ManageLimitsFragment)getSupportFragmentManager().findFragmentByTag("manage_limits_fragment_tag");
            decelTestFragment = (ProFeaturesFragment)getSupportFragmentManager().findFragmentByTag("decel_test_fragment_tag");
            speedometerFragment = (SpeedometerFragment)getSupportFragmentManager().findFragmentByTag("speedometer_fragment_tag");
            aboutFragment = (AboutFragment)getSupportFragmentManager().findFragmentByTag("about_fragment_tag");
            helpFragment = (HelpFragment)getSupportFragmentManager().findFragmentByTag("help_fragment_tag");
        }

        fragments = new ArrayList<Fragment>();

        fragments.add( speedometerFragment );
        fragments.add( decelTestFragment );
        fragments.add( profilesFragment );
        fragments.add( limitsFragment );
        fragments.add( globalSettingsFragment );
        fragments.add( aboutFragment );
        fragments.add( helpFragment );

        // Example: a restored isp0 of 5 makes the about page current, matching the page the
        // fragment manager restored as visible.
        currentFragment = fragments.get(currentTab);

        tickerClock = findViewById(R.id.id_clock);

        // start clock timer
        tickerClock.start( this );

        batteryValue = findViewById( R.id.id_bat_value );

        // Fills the battery readout immediately instead of waiting for the first refresh tick.
        updateBatteryLevel();

        gpsValue = findViewById( R.id.id_gps_value );
        gpsValue.setValue( satelliteCount );

        mainLayout = findViewById( R.id.id_main_layout );

        gpsSign = findViewById( R.id.id_gps_receive_sign );

        tickerClock.setOnClickListener( clickListener );
        batteryValue.setOnClickListener( clickListener );
        gpsValue.setOnClickListener( clickListener );

        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audio.getStreamVolume( AudioManager.STREAM_MUSIC);
        // Raises the music stream to its maximum without showing UI (flags 0). The earlier level
        // is kept in savedVolume for onDestroy.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);

        // Get a reference to the LocationManager object.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Create a listener.
        gpsListener = new GpsListener();

        motionDetector = new MotionDetector(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys step the same music stream that onCreate raised, and are consumed. Any other
        // key returns false without calling super, so it is reported as not handled.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:

                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:

                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                return true;

            default:
                return false;

        }
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    protected void setupLogging() {
        Logger.init( this );
        Logger.getInstance().setLevel( 0 );

    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // preserve the current tab, the satellite count and the flip state
        // across recreation
        super.onSaveInstanceState(outstate);

        // The keys isp0–isp2 must match the reads in onCreate's restore branch.
        outstate.putInt("isp0", currentTab);
        outstate.putInt("isp1", satelliteCount);
        outstate.putBoolean("isp2", flipVideo);
    }

    /**
     * Clears only the given bits. Location handling and the ready-gated refresh work pause until
     * the mask is 31 again.
     */
    public void clearReadyFlag( int flag ) {
        readyMask &= ~flag;
    }

    /**
     * ORs in the given bits. Whenever the result is exactly 31, every fragment is filled with its
     * current values in this order and the refresh cycle is posted.
     */
    public void setReadyFlag( int flag ) {
        readyMask |= flag;

        // all fragments initialized, we can start UI
        if ( readyMask == 31 ) {

            // now we can push UI controls values
            globalSettingsFragment.refresh();
            profilesFragment.refreshActiveProfile();
            limitsFragment.onPreferencesChanged();

            decelTestFragment.onTestStart();
            speedometerFragment.updateDisplay();
            helpFragment.loadHelpPage();

            // First post of the 250 ms refresh cycle. onStart reposts it later, after removing any
            // pending copy.
            uiHandler.postDelayed(refreshTask, 250);
        }
    }

    /**
     * set interface language
     * @param language - language index
     * @param restart - whether to restart the activity or not
     */
    public void setUiLanguage( int language, boolean restart ) {

        Resources res = getResources();

        Configuration conf = res.getConfiguration();

        Locale locale = null;

        // Only indices 0 (English) and 1 (Russian) map to a locale. Any other value logs an error
        // and leaves both the default locale and the configuration unchanged.
        if ( language == 0 ) {
            locale = new Locale("en");
        }
        else if ( language == 1) {
            locale = new Locale("ru");
        }

        if ( locale == null ) {
            Logger.error("setUILanguage(): locale is null");
            return;
        }

        Locale.setDefault(locale);

        // Configuration.setLocale exists from API 17. Older versions assign the public locale
        // field instead.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            conf.setLocale(locale);
        }
        else {
            conf.locale = locale;
        }

        // Updates the shared Resources configuration. Views that are already inflated keep their
        // text until the activity is recreated, which is what restart triggers.
        res.updateConfiguration(conf, res.getDisplayMetrics());

        if ( restart ) {

            // the activity must be restarted
            restartActivity();
        }
    }

    /**
     * Popup anchored to the tapped readout. Its items start or stop a replay, send logs, exit, or
     * switch to one of the menu-only pages 4–6.
     */
    private void showMainMenu(View view) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(MainActivity.this,view);
        //Inflating the Popup using xml file
        popup.inflate(R.menu.main_menu);

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {

                    case R.id.id_menu_play_std:

                        playStdTrack();

                        break;

                    // Shows a prompt, then asks PermissionHelper for read-storage permission. This
                    // item does not open a track by itself.
                    case R.id.id_menu_play_file: {
                        Informer.showMessage("Choose GPS track to play.");
                    }
                    PermissionHelper.requestReadStorage( MainActivity.this );

                    break;

                    case R.id.id_send_logs_to_developer:

                        try {
                            // sendLogs can throw IOException. In that case the user sees an error
                            // message and the exception is logged.
                            Logger.getInstance().sendLogs(MainActivity.this);
                        } catch (IOException e) {
                            Informer.showMessageWithError(getResources().getString(R.string.str_error_sending_email), true);
                            Logger.logException(e);
                        }

                        break;

                    case R.id.id_exit_app:

                        exitApp();

                        break;

                    case R.id.id_menu_stop_play:

                        // Closing the stream and removing the task together stop playback at
                        // once, even if a run is already queued.
                        closePlaybackStream();
                        uiHandler.removeCallbacks(dataPlaybackTask);

                        // mLastMsgValue stays null if no replay was ever started, and then the
                        // default message is left as it is.
                        if (mLastMsgValue != null) {
                            Informer.setDefaultMessage(mLastMsgValue);
                        }

                        Informer.showMessage(getResources().getString(R.string.str_gps_playback_completed));

                        // Clears speedometer state built from replayed points before live GPS
                        // updates are requested again.
                        speedometerFragment.resetState();

                        startGps();

                        break;

                    case R.id.id_menu_edit_global_settings:

                        // Each page switch resets the requested orientation to follow the sensor.
                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        // Hides the current page and shows settings in one transaction, then
                        // records it as current with index 4. deselectAll follows because this
                        // page has no tab; the about and help cases below repeat the pattern with
                        // 5 and 6.
                        MainActivity.this.getSupportFragmentManager().beginTransaction().hide(currentFragment).show(fragments.get(4)).commit();
                        currentFragment = fragments.get(4);
                        currentTab = 4;
                        tabHeader.deselectAll();

                        break;

                    case R.id.id_menu_about:

                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        MainActivity.this.getSupportFragmentManager().beginTransaction().hide(currentFragment).show(fragments.get(5)).commit();
                        currentFragment = fragments.get(5);
                        currentTab = 5;
                        tabHeader.deselectAll();

                        break;

                    case R.id.id_menu_help:

                        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        MainActivity.this.getSupportFragmentManager().beginTransaction().hide(currentFragment).show(fragments.get(6)).commit();
                        currentFragment = fragments.get(6);
                        currentTab = 6;
                        tabHeader.deselectAll();

                        break;

                    default:
                        // Unknown items are reported as not handled so the menu can pass them on.
                        return false;
                }
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        //showing popup menu
        popup.show();

    }

    /**
     * Stops GPS and both timers before recreate, so the old instance leaves no location listener
     * or pending task behind.
     */
    public void restartActivity() {

        cleanUp();

        recreate();
    }

    /**
     * Same cleanup as restartActivity, followed by finish.
     */
    public void exitApp() {

        cleanUp();

        finish();
    }

    /**
     * Shared by restartActivity, exitApp and onStop. It removes both tasks from uiHandler, but the
     * playback stream is only closed by closePlaybackStream.
     */
    private void cleanUp() {
        stopGps();

        uiHandler.removeCallbacks(refreshTask);
        uiHandler.removeCallbacks(dataPlaybackTask);

        Logger.debug("MainActiviy.cleanUp stopping GPS and timers");
    }

    private void stopGps() {

        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeGpsStatusListener(gpsListener);
        }
    }

    /**
     * GPS is stopped while the dialog is open. The dialog reports back through the playTrack
     * callback registered with setCallback.
     */
    public void showSettingsDialog() {

        stopGps();

        SettingsDialog settings = new SettingsDialog( this );

        settings.setCallback(this);
        settings.show();
    }

    /**
     * Live GPS is stopped before the bundled track starts, so replayed points are not mixed with
     * real fixes.
     */
    public void playStdTrack() {

        stopGps();

        playTrack("std_track.csv");
    }

    @Override
    public void playTrack( String  uri) {
        // the first line is a header starting with time,lat,lon;
        // data lines are: time,latitude,longitude,altitude,accuracy,bearing,speed,satellites

        File file = new File(uri);

        // A track still playing is stopped first, and the message it saved is put back.
        uiHandler.removeCallbacks(dataPlaybackTask);
        if ( playbackStream != null ) {
            closePlaybackStream();
            Informer.setDefaultMessage(mLastMsgValue);
        }

        try {

            // The exact name std_track.csv is read from the app assets, and any other string is
            // opened as a file path.
            if ( uri.equals("std_track.csv")) {
                playbackStream = new BufferedReader(new InputStreamReader(getAssets().open("std_track.csv")));
            }
            else {
                playbackStream = new BufferedReader(new FileReader(file));
            }

            // An empty file, or a first line not beginning with time,lat,lon, counts as a wrong
            // format. Example: 'time,lat,lon,alt' passes, but 'lat,lon,time' fails. Either way the
            // stream is closed and live GPS restarted.
            String line = playbackStream.readLine();

            if ( line == null ) {
                closePlaybackStream();
                Informer.showMessageWithError(getResources().getString(R.string.str_wrong_gps_track_format), true);
                startGps();
                return;
            }

            String[] splits = line.split(",");
            if ( splits.length < 3 || !(splits[0].equals("time") && splits[1].equals("lat") && splits[2].equals("lon") ) ) {
                closePlaybackStream();
                Informer.showMessageWithError(getResources().getString(R.string.str_wrong_gps_track_format), true);
                startGps();
                return;

            }

        } catch (IOException e) {
            closePlaybackStream();
            Informer.showMessageWithError(getResources().getString(R.string.str_gps_track_read_error), true);
            startGps();
            return;
        }

        // Saved only after a previous replay's message was restored above, so this holds the
        // normal message rather than the playback-mode text.
        mLastMsgValue = Informer.getDefaultMessage();

        // The playback-mode text stays as the default message until the replay ends. The first
        // data row is read about 1 ms later on uiHandler.
        Informer.setDefaultMessage(getResources().getString(R.string.str_gps_playback_mode));

        // we now opened the file and can play it
        uiHandler.postDelayed(dataPlaybackTask, 1);
    }

    /**
     * Reads one track row per run and reposts itself after 1000 ms, so rows play at one per second
     * whatever their time column says. End of file, a short row and a read or number error each
     * close the stream, restore mLastMsgValue, reset the speedometer and restart live GPS.
     */
    private Runnable dataPlaybackTask = new ActivityRunnable( this ) {
        @Override
        public void run() {

            // Stop from the menu, or a new playTrack, leaves the stream null, and a run already
            // queued ends here without reposting.
            if ( playbackStream == null ) {

                uiHandler.removeCallbacks(this);

                return;
            }

            try {

                // read the line from gps track file
                String line = playbackStream.readLine();

                // End of file ends the replay with the completed message.
                if ( line == null ) {
                    playbackStream.close();
                    uiHandler.removeCallbacks(this);
                    playbackStream = null;

                    Informer.setDefaultMessage(mLastMsgValue);
                    Informer.showMessage(getResources().getString(R.string.str_gps_playback_completed));

                    speedometerFragment.resetState();

                    startGps();

                    return;
                }

                // Example: a row with only seven columns lacks the satellite count and ends the
                // replay the same way as end of file.
                String[] splits = line.split(",");

                // every column up to the satellite count is read below
                if ( splits.length < 8 ) {
                    playbackStream.close();
                    uiHandler.removeCallbacks(this);
                    playbackStream = null;

                    Informer.setDefaultMessage(mLastMsgValue);

                    Informer.showMessage(getResources().getString(R.string.str_gps_playback_completed));

                    speedometerFragment.resetState();

                    startGps();

                    return;
                }
                // Column 0 (time) is ignored, and the point is stamped with the current clock
                // instead. Columns 1–6 give latitude, longitude, altitude, accuracy, bearing and
                // speed. Example: the row 12,55.75,37.61,150,5,90,13.9,7 gives speed 13.9 and 7
                // satellites.
                Location fakeLocation = new Location("playback");
                fakeLocation.setTime( System.currentTimeMillis() );
                fakeLocation.setLatitude(Double.valueOf(splits[1]));
                fakeLocation.setLongitude(Double.valueOf(splits[2]));
                fakeLocation.setAltitude(Double.valueOf(splits[3]));
                fakeLocation.setAccuracy(Float.valueOf( splits[4]));
                fakeLocation.setBearing(Float.valueOf(splits[5]));
                fakeLocation.setSpeed(Float.valueOf(splits[6]));

                // Replayed points go to processLocation with true, while live fixes reach the
                // fragment through onLocationChanged in GpsListener.
                speedometerFragment.processLocation( fakeLocation, true);


                satelliteCount = Integer.valueOf(splits[7]);
                gpsValue.setValue( satelliteCount );

            } catch (IOException | NumberFormatException ex) {

                // An unparsable number or a read error ends the replay with the read-error message
                // instead of the completed one.
                Informer.showMessageWithError( getResources().getString(R.string.str_gps_track_read_error), true);

                uiHandler.removeCallbacks(this);

                closePlaybackStream();

                Informer.setDefaultMessage(mLastMsgValue);

                speedometerFragment.resetState();

                startGps();

                return;
            }
            // in 1 second we post a new event to parse another line
            uiHandler.postDelayed(this, 1000);

        }
    };

    /** Closes the track being played, if any. A null stream makes dataPlaybackTask stop. */
    private void closePlaybackStream() {
        if ( playbackStream != null ) {
            try {
                playbackStream.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
            // Set to null even when close fails, so later runs of dataPlaybackTask find no stream
            // and stop.
            playbackStream = null;
        }
    }

    /**
     * commit writes synchronously, so the profile id is stored by the time this returns.
     */
    public void saveProfileId( int profileId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("profile_id", profileId);
        editor.commit();
    }

    public ProfileManageFragment getProfilesFragment() {
        return profilesFragment;
    }

    public ManageLimitsFragment getLimitsFragment() {
        return limitsFragment;
    }

    public ProFeaturesFragment getDecelTestFragment() {
        return decelTestFragment;
    }

    public SettingsFragment getGlobalSettingsFragment() {
        return globalSettingsFragment;
    }

    public MotionDetector getMotionDetector() {
        return motionDetector;
    }

    /**
     * Shown on first start with a single button that dismisses it. It is cancelable, so back also
     * closes it.
     */
    private void showNoticeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.notice_text)
                .setCancelable(true)
                .setPositiveButton(R.string.str_btn_understand, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        //Show alert dialog
        dialog.show();
    }

    /**
     * A scaleY of -1 mirrors the whole content view top to bottom. flipVideo records the state for
     * toggleFlipped and is saved as isp2.
     */
    public void setFlipped( boolean flipped) {

        View mainView = findViewById(android.R.id.content);

        if ( flipped ) {
            mainView.setScaleY(-1);
            flipVideo = true;
        }
        else {
            mainView.setScaleY(1);
            flipVideo = false;
        }
    }

    public void toggleFlipped() {
        View mainView = findViewById(android.R.id.content);

        if ( !flipVideo ) {
            mainView.setScaleY(-1);
            flipVideo = true;
        }
        else {
            mainView.setScaleY(1);
            flipVideo = false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the framework handle the result first, then forwards the request code and grant
        // results to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Asks for GPS fixes at most every 100 ms or 1 m of movement, plus satellite status events.
     * Without location permission, the SecurityException is caught, shown as a toast and logged.
     */
    protected void startGps() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1.0f, gpsListener);
            locationManager.addGpsStatusListener(gpsListener);
        } catch (SecurityException e) {
            Toast.makeText(this, "Problem accessing GPS updates!", Toast.LENGTH_SHORT).show();
            Log.e("Main", "Problem accessing GPS updates!", e);
        }
    }

    // Logs data from the GPS receiver.
    public class GpsListener implements GpsStatus.Listener, LocationListener {

        // Is't called regularly by the OS to report new locations.
        public void onLocationChanged(Location location) {

            Logger.debug("Main.onLocationChanged: time " + String.valueOf(location.getTime()) + "   speed " +
                            String.valueOf(location.getSpeed()));

            // Fixes are dropped while either fragment reference is null, and also while readyMask
            // is below 31.
            if ( speedometerFragment == null || decelTestFragment == null ) {
                return;
            }

            // ignore getting updates before all fragments have been initialized
            if ( readyMask == 31 ) {

                // process location by speedometer
                speedometerFragment.onLocationChanged(location);

                // indicate reception of GPS information
                gpsSign.setTextColor( onColor );
            }

        }

        // Is't called regularly by the OS to report updates to satellite info.
        public void onGpsStatusChanged(int event) {

            // Only first-fix and satellite-status events are acted on; all other status events are
            // ignored.
            if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {

                onFirstFix();

            } else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

                onSatelliteStatus();
            }
        }

        // LocationListener callbacks that are not used.
        public void onProviderDisabled(String arg0) {}
        public void onProviderEnabled(String arg0) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    void onFirstFix() {
    }

    /**
     * Every satellite status event asks for location permission through PermissionHelper. The
     * satellite count itself is only recounted by updateGpsSatellites.
     */
    void onSatelliteStatus() {

        PermissionHelper.requestLocation( this );
    }

    /**
     * Holds its activity only through a WeakReference, and the base run returns early once that
     * reference is cleared. Both tasks in this class replace run completely.
     */
    public static class ActivityRunnable implements Runnable {
        private final WeakReference<Activity> activity;

        public ActivityRunnable(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        public void run() {
            Activity activity = this.activity.get();
            if (activity == null) {
                return;
            }
        }
    }

    /**
     * Main 4 Hz tick. The battery readout updates on every tick, while the speedometer tick,
     * speech scheduling and dimming of the GPS sign wait for readyMask 31. Example: eight ticks
     * add 2000 to elapsedTime. Since live fixes light the sign and each ready tick dims it, the
     * sign appears lit only while fixes keep arriving.
     */
    private Runnable refreshTask = new ActivityRunnable( this )
    {
        @Override
        public void run() {
            elapsedTime += 250;
            updateBatteryLevel();

            // process UI events for the speedometer fragment
            if ( readyMask == 31 ) {

                speedometerFragment.onTimerTick();
                SpeechQueue.getInstance().schedule();

                /*
                   reset GPS receive sign
                 */
                gpsSign.setTextColor( offColor);
            }

            // schedule next tick at 4Hz for UI
            uiHandler.postDelayed(this, 250);
        }
    };

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without listening for later ones.
     */
    private void updateBatteryLevel() {

        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Example: level 45 with scale 50 gives 90. With no intent, both values are -1, giving
        // 100.
        float ratio = ((float)level / (float)scale) * 100.0f;

        int batteryCharge = (int)ratio;

        // The readout has two digits, so 100 is shown as 99.
        if ( batteryCharge >= 100 ) {
            batteryCharge = 99;
        }
        batteryValue.setValue( batteryCharge );
    }

    private static class UiHandler extends Handler {
        public UiHandler() {
        }
    }

    /**
     * Counts only satellites used in the current fix, starting again from 0 on each call, and
     * shows the total.
     */
    void updateGpsSatellites() {
        Iterable<GpsSatellite> satellites = locationManager.getGpsStatus(null).getSatellites();

        satelliteCount = 0;

        for (GpsSatellite satellite : satellites) {
            if (satellite.usedInFix()) {
                satelliteCount++;
            }
        }

        gpsValue.setValue( satelliteCount );
    }


    @Override
    public void onDestroy() {
        // Releases live GPS and any open replay stream, and puts the music volume back to the
        // level found in onCreate.
        super.onDestroy();

        stopGps();
        closePlaybackStream();

        // restore audio volume
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,0);
    }

    /**
     * Tab positions 0–3 map straight to fragment indices. Unlike the menu pages, the tab bar keeps
     * its own selection here.
     */
    class TabSelectListener implements TabSelectedListener {

        @Override
        public void onTabSelected(int tabPosition) {

            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(fragments.get(tabPosition)).commit();
            currentFragment = fragments.get(tabPosition);

            currentTab = tabPosition;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT){
            int orientation = newConfig.orientation;
        }
    }

    /**
     * Applies the profile's text colours to the clock, battery and GPS readouts, the tab bar and
     * the header labels. The two colours also become the GPS sign's on and off colours, used by
     * onLocationChanged and refreshTask.
     */
    private void applyTheme( int textColor, int selectedTextColor, Drawable background, Drawable selectedBackground, int arrowResId ) {

        Informer.setTextColor( textColor );

        // set the clock's color
        tickerClock.setOnColor( textColor );
        tickerClock.setOffColor( selectedTextColor);

        batteryValue.setOnColor( textColor);
        batteryValue.setOffColor( selectedTextColor);

        gpsValue.setOnColor( textColor);
        gpsValue.setOffColor( selectedTextColor);

        tabHeader.setTabStyle( textColor, background );

        ((TextView)findViewById( R.id.id_bat_sign )).setTextColor(textColor);
        ((TextView)findViewById( R.id.id_bat_units )).setTextColor(textColor);

        ((TextView)findViewById( R.id.id_gps_sign )).setTextColor(textColor);
        ((TextView)findViewById( R.id.id_gps_units )).setTextColor(textColor);

        gpsSign.setTextColor( textColor );

        onColor = textColor;
        offColor = selectedTextColor;
    }

    // profile flags: 1 - colour theme, 2 - units, 4 - limits
    public void applyProfileFlags( int profileFlags ) {

        // Nothing is applied before all five ready bits are set, and the request is not kept for
        // later.
        if ( (readyMask & 31) != 31 ) {
            // fragments are not initialized yet, profiles are not activated
            return;
        }

        SpeedProfile selectedProfile = profilesFragment.getActiveProfile();

        if ( selectedProfile == null ) {
            return;
        }

        // Flags combine bitwise. Example: 5 applies the colour theme and limits but not units, and
        // 7 applies all three.
        if ( (profileFlags & 1) == 1 ) {
            applyColorSet(profilesFragment.getColorTheme(selectedProfile.mainColor));
        }

        if ( (profileFlags & 2) == 2 ) {
            applyUnits(selectedProfile.units);
        }

        if      ( (profileFlags & 4) == 4 ) {

            // Limits are loaded into the profiles fragment before the speedometer updates its own
            // limits.
            profilesFragment.loadActiveLimits();

            speedometerFragment.updateLimits();
        }
    }

    /**
     * A null style is ignored. Otherwise the same five values go to the activity header and to six
     * fragments (all but help), each through its own method.
     */
    public void applyColorSet( ButtonStyle buttonStyle ) {

        if ( buttonStyle == null ) {
            return;
        }

        applyTheme( buttonStyle.textColor, buttonStyle.selectedTextColor, buttonStyle.background, buttonStyle.selectedBackground, buttonStyle.arrowResId );
        limitsFragment.setTheme( buttonStyle.textColor, buttonStyle.selectedTextColor, buttonStyle.background, buttonStyle.selectedBackground, buttonStyle.arrowResId );
        profilesFragment.applyTheme( buttonStyle.textColor, buttonStyle.selectedTextColor, buttonStyle.background, buttonStyle.selectedBackground, buttonStyle.arrowResId );
        speedometerFragment.applyColors( buttonStyle.textColor, buttonStyle.selectedTextColor, buttonStyle.background, buttonStyle.selectedBackground, buttonStyle.arrowResId );
        decelTestFragment.applyTheme( buttonStyle.textColor, buttonStyle.selectedTextColor, buttonStyle.background, buttonStyle.selectedBackground, buttonStyle.arrowResId );
        globalSettingsFragment.setTheme( buttonStyle.textColor, buttonStyle.selectedTextColor, buttonStyle.background, buttonStyle.selectedBackground, buttonStyle.arrowResId );
        aboutFragment.applyThemeToLayout( buttonStyle.textColor, buttonStyle.selectedTextColor, buttonStyle.background, buttonStyle.selectedBackground, buttonStyle.arrowResId );
    }

    /**
     * The profile's units value, passed to the limits, profiles and speedometer fragments.
     */
    public void applyUnits( int units ) {
        limitsFragment.onUnitsChanged( units );
        profilesFragment.onUnitsChanged( units );
        speedometerFragment.setUnits( units );
    }

    /**
     * XML click handler. Like the other onClick handlers below, it plays sound 44 when the
     * settings enable button sounds, then passes the tapped view to the matching fragment.
     */
    public void onClickMakeNewLimit(View view) {

        if ( getGlobalSettingsFragment().isButtonPressSound()) {
            SoundManager.getInstance().playSound( 44 );
        }

        limitsFragment.addLimit(view);
    }

    public void onClickSaveLimit(View view) {

        if ( getGlobalSettingsFragment().isButtonPressSound()) {
            SoundManager.getInstance().playSound( 44 );
        }

        limitsFragment.saveLimit(view);
    }

    public void onClickDeleteLimit(View view) {

        if ( getGlobalSettingsFragment().isButtonPressSound()) {
            SoundManager.getInstance().playSound( 44 );
        }

        limitsFragment.confirmDelete(view);
    }

    public void onClickMakeNewProfile(View view) {
        if ( getGlobalSettingsFragment().isButtonPressSound()) {
            SoundManager.getInstance().playSound( 44 );
        }

        profilesFragment.addProfile(view);
    }

    public void onClickSaveProfile(View view) {

        if ( getGlobalSettingsFragment().isButtonPressSound()) {
            SoundManager.getInstance().playSound( 44 );
        }

        profilesFragment.onSaveClicked(view);
    }

    public void onClickDeleteProfile(View view) {
        if ( getGlobalSettingsFragment().isButtonPressSound()) {
            SoundManager.getInstance().playSound( 44 );
        }
    }

    public void onClickChooseSound(View view) {

        if ( getGlobalSettingsFragment().isButtonPressSound()) {
            SoundManager.getInstance().playSound( 44 );
        }

        limitsFragment.playSelectedSound(view);
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        // A press outside the focused text field clears its focus and hides the keyboard. The
        // event is still dispatched normally, so the pressed view receives it.
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            View v = getCurrentFocus();
            if ( v instanceof EditText ) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if ( !outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With the GPS provider enabled, location permission is requested with a rationale. With
        // it disabled, a dialog offers either the location settings screen or exiting.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            PermissionHelper.requestLocationWithRationale(this);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setMessage("No GPS!")
                    .setCancelable(true)
                    .setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            locationManager.removeUpdates( gpsListener );

                            MainActivity.this.finish();
                        }
                    }
            );

            // 3. Get the AlertDialog from create()
            AlertDialog dialog = builder.create();

            //Show alert dialog
            dialog.show();
        }

        // refresh data after stopping by onStart
        if ( readyMask == 31 ) {
            // Removing the pending copy first keeps at most one refreshTask queued, since
            // setReadyFlag may already have posted one.
            uiHandler.removeCallbacks(refreshTask);

            uiHandler.postDelayed(refreshTask, 250);
        }
        Informer.startTicking();
        motionDetector.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop reception of Location changes and stop the refresh timer
        cleanUp();

        Informer.stopTicking();
        motionDetector.stop();
    }

    /**
     * The Allow button calls request.a() and the Deny button calls request.b().
     */
    void showGpsRationale(final a.a.a_2 request) {
        new AlertDialog.Builder(this).setMessage(R.string.permission_gps_rationale)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.a();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.b();
                    }
                })
                .show();
    }

    void showGpsDenied() {
        Toast.makeText(this, R.string.permission_gps_denied, Toast.LENGTH_SHORT).show();
    }
}
