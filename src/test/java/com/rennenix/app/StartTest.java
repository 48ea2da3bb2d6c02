package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.SongsActivity;
import com.rennenix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheMainMenu() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = Host.start();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        MainActivity main = host.launch(launch);
        List<Button> buttons = new ArrayList<>();
        collect(main.getWindow().getDecorView(), buttons);
        assertEquals(5, buttons.size());
        buttons.get(2).performClick();
        assertTrue(host.follow() instanceof SongsActivity);
    }

    private static void collect(View view, List<Button> buttons) {
        if (view instanceof Button) buttons.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
