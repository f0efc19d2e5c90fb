/*
 * Exercises the on-screen message line and the file logger under Robolectric. The first test
 * checks Informer's colour rule and its countdown by advancing the main looper's clock, so the
 * timed restore happens without any real waiting. The second test clears Logger's static instance
 * by reflection before and after it runs. That way init builds a fresh logger writing debug.log in
 * the external log directory, and no instance is left behind for later tests.
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The message line (Informer) and file logging (Logger). */
@RunWith(RobolectricTestRunner.class)
public class InformerLoggerTest {

    /**
     * Robolectric's application context, used both to build the TextView that Informer writes to
     * and to create the Logger.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorMessagesAreRedUntilTheCountdownBringsBackTheDefault() {
        TextView line = new TextView(context);
        // Informer is driven through static calls, so init binds the line before the colour,
        // default message and ticking calls take effect; the second argument is passed as null
        // here.
        Informer.init(line, null);
        Informer.setTextColor(Color.GREEN);
        Informer.setDefaultMessage("default");
        Informer.startTicking();

        Informer.showMessageWithError("wrong", true);
        assertEquals(Color.RED, line.getCurrentTextColor());
        // A colour set while an error is showing does not replace the red; the test expects blue
        // to appear only once the default message returns.
        Informer.setTextColor(Color.BLUE);
        Informer.showMessageWithError("still wrong", true);
        assertEquals(Color.RED, line.getCurrentTextColor());
        // After 2 s of looper time the last error is still shown, and after 3 s the default is
        // back, so the countdown from the last error ends between 2 and 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("still wrong", line.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("default", line.getText().toString());
        assertEquals(Color.BLUE, line.getCurrentTextColor());

        // A normal message after an error drops the red at once and uses whatever colour was set
        // last.
        Informer.showMessageWithError("wrong", true);
        Informer.showMessageFor("fine", 5);
        assertEquals(Color.BLUE, line.getCurrentTextColor());

        Informer.setTextColor(Color.WHITE);
        Informer.showMessageWithError("wrong", true);
        assertEquals(Color.RED, line.getCurrentTextColor());
        Informer.showMessageFor("fine", 5);
        assertEquals(Color.WHITE, line.getCurrentTextColor());
        Informer.stopTicking();
    }

    @Test
    public void logLevelFiltersTheFileAndOpeningRotatesTwoCopies() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), Logger.LOG_DIR_NAME);
        // With the static instance cleared, init creates a new Logger instead of reusing one left
        // by an earlier test.
        ReflectionHelpers.setStaticField(Logger.class, "instance", null);
        Logger.init(context);
        // At level 2 the debug line is filtered out and the error is kept; "{0}" is filled from
        // the argument, while braces inside an exception message are written unchanged.
        Logger.getInstance().setLevel(2);
        Logger.debug("hidden line");
        Logger.error("shown {0} line", 5);
        Logger.logException(new IllegalStateException("it's {broken}"));
        String log = new String(Files.readAllBytes(new File(dir, "debug.log").toPath()), StandardCharsets.UTF_8);
        assertFalse(log.contains("hidden"));
        // Each written line carries " 2 " followed by the package name.
        assertTrue(log.contains(" 2 " + context.getPackageName()));
        assertTrue(log.contains("shown 5 line"));
        assertTrue(log.contains("it's {broken}"));

        // Each new Logger shifts the existing files. After three openings there are two older
        // copies and no third, so rotation keeps at most two.
        for (int i = 0; i < 3; i++) {
            new Logger(context);
        }
        assertTrue(new File(dir, "debug-1.log").exists());
        assertTrue(new File(dir, "debug-2.log").exists());
        assertFalse(new File(dir, "debug-3.log").exists());
        ReflectionHelpers.setStaticField(Logger.class, "instance", null);
    }
}
