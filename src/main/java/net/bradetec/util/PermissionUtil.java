package net.bradetec.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil
{
    /**
     * Checks whether the given package has been granted the given permission.
     */
    public static boolean hasPermission(Context ctx, String permission, String packageName)
    {
        // The package is named by the caller and need not be this app.
        return ctx.getPackageManager().checkPermission(permission, packageName)
                == PackageManager.PERMISSION_GRANTED;
    }
}
