package net.bradetec.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric outside the test phase, as a user would on a device.
 *   mvn -q test-compile exec:exec@start [-Dstart.activity=CLASS] [-Dstart.actions="click:ID; back"]
 * {@link ScreenRunner} does the work inside a Robolectric sandbox; this class only runs it.
 */
public final class Start {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.activity", args[0]);
        }
        long t0 = System.nanoTime();
        Result result = new JUnitCore().run(ScreenRunner.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.out.printf("started in %.1f s%n", (System.nanoTime() - t0) / 1e9);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
