/*
 * Queues spoken alerts, either fixed phrases or numbers built from clips, and plays them in order
 * of priority, smaller numbers first. speakPhrase and queueSound add a block and then run
 * schedule. schedule drops a head block that has finished or expired, and otherwise starts the
 * head block on a new thread. A started block gets its start time and priority -1, so it stays at
 * the head until its estimated duration has passed. The shared instance comes from init, and mode
 * picks the ru_ or en_ clip set.
 */
package com.zaltefen.safe_speed_free;

import java.util.Comparator;
import java.util.PriorityQueue;

public class SpeechQueue {

    /** This class is implemented as a singleton ***/
    private static SpeechQueue instance;



    /** provider of the context**/
    private MainActivity activity;

    /**
     * One queued utterance. startedAt 0 means not yet started, and expiresAt 0 means it never
     * expires; durationMs is an estimate used only to decide when the block is done. SpeechBlock
     * does not override equals, so queue.remove finds a block by identity.
     */
    private class SpeechBlock {
        public int type = 0; // 0 - numeric 1 - phrase
        public int durationMs;
        public long startedAt = 0;
        public long expiresAt = 0;
        public float volume;

        /*** id of phrase or number ***/
        public int phraseId;

        public int getPriority() {
            return priority;
        }

        /**
         * Lower values leave the queue first; schedule sets -1 on the block it starts.
         */
        public int priority = 0;
    }

    /**
     * Orders by ascending priority. Equal priorities compare as 0, and PriorityQueue gives no
     * order among ties, so two blocks with the same priority may play in either order.
     */
    private class BlockComparator implements Comparator<SpeechBlock> {
        @Override
        public int compare(SpeechBlock o1, SpeechBlock o2) {
            return compareBlocks(o1, o2);
        }

        public int compareBlocks(SpeechBlock first_block, SpeechBlock second_block) {
            if (first_block.getPriority() < second_block.getPriority()) {
                return -1;
            } else if (first_block.getPriority() > second_block.getPriority()) {
                return  1;
            }
            return 0;
        }
    }

    /**
     * The capacity of 10 is only a starting size; the queue grows as blocks are added.
     */
    private PriorityQueue<SpeechBlock> queue;

    /**
     * 1 selects the ru_ clips and 0 the en_ clips. With any other value no clip starts, though
     * blocks are still marked as started and time out as usual.
     */
    private int mode = 0;

    /**
     * Does not set the shared instance, so a queue built directly is separate from the one
     * getInstance returns.
     */
    public SpeechQueue(MainActivity activity) {
        super();

        Comparator<SpeechBlock> comparator = new BlockComparator();
        this.queue = new PriorityQueue<SpeechBlock>(10, comparator);

        this.activity = activity;

    }

    // Getting the Singleton Instance
    public synchronized static SpeechQueue getInstance()
    {
        return instance;
    }

