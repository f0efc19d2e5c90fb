/*
 * Text view that reads a font asset path from its styleable attributes on construction and applies
 * that typeface; if loading fails, the default typeface stays.
 */
package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zaltefen.safe_speed_free.AttrStyleables;

/**
 *
 * LCDTextView is an extension of TextView with support for an alternate font from the assets
 */

public class LCDTextView extends AppCompatTextView {
    public LCDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontFromAttributes(context,attrs);

    }

    public LCDTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontFromAttributes(context,attrs);
    }

    private void applyFontFromAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrStyleables.LcdStyleable.LCDTextView);
        // getIndexCount covers only the attributes actually set, so the loop runs once per given
        // attribute; case 0 is the font asset path.
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = ta.getIndex(i);
            switch (attr)
            {
                case 0:
                    // createFromAsset throws a RuntimeException for an asset it cannot load, and
                    // that exception is swallowed here.
                    try {
                        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(),
                                ta.getString(attr));
                        if (typeface != null) {
                            this.setTypeface(typeface);
                        }
                    } catch (RuntimeException ignore) {
                        // Bad font? It's OK, we'll just skip it.
                    }
                    break;

            }

        }
        // The typed array is recycled once all attributes are read.
        ta.recycle();
    }
}
