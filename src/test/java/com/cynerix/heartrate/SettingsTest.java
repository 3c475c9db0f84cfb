/*
 * Checks the settings screen of MainActivity through its dialogs: how each choice shows at once,
 * how it converts between units, how it is written to storage and read back on the next start, and
 * how a language switch restarts the app. Before each test the singletons are reset, the app is
 * launched and the settings button is pressed, so every test begins on the settings screen.
 * chooseItem and setNumber open a field's dialog by clicking the field and then pick a list item
 * or set a number picker.
 */
package com.cynerix.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.cynerix.goup.manager.SessionForHr;
import com.cynerix.goup.model.SettingsForHrBand;
import com.cynerix.stubs.HeartRateBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/**
 * The fields below are replaced whenever a test starts a new activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reassigned after a restart, so later calls act on the new activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The field the helpers click in; it must be reassigned whenever a new activity comes up, or
     * clicks go to the old screen.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        // Must come before start, so the managers build afresh instead of reusing an earlier
        // test's settings.
        App.reset();
        controller = App.start();
        root = controller.get().getWindow().getDecorView();
        // Puts every test on the settings screen.
        App.click(root, R.id.settings_button);
    }

    private void chooseItem(int viewId, int item) {
        App.click(root, viewId);
        // Clicking an item by index on the list dialog the field opened; index 1 of the distance
        // unit is the imperial choice in the first test.
        shadowOf((AlertDialog) App.latestDialog()).clickOnItem(item);
        // Runs the handler the item click posted, so the field's text is updated before the
        // asserts.
        App.idle();
    }

    private void setNumber(int viewId, int value) {
        App.click(root, viewId);
        Dialog dialog = App.latestDialog();
        // The first NumberPicker found in the dialog. NumberPicker.setValue does not notify its
        // change listener, so the dialog must read the value when OK is pressed.
        App.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void unitGenderLevelAndBoundsShowAtOnce() {
        // Switching to miles shows the stored weight and height in imperial units at once, with no
        // new value entered.
        chooseItem(R.id.distanceUnitTextView, 1);
        assertEquals("mi", App.text(root, R.id.distanceUnitTextView));
        assertEquals("132.28", App.text(root, R.id.weightTextView));
        assertEquals("5ft 9in", App.text(root, R.id.heightTextView));

        chooseItem(R.id.genderTextView, 0);
        assertEquals("Female", App.text(root, R.id.genderTextView));

        // Item index 1 shows as level 2, and choosing it sets both heart-rate bounds, to 160 and
        // 140.
        chooseItem(R.id.heartRateLevelTextView, 1);
        assertEquals("2", App.text(root, R.id.heartRateLevelTextView));
        assertEquals("160", App.text(root, R.id.heartRateUpperBoundTextView));
        assertEquals("140", App.text(root, R.id.heartRateLowerBoundTextView));

        // Bounds set by hand after a level replace the level's pair.
        setNumber(R.id.heartRateUpperBoundTextView, 170);
        setNumber(R.id.heartRateLowerBoundTextView, 130);
        assertEquals("170", App.text(root, R.id.heartRateUpperBoundTextView));
        assertEquals("130", App.text(root, R.id.heartRateLowerBoundTextView));

        // Back: the workout screen's zone takes the bounds just set.
        App.click(root, R.id.back_button);
        // Shows that the bounds just set reach the workout screen's zone display.
        assertEquals("170", App.text(root, R.id.inZoneMaxtextView));
        assertEquals("130", App.text(root, R.id.inZoneMintextView));

        // A sync's link reads db.sqlite, which holds them by then; Settings then Back keeps them.
        HeartRateBand band = new HeartRateBand("00:11:22:33:44:55", "HR Band");
        // The band is put in range before Sync runs, so the scan finds it.
        band.comeInRange();
        // Reuses SyncTest's flow of prompt, list and pick.
        SyncTest.syncAndPickTheBand(root);
        // The first rate completes the link, so that its work on the stored settings has run.
        band.sendHeartRate(150);
        App.idle();
        App.click(root, R.id.settings_button);
        // A round trip through Settings must not bring back the level's bounds of 160 and 140.
        App.click(root, R.id.back_button);
        assertEquals("170", App.text(root, R.id.inZoneMaxtextView));
        assertEquals("130", App.text(root, R.id.inZoneMintextView));
    }

    @Test
    public void ageComesFromTheDateOfBirth() {
        App.click(root, R.id.ageTextView);
        DatePickerDialog dialog = (DatePickerDialog) App.latestDialog();
        Calendar now = Calendar.getInstance();
        // Birth on day 1 of this month, forty years back. Since day 1 is never later than today,
        // the birthday has passed, and the age is exactly 40 whatever today's date is.
        dialog.updateDate(now.get(Calendar.YEAR) - 40, now.get(Calendar.MONTH), 1);
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("40", App.text(root, R.id.ageTextView));
    }

    /** A typed weight is taken; one outside 30..460 kg changes nothing. */
    @Test
    public void weightDialogTakesATypedWeightAndRefusesOneOutOfRange() {
        // Typed into the picker's text box, not set with setValue.
        typeWeight("80");
        assertEquals("80", App.text(root, R.id.weightTextView));
        // Since 500 kg lies above 460, the dialog keeps 80.
        typeWeight("500");
        assertEquals("80", App.text(root, R.id.weightTextView));

        // A picker left as it opened keeps the weight; the lb picker moves the kg one.
        App.click(root, R.id.weightTextView);
        Dialog dialog = App.latestDialog();
        NumberPicker kg = dialog.findViewById(R.id.kgNumberPicker);
        // The kg picker opens on the stored weight.
        assertEquals(80, kg.getValue());
        // Confirming the picker without moving it keeps the weight at 80.
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("80", App.text(root, R.id.weightTextView));
    }

    /**
     * Types into the EditText inside the kg picker, which tests the typed path rather than
     * setValue.
     */
    private void typeWeight(String kg) {
        App.click(root, R.id.weightTextView);
        Dialog dialog = App.latestDialog();
        // The search is kept to the kg picker, so the EditText of any other picker in the dialog
        // is not found.
        EditText input = App.find(dialog.findViewById(R.id.kgNumberPicker), EditText.class);
        input.setText(kg);
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void heightInFeetAndInchesIsStoredInCentimetres() {
        // Imperial units make the height dialog use its two pickers for feet and inches.
        chooseItem(R.id.distanceUnitTextView, 1);
        App.click(root, R.id.heightTextView);
        Dialog dialog = App.latestDialog();
        ((NumberPicker) dialog.findViewById(R.id.lbNumberPicker)).setValue(6);
        ((NumberPicker) dialog.findViewById(R.id.kgNumberPicker)).setValue(1);
        // Sets the lb picker to 6 and the kg picker to 1 first, which shows as 6 ft 1 in.
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("6ft 1in", App.text(root, R.id.heightTextView));
        // Set again on the dialog as it opens keeps the height.
        App.click(root, R.id.heightTextView);
        // Confirming the reopened dialog unchanged must not round the height away from 6 ft 1 in.
        App.press(App.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("6ft 1in", App.text(root, R.id.heightTextView));
        // Pausing saves the settings, so the session can be checked.
        controller.pause();
        // 6 ft 1 in is 73 in, and 73 × 2.54 = 185.42 cm, which is kept as 185.
        assertEquals(185, SessionForHr.getInstance().settings.getHeight());
    }

    /** onPause writes db.sqlite; the next start reads it back, in kg and cm whatever the unit. */
    @Test
    public void settingsSurviveARestart() throws Exception {
        chooseItem(R.id.genderTextView, 0);
        chooseItem(R.id.distanceUnitTextView, 1);
        typeWeight("90");
        // Running the activity out through onPause writes the settings to storage.
        controller.pause().stop().destroy();

        // Drops the in-memory copy, so what follows can only come from storage.
        App.reset();
        controller = App.start();
        SettingsForHrBand settings = SessionForHr.getInstance().settings;
        assertEquals(SettingsForHrBand.Sex.FEMALE, settings.getSex());
        assertEquals(SettingsForHrBand.Unit.UK, settings.getUnit());
        // Stored as 90 kg although the display unit is imperial.
        assertEquals(90, settings.getWeight());

        // The old decor view belongs to the destroyed activity.
        root = controller.get().getWindow().getDecorView();
        App.click(root, R.id.settings_button);
        App.click(root, R.id.weightTextView);
        // The dialog opens on the value read back from storage.
        assertEquals(90, ((NumberPicker) App.latestDialog().findViewById(R.id.kgNumberPicker)).getValue());
    }

    /** The choice restarts on the settings screen in that language and is applied at the next start. */
    @Test
    public void languageSwitchIsAppliedAndKeptForTheNextStart() throws Exception {
        // Item index 1 stores the language code fr in the default shared preferences.
        chooseItem(R.id.applanguageTextView, 1);
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("language", null));
        // The activity asks for itself to be restarted with an extra that names the settings
        // screen.
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.SETTINGS_FRAGMENT, restart.getIntExtra("startFragment", -1));
        // Pausing the old activity before building its successor, as the system would.
        controller.pause();
        MainActivity french = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        App.idle();
        View frenchRoot = french.getWindow().getDecorView();
        // The restart opens on the settings screen instead of the workout screen.
        assertTrue(frenchRoot.findViewById(R.id.genderTextView).isShown());
        // The default sex is now shown in French.
        assertEquals("Homme", App.text(frenchRoot, R.id.genderTextView));
        assertEquals("Français", App.text(frenchRoot, R.id.applanguageTextView));
        // Back from the screen it restarted on shows the workout screen alone.
        App.click(frenchRoot, R.id.back_button);
        // After Back, settings hide and the workout ring shows.
        assertFalse(frenchRoot.findViewById(R.id.genderTextView).isShown());
        assertTrue(frenchRoot.findViewById(R.id.roundProgressBar).isShown());

        // A new start through the launcher must pick up the saved language.
        App.reset();
        View again = App.start().get().getWindow().getDecorView();
        assertEquals("Démarrer", App.text(again, R.id.btn_start));

        App.click(again, R.id.settings_button);
        // chooseItem works on the root field, so the field must point at this screen.
        root = again;
        // Item index 0 switches back, and the next start shows English.
        chooseItem(R.id.applanguageTextView, 0);
        App.reset();
        assertEquals("Start", App.text(App.start().get().getWindow().getDecorView(), R.id.btn_start));
    }
}
