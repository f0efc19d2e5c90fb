/*
 * Builds a list dialog, anew on every show call, of the .csv files found directly in the Logger
 * log folder on external storage. A tap on an entry passes that file's absolute path to the
 * callback registered with setCallback. Without a callback, a tap starts nothing.
 */
package com.zaltefen.safe_speed_free.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.zaltefen.safe_speed_free.Logger;
import com.zaltefen.safe_speed_free.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Track chooser: lists the track files (*.csv) in the app's folder on external storage, where the
 * logs are written too, and hands the chosen one's path to the callback.
 */
public class SettingsDialog {

	public interface DialogCallback {
		void playTrack(String path);
	}

	private final Activity activity;
	private DialogCallback callback;

	public SettingsDialog(Activity activity) {
		this.activity = activity;
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	public void show() {
		File dir = new File(Environment.getExternalStorageDirectory(), Logger.LOG_DIR_NAME);
		// listFiles returns null when the folder is missing or cannot be read, and the check below
		// treats that like an empty folder.
		final File[] tracks = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".csv");
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.str_choose_track);

		if (tracks == null || tracks.length == 0) {
			builder.setMessage(R.string.str_no_tracks);
		} else {
			// Sorting by path puts the shown names and the tracks array in one order, so the
			// tapped position indexes tracks directly.
			Arrays.sort(tracks);
			String[] names = new String[tracks.length];
			for (int i = 0; i < tracks.length; i++) {
				names[i] = tracks[i].getName();
			}
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The callback is read at tap time, so one set after show still receives the
					// choice.
					if (callback != null) {
						callback.playTrack(tracks[which].getAbsolutePath());
					}
				}
			});
		}
		builder.show();
	}
}
