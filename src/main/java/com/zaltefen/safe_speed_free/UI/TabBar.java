/*
 * Horizontal bar of TabView children where at most one tab is lit, or none after deselectAll.
 * addTab appends tabs, numbers them in order and lights the first. A click turns off the
 * previously lit tab, lights the clicked one, notifies the listener and may play a sound.
 * lastIndex and allOff track the lit tab across clicks and are saved and restored with the view
 * state.
 */
package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltefen.safe_speed_free.MainActivity;
import com.zaltefen.safe_speed_free.SoundManager;

public class TabBar extends LinearLayout {

    private TabSelectedListener listener;
    private int tabCount = 0;
	private int lastIndex = 0;
	/**
	 * True after deselectAll, meaning the tab at lastIndex is already off and must not be toggled
	 * again.
	 */
	private boolean allOff = false;
	
	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
	}

	//save the current index
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle(); 
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putBoolean("toggle_all_off", allOff);
        bundle.putInt("lastIndex", lastIndex);
        return bundle; 
	}

	//load previous index, and toggling that tab on.
	@Override
	public void onRestoreInstanceState(Parcelable state) {
	// Tabs must already be added before restoring, because getChildAt(lastIndex) is cast and
	// toggled directly.
	if (state instanceof Bundle) {
	            Bundle bundle = (Bundle) state;
	            lastIndex = bundle.getInt("lastIndex");
	            allOff = bundle.getBoolean("toggle_all_off");
	            //First clear all state
	            for(int i = getChildCount() - 1; i >= 0; i--){
	            	((TabView)getChildAt(i)).deselect();
	            }
	            if(!allOff){
	            	//Toggle the saved state
		            ((TabView)getChildAt(lastIndex)).toggle();
	            }
	            state = bundle.getParcelable("superState");
	        }
		super.onRestoreInstanceState(state);
	}
	
	public TabBar addTab(String label, int unselected_text_color, int selected_text_color ){
		// Captured per tab so the click handler reports this tab's own position; for example, the
		// third tab added gets 2.
		final int index = tabCount;
		TabView tab = new TabView(getContext()).setup(label, unselected_text_color, selected_text_color);

		tabCount += 1;
		LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f); 
		tab.setLayoutParams(params);
		addView(tab);
		tab.setOnClickListener(new View.OnClickListener() { 
	         public void onClick(View v) {
			     // Clicking the lit tab again toggles it off here and back on below, so it stays
			     // lit and the listener still fires.
			     if(!allOff){
	             	//Toggle the last tab state
			    	 ((TabView)getChildAt(lastIndex)).toggle();
			     }
			     lastIndex = index;
			     allOff = false;
			     ((TabView)v).toggle();
			     if(listener != null)
			    	 listener.onTabSelected(index);
			     // Requires the hosting context to be MainActivity; any other context makes this
			     // cast throw.
			     if(((MainActivity)getContext()).getGlobalSettingsFragment().isButtonPressSound()){
			    	 SoundManager.getInstance().playSound(44);
			     }
	         }
	     });
		if(index == 0 && !allOff){//Activate first tab be default
			tab.toggle();
		}
        return this;
	}
	
	public void deselectAll(){
		for(int i = getChildCount() - 1; i >= 0; i--){
			((TabView)getChildAt(i)).deselect();
		}
		allOff = true;
	}

	public TabBar setListener(TabSelectedListener listener){
		this.listener = listener;
		return this;
	}
	
    /**
     * Restyles only the tabs already added; tabs added later keep the colors passed to addTab.
     */
    public void setTabStyle(int selected_text_color, Drawable selector_drawable){
    	for(int i = 0; i < getChildCount(); i++){
    		TabView tab = (TabView)getChildAt(i);
    		tab.setStyle(selected_text_color, selector_drawable);
    	}
    }
}
