/*
 * A TextView that draws its text in a font family read from its XML attributes, with every
 * typeface supplied by SnowReportFonts. The overridden setTypeface(Typeface, int) replaces any
 * requested typeface with the custom font in the requested style, so only the caller's style
 * survives. In the layout editor the platform typeface handling is left in place.
 */
package com.valrivio.snowreport.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ui.font.SnowReportFonts;

public class InterstateTextView extends TextView {
    private String mFontFamily;

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.InterstateTextView, 0, 0);
        // Index 0 is the only attribute read from the InterstateTextView styleable; when it is
        // absent, the field keeps its current value.
        String fontFamily = typedArray.getString(0);
        typedArray.recycle();
        if (fontFamily != null) {
            mFontFamily = fontFamily;
        }
        // Fonts are not loaded in the layout editor preview.
        if (!isInEditMode()) {
            if(mFontFamily != null) {
                setTypeface(SnowReportFonts.getTypefaceFor(mFontFamily, Typeface.NORMAL));
            }
        }
    }

    public InterstateTextView(Context context) {
        // Without attributes, init is skipped, so every style falls back to the default custom
        // font.
        super(context);
    }

    public InterstateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public InterstateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The tf argument is dropped outside edit mode. Any call that arrives before init has set
        // mFontFamily takes the default-font branch in setCustomTypeface.
        if (isInEditMode()) {
            super.setTypeface(tf, style);
        } else {
            setCustomTypeface(style);
        }
    }

    /**
     * Applies the custom font family, or the default custom font when none is set.
     *
     * @param style the typeface style to apply
     */
    private void setCustomTypeface(int style) {
        Typeface tf;
        if(mFontFamily != null){
            tf = SnowReportFonts.getTypefaceFor(mFontFamily, style);
        }
        else {
            tf = SnowReportFonts.getTypefaceFor(style);
        }
        this.setTypeface(tf);
    }

}
