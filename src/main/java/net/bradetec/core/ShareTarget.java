/*
 * Describes one app activity that can receive a share: its package, activity class, label and
 * icon, with a ComponentName built from the package and class.
 */
package net.bradetec.core;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class ShareTarget {

	private String packageName;
	private String launcherClassName;
	private String appName;
	private Drawable icon;
	
	public ShareTarget() {
		
	}
	
    public String getPackageName() {
        return packageName;
    }

    public String getPackageNameAlias() {
        return packageName;
    }

    public void setPackageName(String pkgName) {
        packageName = pkgName;
    }

    public String getLauncherClassName() {
        return launcherClassName;
    }

    public void setLauncherClassName(String className) {
        launcherClassName = className;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String name) {
        appName = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable ico) {
        icon = ico;
    }

    public ComponentName getComponentName() {
        return new ComponentName(getPackageNameAlias(), getLauncherClassName());
    }
	
    /**
     * Equality looks only at the package name, so targets for two activities of one package
     * compare equal; ShareTargetLoader's list comparison relies on this. It requires a ShareTarget
     * argument and a non-null package name.
     */
    @Override
	public boolean equals(Object obj) {
        ShareTarget that = (ShareTarget) obj;
        return this.packageName.equals(that.getPackageNameAlias());
	}

    @Override
    public String toString() {
        return "mPkgName: " + packageName + " mAppName: " + appName + " mLauncherClassName: " + launcherClassName;
    }
}
