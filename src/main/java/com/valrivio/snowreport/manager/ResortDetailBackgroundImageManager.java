/*
 * Supplies drawable resource ids for resort detail backgrounds from a fixed list that initialize
 * builds and shuffles. Callers either ask by index, which wraps around the list, or ask for a
 * random entry.
 */
package com.valrivio.snowreport.manager;

import com.valrivio.snowreport.R;
import com.lanvenix.uberutils.UberLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ResortDetailBackgroundImageManager {

    private static final String LOG_TAG = "ResortDtlBgImgMgr";
    
    /**
     * Stays null until initialize runs.
     */
    private static List<Integer> resIds;
    
    public static void initialize() {
        
        // initialize resource IDs
        resIds = Arrays.asList(
            R.drawable.resort_bg_00__parrish_030812_0106,
            R.drawable.resort_bg_01__parrish_031913_0225_001,
            R.drawable.resort_bg_02__parrish_031913_0864_001,
            R.drawable.resort_bg_03__parrish_031913_1466,
            R.drawable.resort_bg_04__parrish_031913_1609,
            R.drawable.resort_bg_05__bondi_070914_1240,
            R.drawable.resort_bg_06__parrish_031913_0370,
            R.drawable.resort_bg_07__parrish_031913_0264,
            R.drawable.resort_bg_08__parrish_030612_1948,
            R.drawable.resort_bg_09__parrish_030712_1221,
            R.drawable.resort_bg_10__parrish_030712_1258,
            R.drawable.resort_bg_11__sutherland_031914_0002,
            R.drawable.resort_bg_12__sutherland_031914_0006,
            R.drawable.resort_bg_13__sutherland_031914_0021,
            R.drawable.resort_bg_14__feb_esc_010314_43053,
            R.drawable.resort_bg_15__mason_042814_3906,
            R.drawable.resort_bg_16__mason_042914_0870,
            R.drawable.resort_bg_17__parrish_030712_0403,
            R.drawable.resort_bg_18__parrish_030712_1015
        );
        
        // Shuffling gives the list a new order on each initialize, so a given index may map to a
        // different image after each call.
        Collections.shuffle(resIds);
    }
    
    public static int getBackgroundImageResId(int index) {
        if (resIds == null || resIds.size() == 0) {
            // Only logs a warning; execution goes on to the lines below.
            UberLog.w(LOG_TAG, "Class not initialized, please call initialize()");
        }
        UberLog.d(LOG_TAG, index + ":" + resIds.size()) ;
        // The index wraps with modulo: with 19 images, index 20 yields entry 1.
        index = index % resIds.size();
        return resIds.get(index);
    }
    
    public static int getBackgroundImageResId() {
        if (resIds == null || resIds.size() == 0) {
            UberLog.w(LOG_TAG, "Class not initialized, please call initialize()");
        }
        
        Random random = new Random();
        // Picks an index from 0 up to size minus one, which the indexed overload then returns
        // unchanged.
        int index = random.nextInt(resIds.size());

        return getBackgroundImageResId(index);
    }
    
    
}
