/*
 * Loads three bundled typefaces from the app's assets and hands them out by font family and style.
 * loadFonts must run first, since it fills the static fields that both getTypefaceFor methods
 * read; before that those fields are null. Regular is the fallback for any style other than bold
 * and for any family without a face of its own.
 */
package com.valrivio.snowreport.ui.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Map;
import java.util.TreeMap;

public class SnowReportFonts
{
    /**
     * The only family name that selects the condensed face; every other family falls through to
     * the style-based choice.
     */
    public static final String FONT_FAMILY_REGULAR_CONDENSED = "sans-serif-condensed";

    private static final String INTERSTATE_PREFIX = "Interstate-";
    private static final String FAMILY_BOLD = "Bold";
    private static final String FAMILY_REGULAR = "Regular";
    private static final String FAMILY_REGULAR_CONDENSED = "RegularCondensed";
    
    /**
     * The three loaded typefaces keyed by family name, such as "Interstate-Bold"; replaced each
     * time loadFonts runs.
     */
    private static Map<String, Typeface> sFontNames;
    private static Typeface mBold;
    private static Typeface mRegular;
    private static Typeface mRegularCondensed;

    public static void loadFonts(Context context)
    {
        sFontNames = buildFontNames(context);
    }

    private static Map<String, Typeface> buildFontNames(Context context)
    {
        Map<String, Typeface> fontNames = new TreeMap<String, Typeface>();
        AssetManager assets = context.getAssets();
        String bold = getFamilyName(FAMILY_BOLD);
        String regular = getFamilyName(FAMILY_REGULAR);
        String regularCondensed = getFamilyName(FAMILY_REGULAR_CONDENSED);

        // Paths are built as fonts/ plus the family name plus .ttf, so this reads
        // fonts/Interstate-Bold.ttf from the assets.
        mBold = Typeface.createFromAsset(assets, getFontPath(bold));
        fontNames.put(bold, mBold);

        mRegular = Typeface.createFromAsset(assets, getFontPath(regular));
        fontNames.put(regular, mRegular);

        mRegularCondensed = Typeface.createFromAsset(assets, getFontPath(regularCondensed));
        fontNames.put(regularCondensed, mRegularCondensed);
        
        return fontNames;
    }

    public static Typeface getTypefaceFor(int typefaceStyle)
    {
        Typeface typeface;

        // Only Typeface.BOLD picks the bold face; BOLD_ITALIC, ITALIC and NORMAL all get regular.
        switch (typefaceStyle)
        {
        case Typeface.BOLD:
            typeface = mBold;
            break;
        default:
            typeface = mRegular;
            break;
        }

        return typeface;
    }

    /**
     * @param fontFamily the fontFamilyName used in the TextView's style.
     * @param typefaceStyle the Typeface style.
     * @return the Typeface
     */
    public static Typeface getTypefaceFor(String fontFamily, int typefaceStyle)
    {
        Typeface typeFace;
        // A null family returns null outright, without the fallback to regular applied below.
        if (fontFamily == null)
        {
            typeFace = null;
        }
        else
        {
            if (FONT_FAMILY_REGULAR_CONDENSED.equals(fontFamily))
            {
                typeFace = mRegularCondensed;
            }
            else
            {
                typeFace = getTypefaceFor(typefaceStyle);
            }
            
            // Substitutes regular when the chosen face is null; the result is still null if
            // loadFonts has not run.
            if (typeFace == null)
            {
                typeFace = mRegular;
            }
        }
        
        return typeFace;
    }

    private static String getFontPath(String familyName)
    {
        String fontResourcePath = String.format("fonts/%s.ttf", familyName);

        return fontResourcePath;
    }

    private static String getFamilyName(String typeface)
    {
        String familyName = INTERSTATE_PREFIX + typeface;

        return familyName;
    }

}
