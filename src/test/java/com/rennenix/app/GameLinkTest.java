/*
 * Robolectric tests in which a view intent carrying a game link reaches the main menu, either at
 * launch or later as a new intent, and ends in the web view screen. That screen must hold the link
 * both as its deep_link_url extra and as the page it loaded. Each test gets a fresh Host from
 * setUp.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.WebViewActivity;
import com.rennenix.app.util.Utils;
import com.rennenix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app opened from a shared game link shows that link.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLinkTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        // Setting the help flag keeps the launch from starting the help screen, which the waits
        // below would otherwise pick up as the next started activity.
        Utils.setHelpWasShowed(host.app, true);
    }

    @Test
    public void aGameLinkOpensTheWebView() {
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("apoj://apoj_game/7"), host.app, MainActivity.class));
        // The link is handled asynchronously, so the test polls until some activity start is
        // pending rather than checking right after launch.
        host.waitFor("the web view", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        WebViewActivity web = host.follow();
        assertEquals("apoj://apoj_game/7", web.getIntent().getStringExtra("deep_link_url"));
        WebView view = web.findViewById(R.id.web_view);
        assertEquals("apoj://apoj_game/7", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theLauncherStaysOnTheMenuUntilALinkReachesIt() {
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        // A plain launch has no link. The test waits until something is logged under the Apoj tag,
        // and only then checks that no screen was started.
        host.waitFor("the session to fail", () -> !ShadowLog.getLogsForTag("Apoj").isEmpty());
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        // The link then arrives as a new intent to the menu that is already running, and this time
        // it must be forwarded to the web view.
        host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("apoj://apoj_game/8"), host.app, MainActivity.class));
        host.waitFor("the web view", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        WebViewActivity web = host.follow();
        assertEquals("apoj://apoj_game/8", web.getIntent().getStringExtra("deep_link_url"));
    }
}
