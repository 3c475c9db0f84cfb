package com.cynerix.goup;

import com.cynerix.goup.manager.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as its caller uses it, under Robolectric: sets up the Session and prints what it
 * loaded. Run it with the README's library example command.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() {
        Session session = Session.getInstance();
        session.setUp(RuntimeEnvironment.getApplication());
        System.out.println("goUp.sqlite: " + RuntimeEnvironment.getApplication().getDatabasePath("goUp.sqlite"));
        System.out.println("user " + session.user.userID + ": height " + session.user.height + ", weight " + session.user.weight);
        System.out.println("settings: goal steps " + session.settings.goalSteps + ", goal calories " + session.settings.goalCalories
                + ", distance unit " + session.settings.distanceUnit);
        System.out.println("calibration: walk stride " + session.calibration.walkStride + ", run stride " + session.calibration.runStride);
    }
}
