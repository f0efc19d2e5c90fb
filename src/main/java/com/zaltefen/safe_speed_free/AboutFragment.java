/*
 * Inflates the about screen and recolors it for a theme by walking its view tree recursively.
 * onCreateView stores the root layout, which applyThemeToLayout later hands to applyThemeColors,
 * so theming only works after the view exists.
 */
package com.zaltefen.safe_speed_free;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutFragment extends Fragment {
    private ConstraintLayout aboutLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_about, container, false);
        this.aboutLayout = (ConstraintLayout) rv.findViewById(R.id.id_main_about_layout);
        return rv;
    }

    /**
     * Recurses into every nested group before handling the group itself, so a RelativeLayout gets
     * its card background after its children are themed; the root vg itself is never given a
     * background.
     */
    public void applyThemeColors(ViewGroup vg, int txtColor, int imgResId, Drawable cardBackground, Drawable fieldBackground) {
        for (int i = vg.getChildCount() - 1; i >= 0; i--) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                applyThemeColors((ViewGroup) v, txtColor, imgResId, cardBackground, fieldBackground);
                if (v instanceof RelativeLayout) {
                    ((RelativeLayout) v).setBackground(cardBackground.getConstantState().newDrawable());
                }
            } else if (v instanceof EditText) {
                // EditText and Button both extend TextView, so these checks must come before the
                // plain TextView branch, or fields and buttons would only get a text color.
                EditText t = (EditText) v;
                // newDrawable gives each view its own drawable instance, so views do not share one
                // drawable's state and bounds.
                t.setBackground(fieldBackground.getConstantState().newDrawable());
                t.setTextColor(txtColor);
            } else if (v instanceof Button) {
                Button b = (Button) v;
                b.setBackground(cardBackground.getConstantState().newDrawable());
                b.setTextColor(txtColor);
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor(txtColor);
            } else if (v instanceof ImageView) {
                ((ImageView) v).setImageResource(imgResId);
            }
        }
    }

    /**
     * selectedTextColor is ignored, and imgResId moves to the last position. aboutLayout is null
     * until onCreateView has run.
     */
    public void applyThemeToLayout(int txtColor, int selectedTextColor, Drawable cardBackground, Drawable fieldBackground, int imgResId) {
        applyThemeColors(this.aboutLayout, txtColor, imgResId, cardBackground, fieldBackground);
    }
}
