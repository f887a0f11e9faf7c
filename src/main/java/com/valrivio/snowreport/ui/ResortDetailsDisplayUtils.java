/*
 * Static helpers that turn resort data into display text and into the drawable ids for the
 * favorite star in lists and in the action bar.
 */
package com.valrivio.snowreport.ui;

import android.content.Context;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.model.ResortDetail;
import com.lanvenix.uberutils.StringUtils;

public final class ResortDetailsDisplayUtils {

   private ResortDetailsDisplayUtils() {

   }

   public static String getAddressDisplay(Context context, ResortDetail resort) {

      // A null resort gives null. A blank address gives the generic location title string instead.
      if (resort == null) {
         return null;
      }

      StringBuilder addressDisplayBuilder = new StringBuilder();
      if (StringUtils.isNotBlank(resort.getAddress())) {
         addressDisplayBuilder.append(resort.getAddress());
      } else {
         addressDisplayBuilder.append(context.getString(R.string.resort_location_title));
      }
      String addressDisplay = addressDisplayBuilder.toString();
      return addressDisplay;
   }

   public static int getFavoriteIconResId(boolean isFavorite) {
      int imageResId;
      if (isFavorite) {
         imageResId = R.drawable.ic_rating_important;
      } else {
         imageResId = R.drawable.ic_rating_not_important;
      }
      return imageResId;
   }

   public static int getFavoriteActionBarIconResId(boolean isFavorite) {
      return isFavorite == true? 
              R.drawable.ic_action_rating_important : R.drawable.ic_action_rating_not_important;
   }
}
