/*
 * Static helpers that query the device: whether an item is in a comma-separated list, a two-letter
 * country code, a map zoom level for a distance, whether a package is installed, and whether a
 * network is connected. Each takes what it needs as arguments and keeps no state.
 */
package com.jalrino.RunnerSD;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceUtils
{
    public static boolean containsItem(String searchItem, String searchList)
    {
        try
        {
            // Items must match exactly after splitting on commas, so spaces next to a comma stay
            // part of the item. A null searchList throws, the catch swallows it, and the result is
            // false.
            String[] list = searchList.split(",");
            if (list.length == 0)
            {
                return false;
            }

            for (int i = 0; i < list.length; i++)
            {
                if (list[i].equals(searchItem) == true)
                {
                    return true;
                }
            }
        }
        catch (Exception ex) {}
        return false;
    }

    public static String getCountryCode(Context context)
    {
        String result = "";
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // A two-letter SIM country wins. Otherwise CDMA phones use the configured locale's
            // country, which is not lowercased, and other phones try the network country. Any
            // failure leaves the empty result.
            if (simCountry != null && simCountry.length() == 2)
            { 
                result = simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
            { 
                result = context.getResources().getConfiguration().locale.getCountry();
            }
            else
            {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                {
                    result = networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception ex) {}
        return result;
    }

    public static int getZoomLevel(float distance)
    {
        int ZOOM = 17;
        // Larger distances give smaller zoom levels. For example, 5000 fails the 6000 test and
        // passes the 4000 test, giving 12, while 400 or less keeps 17.
        if (distance > 980000) ZOOM = 4; // zoom in background map
        else if (distance > 600000) ZOOM = 5;
        else if (distance > 300000) ZOOM = 6; 
        else if (distance > 100000) ZOOM = 7; 
        else if (distance > 50000) ZOOM = 8;
        else if (distance > 25000) ZOOM = 9; 
        else if (distance > 12000) ZOOM = 10;
        else if (distance > 6000) ZOOM = 11;
        else if (distance > 4000) ZOOM = 12;
        else if (distance > 3200) ZOOM = 13;
        else if (distance > 1600) ZOOM = 14; 
        else if (distance > 800) ZOOM = 15;
        else if (distance > 400) ZOOM = 16;
        return ZOOM;
    }

    public static boolean isPackageInstalled(Context context, String name)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            // Only whether the lookup throws matters; the returned info is discarded.
            pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context)
    { 
        ConnectivityManager locConnect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (locConnect.getActiveNetworkInfo() != null) && (locConnect.getActiveNetworkInfo().isConnected());
    }
}
