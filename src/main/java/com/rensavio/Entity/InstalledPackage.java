package com.rensavio.Entity;

import android.graphics.drawable.Drawable;

/**
 * An installed app on the per-app screen. checked means its traffic goes through the tunnel.
 */
public class InstalledPackage {
    public String   appname;
    public String   packageName;
    public Drawable icon;
    public boolean  checked;
}
