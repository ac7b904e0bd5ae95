/*
 * Works out which app variant is running from its package name and picks values for that variant:
 * the API key, the app-name string resource and the map service base URL, which a system property
 * can override. The fakegps package counts as the NowNav variant wherever isNowNav is checked.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.content.res.Resources;

public class AppType {
    public static String get(Context ctx) {
        String package_name = ctx.getPackageName();
        return package_name;
    }
    public static boolean isNotNav(Context ctx) {
        String package_name = get(ctx);
        return (package_name.equals("com.bellerio.notnav") ? true
                : false);
    }
    
    /**
     * True for the nownav package and also for the fakegps package, so the latter gets the NowNav
     * key and name.
     */
    public static boolean isNowNav(Context ctx) {
        String package_name = get(ctx);
        return (package_name.equals("com.bellerio.nownav") || isFakeGps(ctx)
                ? true : false);
    }
    
    public static boolean isFakeGps(Context ctx) {
        String package_name = get(ctx);
        return (package_name.equals("com.bellerio.fakegps") ? true : false);
    }

    public static String getAPIKey(Context ctx) {
        String rv = (isNowNav(ctx) ? "YOUR_NOWNAV_API_KEY"
                : "YOUR_NOTNAV_API_KEY");
        return rv;
    }

    /**
     * Base of the map web service URLs; the system property notnav.maps_url points it elsewhere.
     */
    public static String getMapsUrl() {
        return System.getProperty("notnav.maps_url", "https://maps.googleapis.com");
    }

    public static int getAppNameRid(Context ctx) {
        Resources r = ctx.getResources();
        // getIdentifier looks the string up by name at run time and returns 0 when no such
        // resource exists.
        int rid = (isNowNav(ctx) ? r.getIdentifier("app_name_nownav",
                "string", ctx.getPackageName()) : r.getIdentifier(
                        "app_name_notnav", "string", ctx.getPackageName()));
        return rid;
    }
}
