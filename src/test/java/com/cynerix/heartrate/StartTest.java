/*
 * Launches the app after dropping earlier singletons and checks what the workout screen shows
 * first. It also checks that the settings button and Back swap the settings and workout screens
 * and which header buttons show on each.
 */
package com.cynerix.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // Each test builds its activity itself after the reset.
        App.reset();
    }

    @Test
    public void launcherOpensTheWorkoutScreen() {
        MainActivity main = App.start().get();
        View root = main.getWindow().getDecorView();
        // Sync shows and Back is gone on the workout screen.
        assertEquals(View.VISIBLE, root.findViewById(R.id.sync_button).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.back_button).getVisibility());
        // The Bluetooth sign is invisible, not gone, until a band links.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.ble_icon).getVisibility());
        assertEquals("Start", App.text(root, R.id.btn_start));
        // The default upper bound of the zone is 140.
        assertEquals("140", App.text(root, R.id.inZoneMaxtextView));
    }

    @Test
    public void settingsButtonOpensSettingsAndBackReturns() {
        MainActivity main = App.start().get();
        View root = main.getWindow().getDecorView();
        App.click(root, R.id.settings_button);
        // Only the settings screen has the language field.
        assertTrue(root.findViewById(R.id.applanguageTextView).isShown());
        assertEquals(View.VISIBLE, root.findViewById(R.id.back_button).getVisibility());
        // Settings swaps Sync for Back.
        assertEquals(View.GONE, root.findViewById(R.id.sync_button).getVisibility());

        App.click(root, R.id.back_button);
        assertTrue(root.findViewById(R.id.btn_start).isShown());
        // Back hides the settings fields again.
        assertTrue(!root.findViewById(R.id.applanguageTextView).isShown());
        assertEquals(View.VISIBLE, root.findViewById(R.id.settings_button).getVisibility());
    }
}
