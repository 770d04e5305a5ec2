/*
 * Starts and stops ImportService with explicit Intents built from the caller's Context; both
 * methods build the same component Intent, so stopImportService stops the instance that
 * startImportService began.
 */
package net.bradetec.util;

import android.content.Context;
import android.content.Intent;

import net.bradetec.ImportService;

public class ImportServiceControl {
    public static void startImportService(Context context) {
        final Intent importIntent = new Intent(context, ImportService.class);
        context.startService(importIntent);
    }

    public static void stopImportService(Context context) {
        final Intent importIntent = new Intent(context, ImportService.class);
        context.stopService(importIntent);
    }
}
