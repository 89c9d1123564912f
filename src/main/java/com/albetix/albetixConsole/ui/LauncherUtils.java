package com.albetix.albetixConsole.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers only; never instantiated.
 */
abstract class LauncherUtils {

    /**
     * Check whether or not we're the default launcher.
     */
    static boolean isDefaultLauncher(Context context) {
        String currentPackageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();

        // Below Q, checks whether this package is the preferred HOME app. From Q on, only checks
        // whether any HOME handler belongs to the package, not which one is the default.
        return ((Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) ? isPreferredHomeBy(pm, currentPackageName) : isHomeActivityOwnedBy(pm, currentPackageName));
    }

    /**
     * Fires the HOME intent; the system picks the launcher or shows a chooser.
     */
    static void goHome(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    /**
     * Examine the activities that handle the system's HOME intent, and see if one is owned by us.
     *
     * @param pm The PackageManager provided by the context.
     * @param packageName The package name of the Application you wish to verify is the preferred Launcher/Home
     * @return true if packageName is the preferred Launcher/Home package, otherwise false
     */
    private static boolean isHomeActivityOwnedBy(PackageManager pm, String packageName){
        boolean yes_it_is = false;
        Intent i = new Intent(Intent.ACTION_MAIN);
        ResolveInfo res;
        List<ResolveInfo> activities;

        i.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits results to activities with the DEFAULT category. The loop
        // stops at the first match.
        activities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for(int p = 0; p < activities.size() && !yes_it_is; p++){
            res = activities.get(p);
            yes_it_is = res.activityInfo.packageName.equals(packageName);
        }
        return yes_it_is;
    }

    /**
     * Examine the list of preferred activities for the system's HOME activity, and see if it's owned by us.
     *
     * @param pm The PackageManager provided by the context.
     * @param packageName The package name of the Application you wish to verify is the preferred Launcher/Home
     * @return true if packageName is the preferred Launcher/Home package, otherwise false
     */
    private static boolean isPreferredHomeBy(PackageManager pm, String packageName){
        boolean yes_it_is = false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        List<ComponentName> activities = new ArrayList<ComponentName>();

        filter.addCategory(Intent.CATEGORY_HOME);
        filters.add(filter);
        // Output lists filled only with this package's preferred HOME entries. An empty result
        // means false.
        pm.getPreferredActivities(filters, activities, packageName);

        for(int i = 0, e = activities.size(); i < e && !yes_it_is; ++i){
            yes_it_is = packageName.equals(activities.get(i).getPackageName());
        }

        return yes_it_is;
    }
}
