/*
 * Helpers shared by the app's Robolectric tests. reset clears the static instance field of each
 * listed singleton by reflection, so a test starts without state left by an earlier one. start
 * then builds StartActivity, takes the intent it started, and builds MainActivity with that
 * intent. The click, find and dialog helpers idle the main looper after each action, so posted
 * work has run before a test asserts.
 */
package com.cynerix.heartrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: starts the app from its launcher with the singletons of an earlier test dropped,
 * and clicks and reads its views.
 */
public final class App {
    /**
     * Every name must load, or Class.forName throws ClassNotFoundException and reset fails. A
     * listed class without a static field named instance is passed over without error.
     */
    private static final String[] SINGLETONS = {
            "com.cynerix.heartrate.DBHelper", "com.cynerix.goup.manager.SessionForHr",
            "com.cynerix.goup.manager.SettingsManagerForHrBand", "com.cynerix.goup.manager.DeviceManagerByHrm",
            "com.cynerix.goup.manager.ConnectionManager", "com.cynerix.goup.manager.Session",
            "com.cynerix.goup.manager.DeviceManager", "com.cynerix.goup.db.GoUpDB",
            "com.cynerix.goup.manager.SettingsManager", "com.cynerix.goup.manager.UserManager",
            "com.cynerix.goup.manager.WorkoutManager", "com.cynerix.goup.manager.UpgradeManager",
            "com.cynerix.goup.manager.BatteryRecordManager", "com.cynerix.goup.manager.HostLocationManager",
            "com.cynerix.goup.manager.CurrentWorkoutManager", "com.cynerix.goup.manager.RunManager",
            "com.cynerix.goup.manager.AltiSettingsManager", "com.cynerix.goup.manager.StatesManager"};

    /** Drops every singleton, as a new process would start without them. */
    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Only a static field named exactly instance is cleared, so state held under any
                // other static name survives a reset.
                if (Modifier.isStatic(field.getModifiers()) && field.getName().equals("instance")) {
                    field.setAccessible(true);
                    // The receiver is null because the field is static.
                    field.set(null, null);
                }
            }
        }
    }

    /** Launches the launcher and MainActivity with the intent it sends. */
    public static ActivityController<MainActivity> start() {
        // setup runs the activity through create, start and resume, and StartActivity starts the
        // next screen in that time.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The shadow records the intent the launcher passed to startActivity rather than launching
        // it, so MainActivity is built by hand below with the same extras.
        Intent next = shadowOf(start).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs what MainActivity posted while coming up, so its screen shows its first state when
        // start returns.
        idle();
        return controller;
    }

    /**
     * Runs the main-looper tasks that are due now; delayed tasks need the clock advanced, as
     * SyncTest.seconds does.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewById returns null for an id not in the tree, so a wrong id fails with a
     * NullPointerException here.
     */
    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so a dialog shown by posted work exists. Without a new dialog, this returns
     * whichever dialog was shown last in the test.
     */
    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The first view of a type inside a view, such as a dialog's number picker. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself is checked before its children, and the first match in
        // child order wins. For example, a NumberPicker holds an EditText, so find(picker,
        // EditText.class) returns the picker's input box.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither the view nor anything beneath it is of the type.
        return null;
    }

    /** Presses a dialog's button, such as DialogInterface.BUTTON_POSITIVE. */
    public static void press(Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // Runs the handlers the button posted, such as updating the screen behind the dialog.
        idle();
    }
}
