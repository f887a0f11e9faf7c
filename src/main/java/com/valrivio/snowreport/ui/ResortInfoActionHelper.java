/*
 * Turns a tap on a resort contact detail into an Intent started from the held activity: a phone
 * number opens the dialer, an email opens a mailto compose, a web URL opens a viewer, and a
 * location opens a map.
 */
package com.valrivio.snowreport.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valrivio.snowreport.ResortMapActivity;
import com.valrivio.snowreport.fragment.ResortInfoFragment;
import com.valrivio.snowreport.model.ResortDetail;

public class ResortInfoActionHelper {
   
   private final Activity mActivity;
   
   public ResortInfoActionHelper(Activity activity) {
      mActivity = activity;
   }

   public void handleAction(ResortInfoFragment.ResortInfoDetails detailName,
         ResortDetail resortDetail) {
      switch (detailName) {
      case PHONE_NUMBER:
         callResort(resortDetail);
         break;
      case EMAIL:
         emailResort(resortDetail);
         break;
      case WEB_URL:
         visitWebsite(resortDetail);
         break;
      case LOCATION:
         showResortOnMap(resortDetail);
         break;
      default:
         // Any other kind of detail is ignored.
         break;
      }
   }

   private void callResort(ResortDetail resortDetail) {
      // ACTION_DIAL only fills in the dialer; the user still has to place the call.
      Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(Uri.parse("tel:" + resortDetail.getPhoneNumber()));

      mActivity.startActivity(intent);
   }

   private void emailResort(ResortDetail resortDetail) {
      // Uri.fromParts encodes the address as the scheme-specific part of a mailto URI.
      Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
            "mailto", resortDetail.getEmailAddress(), null));

      mActivity.startActivity(emailIntent);
   }
   
   private void visitWebsite(ResortDetail resortDetail) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resortDetail.getWebUrl()));

      mActivity.startActivity(intent);
   }

   private void showResortOnMap(ResortDetail resortDetail) {

      // With no resort or with either coordinate NaN, the in-app map activity is opened. Otherwise
      // a maps URL with the coordinates as the destination is handed to any app that can view it.
      if (resortDetail == null ||
            Double.isNaN(resortDetail.getLatitude()) ||
            Double.isNaN(resortDetail.getLongitude())) {
         Intent intent = ResortMapActivity.startActivityIntent(mActivity, resortDetail);
         mActivity.startActivity(intent);
      } else {
         String url = "http://maps.google.com/maps?daddr=";

         // The coordinates go in as "lat,lng" using Java's default double-to-string form.
         url += resortDetail.getLatitude() + ",";
         url += resortDetail.getLongitude();

         Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
         mActivity.startActivity(intent);
      }
   }
}
