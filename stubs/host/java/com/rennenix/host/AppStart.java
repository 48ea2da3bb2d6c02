package com.rennenix.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * The start command: runs the app under Robolectric, its host, the way Android does: the launcher
 * activity from the manifest's MAIN/LAUNCHER filter, with the host's part done, then prints what
 * the main screen shows.
 */
public final class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws IOException {
            Host host = Host.start();
            Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Activity main = host.launch(launcher);
            System.out.println(main.getClass().getSimpleName() + " shows:");
            for (String text : Host.texts(main.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
