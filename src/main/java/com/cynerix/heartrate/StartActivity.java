/*
 * Starts the app: sets up the heart-rate session, applies any language saved in the default shared
 * preferences to the app's resources, then opens MainActivity on its workout screen and closes
 * itself.
 */
package com.cynerix.heartrate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cynerix.goup.manager.SessionForHr;

import java.util.Locale;

/**
 * The launcher: sets up SessionForHr, applies the language stored by the settings screen and opens
 * MainActivity on the workout screen.
 */
public class StartActivity extends Activity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Done first, before any screen that reads the session is started.
		SessionForHr.getInstance().setUp(getApplicationContext());

		String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", null);
		// With no stored language the device's own locale stays in force.
		if (language != null) {
			Resources resources = getApplicationContext().getResources();
			Configuration config = resources.getConfiguration();
			config.locale = new Locale(language);
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("startFragment", MainActivity.WORKOUT_FRAGMENT);
		startActivity(intent);
		// Finishing keeps this activity off the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}
}