    /**
     * Only the first call creates the instance; getInstance returns null before it.
     */
    public static void init(MainActivity activity) {
        if (instance == null) {
            instance = new SpeechQueue(activity);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only an upper limit is checked for volume. Ids 0 to 36 pass the range check, but
     * playRuPhrase and playEnPhrase handle only 37 to 43, so such a block starts no clip yet still
     * holds the head for its duration. An out-of-range id is logged and nothing is queued.
     */
    public void speakPhrase(final int phrase_id, /*speech parameters*/final float volume, int priority, int ttlMs) {
        if (volume > 1.00f) {
            throw new IllegalArgumentException("volume greater then 1");
        }

        // Limit to our biggest phrase id 43
        if (phrase_id < 0 || phrase_id > 43) {
            Logger.error("SDA:speakPhrase: invalid phrase id");
            return;
        }

        SpeechBlock block = new SpeechBlock();
        block.type = 1;
        block.phraseId = phrase_id;
        block.priority = priority;
        block.volume = volume;

        // ttlMs 0 means no expiry. For example, ttlMs 3000 at time T gives expiresAt T + 3000, and
        // a block still unstarted at T + 3500 is dropped by schedule.
        if (ttlMs != 0) {
            block.expiresAt = System.currentTimeMillis() + ttlMs;
        } else {
            block.expiresAt = 0;
        }

        // The getSoundDuration result is taken as seconds, so 2.5 gives 2500 ms. The cast truncates,
        // so 2.4999 gives 2499.
        block.durationMs = (int) (SoundManager.getInstance().getSoundDuration(phrase_id) * 1000);

        // The block is added before schedule runs so it can start at once if it reaches the head
        // and nothing else is playing.
        this.queue.add(block);
        this.schedule();
    }


    /**
     * Duration is a fixed estimate by size: 15 gives 900 ms, 60 gives 1800, 345 gives 2700 and
     * 1200 gives 3600. Zero and negative numbers fall in the first band. Volume is not checked
     * here.
     */
    public void queueSound(int number, /*speech parameters*/float volume, int priority, int ttlMs) {
        SpeechBlock block = new SpeechBlock();
        block.type = 0;
        block.phraseId = number;
        block.priority = priority;
        block.volume = volume;

        if (ttlMs != 0) {
            block.expiresAt = System.currentTimeMillis() + ttlMs;
        } else {
            block.expiresAt = 0;
        }

        if (number <= 20) {
            block.durationMs = 900;
        } else if (number <= 100) {
            block.durationMs = 1800;
        } else if (number <= 1000) {
            block.durationMs = 2700;
        } else {
            block.durationMs = 3600;
        }

        this.queue.add(block);
        this.schedule();
    }

    /**
     * Acts only on the head block. A playing block is either left alone or, once done, removed. An
     * expired block is removed. Otherwise the head block is started. Each removal calls schedule
     * again, one recursion level per removed block, so several spent blocks are cleared in one
     * call. A finished block leaves the queue only when schedule runs after its duration has
     * passed.
     */
    public void schedule() {

        long currentTime = System.currentTimeMillis();
        SpeechBlock current_block = this.queue.peek();

        // Check, that something in queue..
        if (current_block == null) {
            Logger.debug("SND schedule() queue is empty");
            return;
        }

        if (current_block.startedAt != 0) {
            // sound in playing state..
            if ((current_block.startedAt + current_block.durationMs) <= currentTime) {
                // Example: startedAt 1000 and durationMs 2700 make the block count as done from
                // 3700 on.
                Logger.debug("SND schedule() removing already played block prio = " + String.valueOf(current_block.priority));
                this.queue.remove(current_block);
                this.schedule();
            } else {
                // in other case - do nothing!
                Logger.debug("SND schedule() now playing block prio = " + String.valueOf(current_block.priority));
            }
            return;
        }

        // Expiry is checked only for blocks not yet started; a started block always runs its full
        // duration.
        if (current_block.expiresAt != 0 && (current_block.expiresAt <= currentTime)) {
            // sound has been expired, shoud be removed
            Logger.debug("SND schedule() removing expired block block current_block.prio = " + String.valueOf(current_block.priority));
            this.queue.remove(current_block);
            this.schedule();
            return;
        }

        // type 1 plays a phrase and type 0 a number; for type 0, phraseId holds the number.
        if (current_block.type == 1) {
            Logger.debug("SND schedule() calling speakPhrase current_block.prio = " + String.valueOf(current_block.priority));
            this.playPhrase(current_block.phraseId, current_block.volume);

        } else if (current_block.type == 0) {
            this.playNumber(current_block.phraseId, current_block.volume);
        }

        // Set after the play call so the next schedule treats the block as playing.
        current_block.startedAt = currentTime;

        // keep the playing block at the head of the queue
        current_block.priority = -1;

        // re-insert so the queue sees the changed priority
        this.queue.remove(current_block);
        // Adding the block back after removing it places it by its new priority -1; a block with a
        // priority below -1 would still come ahead of it.
        this.queue.add(current_block);
    }

    /**
     * Each clip plays on its own thread, so the sleeps between number parts never block the caller
     * of schedule.
     */
    private void playPhrase(final int phraseId, final float volume) {
        // mode is read when a block starts, so a setMode call affects only blocks started later.
        if (this.mode == 1) {
            new Thread( new Runnable() {
                @Override public void run() {
                    SpeechQueue.this.playRuPhrase(phraseId, volume);
                }
            } ).start();
        } else if (this.mode == 0) {
            new Thread( new Runnable() {
                @Override public void run() {
                    SpeechQueue.this.playEnPhrase(phraseId, volume);
                }
            } ).start();
        }
    }


    /**
     * Maps phrase ids 37 to 43 to their ru_ clips; any other id plays nothing.
     */
    protected void playRuPhrase(final int phraseId, final float volume) {
        switch (phraseId) {
            case 37:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_speed_limit_violation, volume);
                break;
            case 38:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_brake_way_limit_violation, volume);
                break;
            case 39:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_brake_time_limit_violation, volume);
                break;
            case 40:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_acceleration_limit_violation, volume);
                break;
            case 41:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_slow_down, volume);
                break;
            case 42:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_speed_up, volume);
                break;
            case 43:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_brake_after_signal, volume);
                break;
            default:
                break;
        }
    }

    /**
     * Same id mapping as playRuPhrase, using the en_ clips.
     */
    protected void playEnPhrase(final int phraseId, final float volume) {
        switch (phraseId) {
            case 37:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_speed_limit_violation, volume);
                break;
            case 38:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_brake_way_limit_violation, volume);
                break;
            case 39:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_brake_time_limit_violation, volume);
                break;
            case 40:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_acceleration_limit_violation, volume);
                break;
            case 41:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_slow_down, volume);
                break;
            case 42:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_speed_up, volume);
                break;
            case 43:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_brake_after_signal, volume);
                break;
            default:
                break;
        }
    }

    /**
     * Same mode switch as playPhrase; each number gets its own thread because its parts are spaced
     * by sleeps.
     */
    private void playNumber(final int number, final float volume) {
        if (this.mode == 1) {
            new Thread( new Runnable() {
                @Override public void run() {
                    SpeechQueue.this.playRuNumber(number, volume);
                }
            } ).start();
        } else if (this.mode == 0) {
            new Thread( new Runnable() {
                @Override public void run() {
                    SpeechQueue.this.playEnNumber(number, volume);
                }
            } ).start();
        }
    }

    /**
     * Splits the number into thousands, hundreds, tens and units and plays one clip per part. It
     * sleeps 700 ms after a thousands clip, after a hundreds clip and after a tens clip of 20 or
     * more. Example: 1345 gives 1, 3, 4 and 5, played as ru_1000, ru_300, ru_40 and ru_5 with 700
     * ms gaps. Anything from 2000 up plays only ru_too_big_number, and a negative number matches
     * no case and plays nothing.
     */
    private void playRuNumber(final int _number, final float volume) {
        int number = _number;
        int whole_tousands = number / 1000;
        number -= whole_tousands * 1000; // clear thousand
        int whole_hundreds = number / 100;
        number -= whole_hundreds * 100; // clear hundreds
        int whole_dozens = number / 10;
        number -= whole_dozens * 10; // clear dozens
        int whole_units = number; // all what left is units

        // Checked after the split but before any clip, so 0 plays ru_0 instead of going through
        // the parts, none of which has a clip for it.
        if (_number == 0) {
            SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_0, volume);
            return;
        }

        if (whole_tousands > 1) {
            SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_too_big_number, volume);
            return;
        }

        if (whole_tousands == 1) {
            SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_1000, volume);
            // If the sleep is interrupted, the exception is logged and the next part plays without
            // the full pause.
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

        switch (whole_hundreds) {
            case 1:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_100, volume);
                break;
            case 2:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_200, volume);
                break;
            case 3:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_300, volume);
                break;
            case 4:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_400, volume);
                break;
            case 5:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_500, volume);
                break;
            case 6:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_600, volume);
                break;
            case 7:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_700, volume);
                break;
            case 8:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_800, volume);
                break;
            case 9:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_900, volume);
                break;
        }

        if (whole_hundreds != 0) {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

        switch (whole_dozens) {
            case 2:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_20, volume);
                break;
            case 3:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_30, volume);
                break;
            case 4:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_40, volume);
                break;
            case 5:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_50, volume);
                break;
            case 6:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_60, volume);
                break;
            case 7:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_70, volume);
                break;
            case 8:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_80, volume);
                break;
            case 9:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_90, volume);
                break;
        }

        // Tens of 1 play no clip above and get no pause here; those numbers are voiced whole in
        // the branch below.
        if (whole_dozens >= 2) {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

        // Example: 20 has units 0, which has no case here, so only ru_20 plays. 15 has tens 1 and
        // goes to the else branch for ru_15, and 10 gives ru_10.
        if (whole_dozens != 1) {
            switch (whole_units) {
                case 1:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_1, volume);
                    break;
                case 2:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_2, volume);
                    break;
                case 3:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_3, volume);
                    break;
                case 4:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_4, volume);
                    break;
                case 5:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_5, volume);
                    break;
                case 6:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_6, volume);
                    break;
                case 7:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_7, volume);
                    break;
                case 8:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_8, volume);
                    break;
                case 9:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_9, volume);
                    break;
            }
        } else {
            // playindg audio directly for 10..19
            switch (whole_units) {
                case 0:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_10, volume);
                    break;
                case 1:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_11, volume);
                    break;
                case 2:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_12, volume);
                    break;
                case 3:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_13, volume);
                    break;
                case 4:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_14, volume);
                    break;
                case 5:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_15, volume);
                    break;
                case 6:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_16, volume);
                    break;
                case 7:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_17, volume);
                    break;
                case 8:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_18, volume);
                    break;
                case 9:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.ru_19, volume);
                    break;
            }
        }
    }

    /**
     * Same split and clip choice as playRuNumber, using the en_ clips with 600 ms pauses instead
     * of 700. Example: 118 plays en_100, waits 600 ms, then plays en_18 with no further pause.
     */
    private void playEnNumber(final int _number, final float volume) {
        int number = _number;
        int whole_tousands = number / 1000;
        number -= whole_tousands * 1000; // clear thousand
        int whole_hundreds = number / 100;
        number -= whole_hundreds * 100; // clear hundreds
        int whole_dozens = number / 10;
        number -= whole_dozens * 10; // clear dozens
        int whole_units = number; // all what left is units

        if (_number == 0) {
            SoundManager.getInstance().playSoundByAndroidId(R.raw.en_0, volume);
            return;
        }

        // Example: 2500 gives thousands 2 and plays only en_too_big_number.
        if (whole_tousands > 1) {
            SoundManager.getInstance().playSoundByAndroidId(R.raw.en_too_big_number, volume);
            return;

        }

        if (whole_tousands == 1) {
            SoundManager.getInstance().playSoundByAndroidId(R.raw.en_1000, volume);
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

        switch (whole_hundreds) {
            case 1:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_100, volume);
                break;
            case 2:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_200, volume);
                break;
            case 3:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_300, volume);
                break;
            case 4:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_400, volume);
                break;
            case 5:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_500, volume);
                break;
            case 6:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_600, volume);
                break;
            case 7:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_700, volume);
                break;
            case 8:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_800, volume);
                break;
            case 9:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_900, volume);
                break;
        }

        if (whole_hundreds != 0) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

        switch (whole_dozens) {
            case 2:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_20, volume);
                break;
            case 3:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_30, volume);
                break;
            case 4:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_40, volume);
                break;
            case 5:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_50, volume);
                break;
            case 6:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_60, volume);
                break;
            case 7:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_70, volume);
                break;
            case 8:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_80, volume);
                break;
            case 9:
                SoundManager.getInstance().playSoundByAndroidId(R.raw.en_90, volume);
                break;
        }

        if (whole_dozens >= 2) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }

        // Tens of 0 or 2 to 9 take this branch, where units 0 plays nothing; for example, 300
        // plays only en_300 followed by its 600 ms pause.
        if (whole_dozens != 1) {
            switch (whole_units) {
                case 1:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_1, volume);
                    break;
                case 2:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_2, volume);
                    break;
                case 3:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_3, volume);
                    break;
                case 4:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_4, volume);
                    break;
                case 5:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_5, volume);
                    break;
                case 6:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_6, volume);
                    break;
                case 7:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_7, volume);
                    break;
                case 8:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_8, volume);
                    break;
                case 9:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_9, volume);
                    break;
            }
        } else {
            // playindg audio directly for 10..19
            switch (whole_units) {
                case 0:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_10, volume);
                    break;
                case 1:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_11, volume);
                    break;
                case 2:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_12, volume);
                    break;
                case 3:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_13, volume);
                    break;
                case 4:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_14, volume);
                    break;
                case 5:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_15, volume);
                    break;
                case 6:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_16, volume);
                    break;
                case 7:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_17, volume);
                    break;
                case 8:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_18, volume);
                    break;
                case 9:
                    SoundManager.getInstance().playSoundByAndroidId(R.raw.en_19, volume);
                    break;
            }
        }
    }
}
