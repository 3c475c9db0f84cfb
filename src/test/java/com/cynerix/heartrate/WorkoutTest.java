/*
 * Drives the workout screen of a started MainActivity end to end: clicks on the start and lap
 * buttons change the mode, heart-rate packets go straight to the WorkoutFragment, and the main
 * looper is advanced to let the once-a-second updates run. Each test then reads the shown texts
 * and the dial's progress. setUp resets App before each start and looks up the fragment that
 * rate() feeds.
 */
package com.cynerix.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
    private MainActivity main;
    private View root;
    private WorkoutFragment workout;

    @Before
    public void setUp() throws Exception {
        App.reset();
        main = App.start().get();
        root = main.getWindow().getDecorView();
        // If no WorkoutFragment is found, workout stays null and rate() throws.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof WorkoutFragment) {
                workout = (WorkoutFragment) fragment;
            }
        }
    }

    private void seconds(int n) {
        // Idles 100 ms past n whole seconds so tasks due exactly at the last second have run;
        // seconds(2) idles 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * 1000L + 100));
    }

    private void rate(int bpm) {
        // Flags byte 0 then the rate; rates above 127 wrap to a negative byte (150 becomes -106),
        // so the screen showing "150" shows the fragment reads it unsigned.
        workout.handleHrData(new byte[]{0, (byte) bpm});
    }

    @Test
    public void startStopResumeAndSave() {
        App.click(root, R.id.btn_start);
        assertEquals(MainActivity.Mode.START, main.mode);
        assertEquals("Stop", App.text(root, R.id.btn_start));
        String startTime = App.text(root, R.id.start_time);
        assertNotEquals("00:00:00", startTime);

        rate(130);
        rate(150);
        seconds(2);
        assertEquals("150", App.text(root, R.id.topHeartRateTextView));
        // The average of 130 and 150 is 140, and the maximum is 150.
        assertEquals("140", App.text(root, R.id.average_hr));
        assertEquals("150", App.text(root, R.id.max_hr));
        assertEquals("00:00:01", App.text(root, R.id.in_zone));
        assertEquals("00:00:03", App.text(root, R.id.topExerciseTextView));
        assertTrue(Double.parseDouble(App.text(root, R.id.topCaloriesTextView)) > 0);
        RoundProgressBarWorkout dial = root.findViewById(R.id.roundProgressBar);
        // Two seconds of easing at one step a second give progress 2.
        assertEquals(2, dial.getProgress());

        // The second click stops: the lap button turns into Save, the end time is set, and the
        // clock stays at 00:00:03 while stopped.
        App.click(root, R.id.btn_start);
        assertEquals("Save", App.text(root, R.id.btn_lap));
        assertNotEquals("--:--", App.text(root, R.id.end_time));
        seconds(3);
        assertEquals("00:00:03", App.text(root, R.id.topExerciseTextView));

        // The third click resumes; the clock goes on from 3 to 5 and the first start time is kept.
        App.click(root, R.id.btn_start);
        seconds(1);
        assertEquals("00:00:05", App.text(root, R.id.topExerciseTextView));
        assertEquals(startTime, App.text(root, R.id.start_time));

        // Stop, then Save, returns to IDLE and clears the shown totals and the end time.
        App.click(root, R.id.btn_start);
        App.click(root, R.id.btn_lap);
        assertEquals(MainActivity.Mode.IDLE, main.mode);
        assertEquals("0", App.text(root, R.id.average_hr));
        assertEquals("00:00:00", App.text(root, R.id.topExerciseTextView));
        assertEquals("--:--", App.text(root, R.id.end_time));

        // The next workout, started while the dial still winds down, starts clean, leaves out
        // the saved one's samples and ticks once a second.
        seconds(1);
        App.click(root, R.id.btn_start);
        assertEquals("0", App.text(root, R.id.average_hr));
        assertEquals("0", App.text(root, R.id.max_hr));
        assertEquals("0.0", App.text(root, R.id.topCaloriesTextView));
        rate(100);
        seconds(1);
        assertEquals("00:00:02", App.text(root, R.id.topExerciseTextView));
        assertEquals("100", App.text(root, R.id.average_hr));
        assertEquals("100", App.text(root, R.id.max_hr));
    }

    /** The dial eases one step a second toward the rate's place in the zone widened by half. */
    @Test
    public void dialFollowsTheRateWithinTheWidenedZone() {
        App.click(root, R.id.btn_start);
        RoundProgressBarWorkout dial = root.findViewById(R.id.roundProgressBar);
        rate(130);
        // Sixty seconds give the dial enough one-a-second steps to reach its target; 130 lands at
        // 50 and 90 at 0.
        seconds(60);
        assertEquals(50, dial.getProgress());
        rate(90);
        seconds(60);
        assertEquals(0, dial.getProgress());
    }
}
