package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.safe_speed_free.R;

/**
 * A single text label whose color shows the selection: selectedColor while selected,
 * unselectedColor while not.
 */
public class TabView extends LinearLayout {

	private boolean selected = false;

	private TextView label;
	private int unselectedColor;
	private int selectedColor;

	public TabView(Context context) {
		super(context);
		initView();
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOrientation(VERTICAL);
		label = new TextView(getContext());
	}

	/**
	 * newDrawable gives each tab its own drawable, so one tab's pressed or selected state does not
	 * show on the others.
	 */
	public void setStyle(int color, Drawable drawable){
		selectedColor = color;
		if(selected)label.setTextColor(color);
		label.setBackground(drawable.getConstantState().newDrawable());
	}

	public TabView setup(String text, int unselected_color, int selected_color) {
		unselectedColor = unselected_color;
		selectedColor = selected_color;
		setPadding(2, 0, 2, 0);
		try{
			// A missing asset throws a RuntimeException, which is caught below, so the label keeps
			// the default typeface.
			Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "micra.ttf");
			if(typeFace != null)label.setTypeface(typeFace);
		}
		catch(java.lang.RuntimeException e){
			//nothing, if no typeface is found, just leave to default.
		}
		label.setHeight(getContext().getResources().getDimensionPixelSize(R.dimen.button_height_short));
		label.setWidth(getContext().getResources().getDimensionPixelSize(R.dimen.button_tab_length));
		label.setText(text);
		// A new tab starts unselected, so it takes the color used for the unselected state.
		label.setTextColor(unselected_color);
		label.setBackground(getResources().getDrawable(R.drawable.ctrl_background_green));
		label.setGravity(Gravity.CENTER);
		addView(label);
		return this;
	}

	/**
	 * The color is chosen from the state before the flip. Turning on shows selectedColor, and
	 * turning off shows unselectedColor.
	 */
	public TabView toggle() {
		if (selected) {
			label.setTextColor(unselectedColor);
		} else {
			label.setTextColor(selectedColor);
		}
		invalidate();
		this.selected = !this.selected;
		return this;
	}

	/**
	 * Unlike toggle, repeated calls give the same result.
	 */
	public void deselect(){
		label.setTextColor(unselectedColor);
		this.selected = false;
		invalidate();
	}
}
