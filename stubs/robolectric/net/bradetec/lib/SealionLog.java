package net.bradetec.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Log side of the sealion stand-in, in <appDir>/log/: the library's own log file sealion.log (one
 * line per thing the stand-in does, written while bug-report mode is on, as a debug log is), the
 * bug-report mode (kept as the file bug_report_mode, so it outlives the app) and the zip of the log
 * file and the user's message beside it (sealion.log.extra) packed for upload.
 */
final class SealionLog {
    private final File dir; // null without an app dir

    SealionLog(String appDir) {
        dir = appDir == null ? null : new File(appDir, "log");
    }

    /** The log file's path (its folder made), "" without an app dir. */
    String path() {
        if (dir == null) return "";
        dir.mkdirs();
        return new File(dir, "sealion.log").getPath();
    }

    boolean bugReportMode() {
        return dir != null && new File(dir, "bug_report_mode").isFile();
    }

    void setBugReportMode(boolean on) {
        if (dir == null) return;
        File flag = new File(dir, "bug_report_mode");
        if (on) {
            path();
            try {
                flag.createNewFile();
            } catch (IOException e) {
                return;
            }
            log("bug-report mode on");
        } else {
            log("bug-report mode off");
            flag.delete();
        }
    }

    void log(String line) {
        if (!bugReportMode()) return;
        try (Writer w = new FileWriter(path(), true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            // a log line is not worth failing for
        }
    }

    /** Zips the log file and the user's message; the zip's path, or null if there was nothing to pack or it failed. */
    String zip() {
        if (dir == null) return null;
        File zip = new File(dir, "logs_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip");
        int packed = 0;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : new File[] {new File(path()), new File(path() + ".extra")}) {
                if (!f.isFile()) continue;
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                out.closeEntry();
                packed++;
            }
        } catch (IOException e) {
            packed = 0;
        }
        if (packed == 0) {
            zip.delete();
            return null;
        }
        return zip.getPath();
    }
}
