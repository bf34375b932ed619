/*
 * Checks that the player options on the settings screen are saved when they change and are shown
 * again by a new screen, and that the version row opens the declaration screen, whose close button
 * finishes it. Each option row is a container view holding a Button with id setting_content, and
 * arrow keys sent to that Button change the row's option. The saved values are read back through
 * the PlayerSettings instance.
 */
package com.alnolia.tv.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import com.alnolia.tv.util.PlayerSettings;
import com.cyvolio.kankan.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Looks up the option row by its id, then the setting_content Button inside that row, since
     * the key handling is on the Button and not on the row.
     */
    private static Button item(Activity activity, int id) {
        return activity.findViewById(id).findViewById(R.id.setting_content);
    }

    /**
     * Each press is sent as a key-down event followed by a key-up event, repeated times times, so
     * a count of 2 moves the option two steps.
     */
    private static void press(Button item, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            item.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            item.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    @Test
    public void playerSettingsAreKeptAndShownAgain() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A new install shows "自动" as the profile option before any key is pressed.
        assertEquals("自动", item(activity, R.id.setting_profile_btn).getText().toString());
        // One right press on the profile row starts from "自动" and stores 4 under play_profile, as
        // the first assertion below checks.
        press(item(activity, R.id.setting_profile_btn), KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        press(item(activity, R.id.setting_skip_btn), KeyEvent.KEYCODE_DPAD_LEFT, 1);
        press(item(activity, R.id.setting_proportion_btn), KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        press(item(activity, R.id.setting_decoder_btn), KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        // This instance is read again at the end of the test, where it already sees the later
        // press, so the value is read from the settings when asked and is not copied when the
        // instance is taken.
        PlayerSettings settings = PlayerSettings.getInstance(activity);
        assertEquals(4, settings.getInt("play_profile"));
        assertEquals(1, settings.getInt("skip_profile"));
        assertEquals(1, settings.getProportionProfile());
        assertEquals(2, settings.getDecoderProfile());

        // A second activity builds its rows from the saved values alone, so the labels below prove
        // the values were kept and mapped back to text: profile 4 is "1080P", skip 1 is "关闭",
        // proportion 1 is "原始比例" and decoder 2 is "硬解".
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1080P", item(again, R.id.setting_profile_btn).getText().toString());
        assertEquals("关闭", item(again, R.id.setting_skip_btn).getText().toString());
        assertEquals("原始比例", item(again, R.id.setting_proportion_btn).getText().toString());
        assertEquals("硬解", item(again, R.id.setting_decoder_btn).getText().toString());
        // the next press goes on from the option shown
        press(item(again, R.id.setting_profile_btn), KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // From the stored 4 ("1080P"), one right press gives 3 ("720P"), so the stored value steps
        // down here and does not go back to the default.
        assertEquals("720P", item(again, R.id.setting_profile_btn).getText().toString());
        assertEquals(3, settings.getInt("play_profile"));
    }

    @Test
    public void versionOpensTheDeclarationWhichCloses() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.versionInfo).performClick();
        // getNextStartedActivity removes the intent it returns, and its component names the screen
        // that was asked for.
        Intent declaration = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeclareActivity.class.getName(), declaration.getComponent().getClassName());

        // The declaration screen is built from the captured intent, so it gets whatever extras the
        // settings screen put in it.
        DeclareActivity declare = Robolectric.buildActivity(DeclareActivity.class, declaration).setup().get();
        declare.findViewById(R.id.declare_close).performClick();
        assertTrue(declare.isFinishing());
    }
}
