/*
 * Stateless static helpers. One builds a "name, age" label from profile fields, and the other
 * reads the device's last known location from the enabled providers when fine-location permission
 * is granted.
 */
package com.obroria.jelly.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;

public class Functions {
  public static String makeDisplayName(String displayName, String firstName, Integer age, Date dob ) {
    Calendar currentDate = Calendar.getInstance();
    currentDate.setTimeInMillis(System.currentTimeMillis());
    int years = 0;

    // A null or blank display name falls back to firstName; only the first word of the result is
    // kept, so "  Anna Maria " becomes "Anna".
    displayName = displayName == null || displayName.trim().isEmpty() ? firstName : displayName ;

    if(displayName != null) {
      displayName = displayName.trim();
      if(displayName.contains(" ")) {
        displayName = displayName.substring(0, displayName.indexOf(" "));
        displayName = displayName.trim();
      }
    } else {
      displayName = "";
    }


    // A positive age wins. Otherwise the age is computed from dob, and with neither the age stays
    // 0, so two null names and no age give ", 0".
    if(age != null && age > 0) {
      years = age;
    } else if(dob != null) {
      Calendar dobCal = Calendar.getInstance();
      dobCal.setTimeInMillis(dob.getTime());

      int yearDiff = currentDate.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);
      int monthDiff = currentDate.get(Calendar.MONTH) - dobCal.get(Calendar.MONTH);

      // Subtracts a year when this year's birthday has not come yet. Example: born on the 20th of
      // the current month and checked on the 19th gives yearDiff minus 1.
      if(monthDiff < 0 || (monthDiff == 0 && (currentDate.get(Calendar.DAY_OF_MONTH) - dobCal.get(Calendar.DAY_OF_MONTH) < 0))) {
        yearDiff = yearDiff - 1;
      }
      years = yearDiff;
    }

    return displayName + ", " + years;
  }
  public static Location getCurrentLocation(BaseActivity baseActivity) {

    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;

    Location location = null;
    LocationManager locationManager = null;
    baseActivity.getApplicationContext();

    locationManager = (LocationManager) baseActivity.getSystemService(Context.LOCATION_SERVICE);

    //getting GPS status
    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    //getting network status
    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    if (!isGPSEnabled && !isNetworkEnabled) {

      // no network provider is enabled
    } else {

      // On SDK versions below 23, or without the permission, nothing is read and null is returned.
      if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

        if (isNetworkEnabled) {

          location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        //get the location by gps
        if (isGPSEnabled) {

          // Read after the network fix, so when both providers are enabled a GPS result replaces
          // it; a null GPS result keeps the network one.
          Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          if (gpsLocation != null) location = gpsLocation;
        }
      }
    }


    return location;
  }


}
