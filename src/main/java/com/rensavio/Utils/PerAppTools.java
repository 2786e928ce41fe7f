package com.rensavio.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.rensavio.Entity.InstalledPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps and whether each goes through the tunnel. The choice is kept per package in
 * SharedPreferenceHelper's file; an app not chosen yet counts as checked.
 */
public class PerAppTools {
    public static final String PREF_PREFIX = "PER_APP_";

    public static List<InstalledPackage> getInstalledApps(Context context, boolean includeSystemApps) {
        PackageManager packageManager = context.getPackageManager();
        List<InstalledPackage> installedPackages = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            if (!includeSystemApps && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;

            InstalledPackage installedPackage = new InstalledPackage();
            installedPackage.appname = info.loadLabel(packageManager).toString();
            installedPackage.packageName = info.packageName;
            installedPackage.icon = info.loadIcon(packageManager);
            installedPackage.checked = SharedPreferenceHelper.getSharedPreferenceBoolean(context, PREF_PREFIX + info.packageName, true);
            installedPackages.add(installedPackage);
        }
        return installedPackages;
    }
}
