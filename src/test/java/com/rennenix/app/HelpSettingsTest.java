/*
 * Robolectric tests of the first-launch tutorial and of the settings screen. setUp leaves the help
 * flag unset, so launching the main menu goes straight to HelpActivity. The help test pages
 * through its tips and checks that both exits start the main menu with CLEAR_TOP. The settings
 * test changes difficulty and sound, then reads them back from Utils and from the menu's sound
 * pool.
 */
package com.rennenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rennenix.app.activity.HelpActivity;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.SettingsActivity;
import com.rennenix.app.util.Utils;
import com.rennenix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The help tutorial, and the settings that the game and the main menu read.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Unlike the other test classes, this one does not set the help flag, and the help test
        // depends on that.
        host = Host.start();
    }

    /**
     * Consumes the next started intent, so each call checks a separate start.
     * FLAG_ACTIVITY_CLEAR_TOP is required so that the existing menu below is brought back rather
     * than a new one stacked on top.
     */
    private void assertOpensMainMenu() {
        Intent menu = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theHelpWalksThroughFourTipsBackToTheMenu() {
        host.launch(new Intent(host.app, MainActivity.class));
        HelpActivity help = host.follow();
        // Each next-tip press starts a new HelpActivity, which is followed here, so tips 1 to 3
        // are checked on separate instances.
        for (int tip = 1; tip < 4; tip++) {
            assertEquals(tip + "/4", ((TextView) help.findViewById(R.id.tip_count)).getText().toString());
            host.press(help, R.string.button_next_tip);
            help = host.follow();
        }
        assertEquals("4/4", ((TextView) help.findViewById(R.id.tip_count)).getText().toString());
        host.press(help, R.string.button_start_playing);
        assertOpensMainMenu();
        // The close button on that same last tip must lead to the menu as well.
        host.press(help, R.string.button_close_help);
        assertOpensMainMenu();
    }

    /**
     * Reaches the menu's private sound player and its pool by field name through reflection.
     * Renaming either field breaks this helper.
     */
    private static SoundPool sounds(MainActivity main) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mSoundPlayer"), "mSoundPool");
    }

    @Test
    public void settingsAreStoredAndTheMenuReadsTheSoundAgain() {
        Utils.setHelpWasShowed(host.app, true);
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class));
        host.press(main, R.string.button_settings);
        // Pressing settings plays the click while sound is still on.
        assertTrue(shadowOf(sounds(main)).wasResourcePlayed(R.raw.click));
        SettingsActivity settings = host.follow();
        RadioButton hard = settings.findViewById(R.id.hard_difficulty);
        assertTrue(((RadioButton) settings.findViewById(R.id.normal_difficulty)).isChecked());
        hard.performClick();
        assertEquals(Utils.DIFFICULTY_HARD, Utils.getDifficultyLevel(host.app));
        assertTrue(hard.isChecked());
        assertFalse(((RadioButton) settings.findViewById(R.id.normal_difficulty)).isChecked());
        settings.findViewById(R.id.easy_difficulty).performClick();
        assertEquals(Utils.DIFFICULTY_EASY, Utils.getDifficultyLevel(host.app));

        // The user's own toggle is stored; a change from code is not.
        settings.findViewById(R.id.sound_enabled).performClick();
        assertFalse(Utils.isSoundEnabled(host.app));
        assertFalse(settings.findViewById(R.id.sound_indicator).isActivated());
        // setSoundChecked stands for a change made from code and must not write the preference. It
        // is then set back to false to match the stored value.
        settings.setSoundChecked(true);
        assertFalse(Utils.isSoundEnabled(host.app));
        settings.setSoundChecked(false);

        // After settings is closed, the menu must read the sound preference again: with sound off,
        // the help press plays no click.
        shadowOf(sounds(main)).clearPlayed();
        host.close();
        host.press(main, R.string.button_help);
        assertFalse(shadowOf(sounds(main)).wasResourcePlayed(R.raw.click));
    }
}
