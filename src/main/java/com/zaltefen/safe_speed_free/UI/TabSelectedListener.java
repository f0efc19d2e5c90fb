package com.zaltefen.safe_speed_free.UI;

public interface TabSelectedListener {

	/**
	 * i is the zero-based order in which addTab created the tab, and it is also sent on a repeat
	 * click.
	 */
	public void onTabSelected(int i);
}
