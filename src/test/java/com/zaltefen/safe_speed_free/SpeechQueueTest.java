/*
 * Tests SpeechQueue playback through a real SoundManager and Robolectric's shadow SoundPool. The
 * queue helper resets the SoundManager singleton, loads the clips for one language and builds a
 * queue in that language's mode. Playback runs off the test thread, so the helpers poll the pool
 * every 50 ms for up to 3 s. The tests cover how numbers become clips, priority order, expiry and
 * the playing block, and the argument checks on phrases.
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** SpeechQueue: priority, expiry, the playing block, and how numbers are split into clips. */
@RunWith(RobolectricTestRunner.class)
public class SpeechQueueTest {

    private SoundPool pool;

    private SpeechQueue queue(int language) {
        // Clearing the static instance makes createInstance build a new manager for this language.
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        SoundManager.createInstance();
        SoundManager.getInstance().initSounds(Robolectric.buildActivity(Activity.class).get(), language);
        pool = AppDriver.loadedSounds();
        SpeechQueue queue = new SpeechQueue(null);
        queue.setMode(language);
        return queue;
    }

    /** Which of the clips were played for a number, waiting until the expected count were. */
    private List<Integer> spoken(SpeechQueue queue, int number, int expected, int... clips) throws InterruptedException {
        // Play records and waiting items are cleared, so only this number's clips are counted. The
        // result follows the order of the clips argument, not play order, and is whatever had been
        // played when polling stopped.
        shadowOf(pool).clearPlayed();
        ReflectionHelpers.<java.util.PriorityQueue<?>>getField(queue, "queue").clear();
        queue.queueSound(number, 1f, 0, 0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 60 && played.size() < expected; i++) {
            Thread.sleep(50);
            played.clear();
            for (int clip : clips) {
                if (AppDriver.wasPlayed(pool, clip)) {
                    played.add(clip);
                }
            }
        }
        return played;
    }

    /** Whether the clip is played within 3 s. */
    private boolean playedSoon(int clip) throws InterruptedException {
        for (int i = 0; i < 60 && !AppDriver.wasPlayed(pool, clip); i++) {
            Thread.sleep(50);
        }
        return AppDriver.wasPlayed(pool, clip);
    }

    @Test
    public void englishNumbersAreSplitIntoThousandsHundredsTensAndUnits() throws InterruptedException {
        SpeechQueue queue = queue(0);
        // 1257 becomes 1000, 200, 50 and 7. 15 uses its own clip rather than 10 and 5, and 20 adds
        // no trailing 0. 2000 gives the too-big clip rather than 1000.
        assertEquals(List.of(R.raw.en_1000, R.raw.en_200, R.raw.en_50, R.raw.en_7),
                spoken(queue, 1257, 4, R.raw.en_1000, R.raw.en_200, R.raw.en_50, R.raw.en_7));
        assertEquals(List.of(R.raw.en_15), spoken(queue, 15, 1, R.raw.en_15, R.raw.en_10, R.raw.en_5));
        assertEquals(List.of(R.raw.en_20), spoken(queue, 20, 1, R.raw.en_20, R.raw.en_0));
        assertEquals(List.of(R.raw.en_0), spoken(queue, 0, 1, R.raw.en_0));
        assertEquals(List.of(R.raw.en_too_big_number), spoken(queue, 2000, 1, R.raw.en_too_big_number, R.raw.en_1000));
    }

    @Test
    public void russianNumbersUseTheRussianClips() throws InterruptedException {
        SpeechQueue queue = queue(1);
        // 319 becomes 300 plus the single clip for 19, and 42 becomes 40 and 2.
        assertEquals(List.of(R.raw.ru_300, R.raw.ru_19), spoken(queue, 319, 2, R.raw.ru_300, R.raw.ru_19, R.raw.ru_10, R.raw.ru_9));
        assertEquals(List.of(R.raw.ru_40, R.raw.ru_2), spoken(queue, 42, 2, R.raw.ru_40, R.raw.ru_2));
    }

    @Test
    public void lowerPriorityValuePlaysFirstAndExpiredBlocksAreDropped() throws InterruptedException {
        SpeechQueue queue = queue(0);
        // The third argument is the priority and the fourth the expiry in ms. On the idle queue, 5
        // starts playing at once and the rest wait. The 3 has priority 0 but only 100 ms of
        // validity, so it is dropped. Later schedule calls play 9, with priority 1, before 7, with
        // priority 3.
        queue.queueSound(5, 1f, 2, 0);
        queue.queueSound(7, 1f, 3, 0);
        queue.queueSound(9, 1f, 1, 0);
        queue.queueSound(3, 1f, 0, 100);
        assertTrue(playedSoon(R.raw.en_5));
        assertFalse(AppDriver.wasPlayed(pool, R.raw.en_3));

        Thread.sleep(1000);   // 5 played its 900 ms; 3 expired after 100 ms
        queue.schedule();
        assertTrue(playedSoon(R.raw.en_9));
        assertFalse(AppDriver.wasPlayed(pool, R.raw.en_7));
        assertFalse(AppDriver.wasPlayed(pool, R.raw.en_3));

        Thread.sleep(1000);
        queue.schedule();
        assertTrue(playedSoon(R.raw.en_7));
    }

    @Test
    public void phrasesNeedAValidIdAndVolume() throws InterruptedException {
        SpeechQueue queue = queue(0);
        // Phrase id 50 is dropped without being queued, and volume 1.5 throws
        // IllegalArgumentException. Id 38 at volume 0.5 plays the brake-way clip with left volume
        // 0.5.
        queue.speakPhrase(50, 1f, 0, 0);
        assertEquals(0, ReflectionHelpers.<java.util.PriorityQueue<?>>getField(queue, "queue").size());
        try {
            queue.speakPhrase(37, 1.5f, 0, 0);
            throw new AssertionError("volume above 1 accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        queue.speakPhrase(38, 0.5f, 0, 0);
        assertTrue(playedSoon(R.raw.en_brake_way_limit_violation));
        ShadowSoundPool.Playback playback = shadowOf(pool).getResourcePlaybacks(R.raw.en_brake_way_limit_violation).get(0);
        assertEquals(0.5f, playback.leftVolume, 0f);
    }
}
