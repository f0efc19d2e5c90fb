/*
 * Builds the upgrade screen and sends its buy button to the store. onCreateView inflates the
 * layout, wires the button to onClick, keeps proLayout for theming and reports readiness to the
 * hosting MainActivity. onClick can play the shared button sound through SoundManager before it
 * opens the listing. applyThemeToGroup recolors the view tree under proLayout recursively.
 */
package com.zaltefen.safe_speed_free;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

/**
 * Screen with the buy button. A click opens the store page of com.zaltefen.safe_speed.
 */
public class ProFeaturesFragment extends Fragment implements View.OnClickListener {

    Button buyButton;
    /**
     * Root that applyTheme hands to applyThemeToGroup; only its descendants are themed, and its
     * own background is left as is.
     */
    ConstraintLayout proLayout;

    /**
     * Runs on every view creation, so the listener, proLayout and setReadyFlag(8) are set again
     * each time the view is rebuilt; the casts assume the host activity is MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deceleration_test, null);

        // Buy button for free version
        buyButton = (Button) view.findViewById(R.id.id_buy_safe_speed);
        buyButton.setOnClickListener(this);

        // Pro features layout
        proLayout = (ConstraintLayout) view.findViewById(R.id.id_pro_features_layout);

        // Set flag of ready
        ((MainActivity) getActivity()).setReadyFlag(8);

        return view;
    }

    /**
     * The beep depends on the global button-sound setting, and SoundManager.createInstance must
     * already have run, because getInstance only returns the stored instance.
     */
    @Override
    public void onClick(View v) {
        // Play beep
        if (((MainActivity) getActivity()).getGlobalSettingsFragment().isButtonPressSound()) {
            // Index 44 maps to aa_button in SoundManager.playSoundByIndex; it plays at 0.99 and
            // only once that sound has finished loading.
            SoundManager.getInstance().playSound(44);
        }

        switch(v.getId()) {
            case R.id.id_buy_safe_speed: {
                try {
                    // The market: scheme needs an installed store app; if no activity handles it,
                    // startActivity throws ActivityNotFoundException.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zaltefen.safe_speed"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // The fallback opens the same package listing as a web page.
                    Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zaltefen.safe_speed"));
                    startActivity(intent);
                }
            }
            break;
        }
    }

    public void onTestStart() {
        // Nothing to do
    }

    public boolean shouldShowBuyButton() {
        return true;
    }

    // Apply theme
    public void applyThemeToGroup(ViewGroup vg, int color, int imageResource, Drawable cardBackground, Drawable fieldBackground) {
        // Check all graphical elements
        for (int i = vg.getChildCount() - 1; i >= 0; i--) {
            // Child element
            View child = vg.getChildAt(i);

            // Recursion runs before the background change, so a nested RelativeLayout has its
            // children themed first and then gets its own card background.
            if (child instanceof ViewGroup) {
                applyThemeToGroup((ViewGroup) child, color, imageResource, cardBackground, fieldBackground);

                if (child instanceof RelativeLayout) {
                    // Apply theme to relative layouts
                    // Clone drawable
                    Drawable.ConstantState state = cardBackground.getConstantState();
                    // newDrawable gives each view its own instance, so bounds and state set by one
                    // view don't carry over to another with the same background.
                    Drawable otherDrawable = state.newDrawable();
                    RelativeLayout layout = (RelativeLayout) child;
                    layout.setBackground(otherDrawable);
                }
            } else {
                // EditText
                if (child instanceof EditText) {
                    // Clone drawable
                    Drawable.ConstantState state = fieldBackground.getConstantState();
                    // EditText and Button are both TextView subclasses, so their branches come
                    // before the TextView branch; placed after it, they would only get the text
                    // color.
                    Drawable otherDrawable = state.newDrawable();
                    EditText edit = (EditText) child;
                    edit.setBackground(otherDrawable);
                    edit.setTextColor(color);
                } else if (child instanceof Button) {
                    // Clone drawable
                    Drawable.ConstantState state = cardBackground.getConstantState();
                    Drawable otherDrawable = state.newDrawable();
                    Button button = (Button) child;
                    button.setBackground(otherDrawable);
                    button.setTextColor(color);
                } else if (child instanceof TextView) {
                    // TextViews
                    TextView textView = (TextView) child;
                    textView.setTextColor(color);
                } else if (child instanceof ImageView) {
                    // ImageView
                    ImageView imageView = (ImageView) child;
                    imageView.setImageResource(imageResource);
                }
            }
        }
    }

    // The last argument is the image resource for image views
    public void applyTheme(int color, int selectedTextColor, Drawable cardBackground, Drawable fieldBackground, int imageResource) {
        // imageResource becomes the image for the ImageViews, and the selectedTextColor argument is
        // not used. proLayout is set in onCreateView, so this must run after the view exists.
        applyThemeToGroup(proLayout, color, imageResource, cardBackground, fieldBackground);
    }
}
