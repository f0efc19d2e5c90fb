/*
 * Callback that SoundManager.loadSounds invokes when the highest-id sound finishes loading.
 */
package com.zaltefen.safe_speed_free;

public interface LoadListener {
	public void onLoaded();
}
