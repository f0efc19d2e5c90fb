/*
 * Drives a single status TextView from static state: postMessage sets a text and a lifetime in
 * seconds, and a once-a-second task counts it down and then falls back to the default message.
 * Error messages switch the view to red while keeping its normal color in savedTextColor, restored
 * by the next normal message or by expiry. init must run before postMessage or setTextColor, which
 * use textView without a null check, and startTicking starts the countdown.
 */
package com.zaltefen.safe_speed_free;

import android.graphics.Color;
import android.os.Handler;
import android.widget.TextView;

public class Informer {
    private static String defaultMessage;
    /**
     * Created with Handler's no-argument constructor, so its tasks run on the looper of the thread
     * that first loads this class.
     */
    private static final InformerHandler handler = new InformerHandler();
    private static MainActivity activity;
    private static TextView textView;
    private static String message;
    private static int remainingSeconds = 3;
    // Normal text color saved while an error message is shown; null when not in error mode.
    private static Integer savedTextColor = null;

    private static int errorColor = Color.RED;

    private static Runnable tickTask = new MainActivity.ActivityRunnable(activity) {
        public void run() {
            Informer.remainingSeconds--;
            // After expiry the count is held at 0, so every later tick shows the default message
            // again.
            if (Informer.remainingSeconds <= 0) {
                remainingSeconds = 0;
                message = defaultMessage;
                if(savedTextColor != null) {
                    Logger.debug("Informer: cycle switch text color to normal " + savedTextColor);
                    textView.setTextColor(savedTextColor);
                    savedTextColor = null;
                }
                refreshDisplay();
            }
            // The task reschedules itself each second until stopTicking removes it.
            handler.postDelayed(this, 1000);
        }
    };

    public static void init(TextView t, MainActivity act) {
        activity = act;
        textView = t;
    }

    public static void setTextColor(int color) {
        // While an error is shown, the new color only replaces the saved one, to be applied when
        // the error ends.
        if(savedTextColor != null){
            savedTextColor = color;
            Logger.debug("Informer: err mode is on, changing color to " + color);
        } else {
            textView.setTextColor(color);
            Logger.debug("Informer: err mode is off, changing color to " + color);
        }
    }

    public static void setDefaultMessage(String msg) {
        Logger.debug("Informer: set def msg to " + msg);
        defaultMessage = msg;
    }

    public static String getDefaultMessage() { return defaultMessage; }

    public static void showMessage(String msg){
        showMessageFor(msg, 3);
    }

    public static void showMessageFor(String msg, int time){
        postMessage(msg, time, false);
    }

    public static void postMessage(String mes, int time, boolean error) {
        message = mes;
        remainingSeconds = time;
        Logger.debug("Informer: post msg " + mes + "| time " + time + "| error " + error);

        if(!error && savedTextColor != null){
            Logger.debug("Informer: switch text color to normal " + savedTextColor);
            textView.setTextColor(savedTextColor);
            savedTextColor = null;
        }

        if(error){
            // Only the first of several error messages in a row saves the color, so the red is
            // never saved as the normal color.
            if(savedTextColor == null) {
                Logger.debug("Informer: switch text color to error " + errorColor);
                savedTextColor = textView.getTextColors().getDefaultColor();
                textView.setTextColor(errorColor);
            }
        }

        refreshDisplay();
    }

    public static void stopTicking(){
        handler.removeCallbacks(tickTask);
    }

    public static void startTicking(){
        handler.postDelayed(tickTask, 1000);
    }

    public static void showMessageWithError(String msg, boolean error){
        postMessage(msg, 3, error);
    }

    private static void refreshDisplay() {
        if(textView != null) {
            Logger.debug("Informer: display msg " + message);
            textView.setText(message);
        }
    }

    private static class InformerHandler extends Handler{
    }
}
