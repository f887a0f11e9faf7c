/*
 * Shows a length as two baseline-aligned TextViews in a horizontal row: a formatted number
 * followed by a unit suffix. init reads styling attributes into fields that inflate then applies
 * to the two children, so init must run before inflate. setInches formats its input through
 * MeasurementUtil. It sets the suffix to "cm" when MeasurementUtil.isMetricWorld is true, and to
 * an empty string otherwise or when the value shows the "--" placeholder.
 */
package com.valrivio.snowreport.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ui.font.SnowReportFonts;
import com.valrivio.snowreport.utils.MeasurementUtil;

public class UnitOfLengthView extends LinearLayout {

    private static final int LAYOUT_ID = R.layout.unit_of_length_layout;

    private int mAppendaturePaddingTop;
    /**
     * -1 means no text appearance resource, and applyTextAppearance then leaves that part of the
     * view's styling alone.
     */
    private int mAppendatureAppearance = -1;
    private int mChildTextAppearance = -1;
    private float mChildLineSpacingMultiplier = 1.0f;
    private String mChildFontFamily;

    private TextView mMeasurementValue;
    private TextView mAppendature;

    public UnitOfLengthView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBaselineAligned(true);
        // Without attributes, init never runs, so the fields keep their defaults: no top padding,
        // no text appearance, single line spacing and no font family.
        inflate(context);
    }

    public UnitOfLengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBaselineAligned(true);
        init(context, attrs);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UnitOfLengthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setBaselineAligned(true);
        init(context, attrs);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this layout makes the inflated views children of this view, and getChildAt
        // picks them by position: the number first, the suffix second.
        inflater.inflate(LAYOUT_ID, this, true);

        mMeasurementValue = (TextView) getChildAt(0);
        mAppendature = (TextView) getChildAt(1);
        // Only the top padding is given, and this call also sets the suffix's left, right and
        // bottom padding to zero.
        mAppendature.setPadding(0,mAppendaturePaddingTop,0,0);
        applyTextAppearance(mAppendature, mAppendatureAppearance);
        applyTextAppearance(mMeasurementValue, mChildTextAppearance);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UnitOfLengthView, 0, 0);
        // getDimension returns pixels as a float and the cast truncates, so 4.75 becomes 4.
        int appendaturePaddingTop = (int) typedArray.getDimension(0, 0);
        int appendatureAppearance = typedArray.getResourceId(1, -1);
        int appendatureAppearanceOverride = typedArray.getResourceId(4, -1);
        float childLineSpacingMultiplier = typedArray.getFloat(2, 1.0f);
        String childFontFamily = typedArray.getString(3);
        typedArray.recycle();

        mAppendaturePaddingTop = appendaturePaddingTop;
        // Index 4, when present, overrides the suffix's appearance only, while the number keeps
        // index 1. With index 1 = A and index 4 = B, the number gets A and the suffix gets B; with
        // index 4 absent, both get A.
        mAppendatureAppearance = appendatureAppearanceOverride == -1 ? appendatureAppearance : appendatureAppearanceOverride;
        mChildTextAppearance = appendatureAppearance;
        mChildLineSpacingMultiplier = childLineSpacingMultiplier;
        mChildFontFamily = childFontFamily;
    }

    public void setInches(int numericInches) {
        Context context = getContext();
        CharSequence display = MeasurementUtil.formatDisplayUnitOfLength(context, numericInches);
        mMeasurementValue.setText(display);
        // When the formatted text is the "--" placeholder, the suffix is blanked so no unit
        // appears beside it.
        if ("--".equals(display)) {
            mAppendature.setText("");
        } else {
            mAppendature.setText(getAppendature(context));
        }
    }

    /**
     * Follows the same steps as the int overload, for a value given as text.
     */
    public void setInches(String numericInches) {
        Context context = getContext();
        CharSequence display = MeasurementUtil.formatDisplayUnitOfLength(context, numericInches);
        mMeasurementValue.setText(display);
        if ("--".equals(display)) {
            mAppendature.setText("");
        } else {
            mAppendature.setText(getAppendature(context));
        }
    }

    private static CharSequence getAppendature(Context context) {
        // Non-metric regions get no suffix at all.
        return MeasurementUtil.isMetricWorld(context) ? "cm" : "";
    }


    private void applyTextAppearance(View view, int appearance) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if(appearance != -1) {
                // The appearance is applied first, so the font set below overrides any typeface
                // the appearance brings.
                textView.setTextAppearance(getContext(), appearance);
            }
            // Adds no extra spacing and scales the line height by the multiplier, so the default
            // of 1.0 keeps normal spacing.
            textView.setLineSpacing(0, mChildLineSpacingMultiplier);
            if(mChildFontFamily != null) {
                Typeface tf = SnowReportFonts.getTypefaceFor(mChildFontFamily, Typeface.NORMAL);
                textView.setTypeface(tf);
            }
        }
    }
}
