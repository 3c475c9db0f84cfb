/*
 * Shows a settings screen for a heart-rate band profile and lets the user edit language, distance
 * unit, sex, date of birth, weight, height, heart-rate level and the selected zone's bounds
 * through pop-up dialogs. onCreateView finds the labels and wires them to one shared click
 * listener, copies the session's settings into localSettings, and fills the labels. Each dialog
 * callback changes localSettings and calls updateTextViews, which redraws the labels and also
 * places localSettings in the session. Weight uses two linked number pickers backed by kg and lb
 * lookup tables built once per view, and height is picked in cm or in feet and inches depending on
 * the unit. On pause, and when the fragment is hidden, the settings are written to the SQLite
 * settings table: existing rows are updated, or one row is inserted when the table is empty.
 */
package com.cynerix.heartrate;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cynerix.goup.manager.SessionForHr;
import com.cynerix.goup.model.SettingsForHrBand;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Needs an attached activity by onCreateView, because context is taken from getActivity there and
 * every dialog below is built from it.
 */
public class SettingsFragment extends Fragment
{
    private String TAG = "SettingsFragment";
    
    private View view;
    private Context context;
    
    // Value limits
    private static final Integer MIN_HEART_RATE = 50;
    /**
     * 50..250 is the range offered by both heart-rate bound dialogs, whichever zone is selected.
     */
    private static final Integer MAX_HEART_RATE = 250;
    
    /**
     * Weight limits are in whole kg; the lb picker's limits are derived from these by conversion
     * in setUpWeightPopUpElements.
     */
    private static final Integer MIN_WEIGHT_IN_KG = 30;
    private static final Integer MAX_WEIGHT_IN_KG = 460;
    
    
    /**
     * Height limits in cm apply only to the metric height dialog; the feet-and-inches dialog uses
     * its own ranges of 2..7 ft and 0..11 in.
     */
    private static final Integer MIN_HEIGHT_IN_CM = 91;
    private static final Integer MAX_HEIGHT_IN_CM = 241; 

       
    
    // Text views
    private TextView appLanguageTextView;
    private TextView distanceUnitTextView;
    private TextView genderTextView;
    private TextView ageTextView;
    private TextView weightTextView;
    private TextView heightTextView;
    private TextView heartRateLevelTextView;
    private TextView heartRateUpperBoundTextView;
    private TextView heartRateLowerBoundTextView;
    
    /**
     * Recreated each time weightPopUp runs; the picker listeners and text watchers reach them
     * through these fields, so they always act on the dialog opened most recently.
     */
    private NumberPicker kgNumberPicker;
    private NumberPicker lbNumberPicker;
    private EditText kgInput;
    private EditText lbInput;
    /**
     * The weight the dialog opens with, in each unit; set when settings load and again whenever
     * Set confirms a new weight.
     */
    private int weightKG;
    private int weightLB;
    
    /**
     * Keyed by every whole kg from 30 to 460 and by every whole lb in the converted range, so a
     * lookup for any value a picker can hold finds an entry.
     */
    private HashMap<Integer, Integer> getLbFromKg;
    private HashMap<Integer, Integer> getKgFromLb;
    
    
    
    // House-kept settings
    private SettingsForHrBand localSettings;
    
    // OnClick listener
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each label opens its own dialog, chosen by view id; a view id with no case here does
            // nothing, so a new label needs a case added as well as a listener.
            switch (v.getId())
            {
            case R.id.applanguageTextView:
                languagePopUp();
                break;
            case R.id.heartRateLevelTextView: 
                heartRateLevelPopUp();
                break;
            case R.id.heartRateUpperBoundTextView:
                heartRateUpperBoundPopUp();
                break;
            case R.id.heartRateLowerBoundTextView:
                heartRateLowerBoundPopUp();
                break;
            case R.id.distanceUnitTextView:
                distanceUnitPopUp();
                break;
            case R.id.genderTextView:
                genderPopUp();
                break;
            case R.id.ageTextView:
                agePopUp();
                break;
            case R.id.weightTextView:
                weightPopUp();
                break;
            case R.id.heightTextView:
                heightPopUp();
                break;
            default:
                break;
            }
        }
    };
    
    // Dialogs
    private DialogInterface.OnClickListener weightBuilderClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The pickers and the text typed into their fields all reach weightInKg, which
            // starts at the weight the dialog opened with; a value outside 30..460 changes
            // nothing.
            if (weightInKg >= MIN_WEIGHT_IN_KG && weightInKg <= MAX_WEIGHT_IN_KG)
            {
                localSettings.setWeight(weightInKg);
                weightKG = weightInKg;
                // The range check above guarantees the kg key is in the table, so this lookup
                // cannot miss.
                weightLB = getLbFromKg.get(weightInKg);
                updateTextViews();
            }
        }
    };
    /**
     * Pending weight in kg for the open weight dialog; reset to weightKG when the dialog opens,
     * written by both pickers and both text fields, and read only when Set is pressed.
     */
    private int weightInKg;
    
    private TextWatcher kgTextWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}
        
        @Override
        public void afterTextChanged(Editable s)
        {
            // An empty field, as when the user clears it while typing, leaves the pending weight
            // as it was.
            if (s.toString().length() == 0)
            {}
            else
            {
                
                // Typed kg text is taken without clamping; a value outside 30..460 is only caught
                // by the range check on Set.
                Integer value = Integer.parseInt(s.toString());
                weightInKg = value;
            }
        }
    };
    
    private TextView.OnEditorActionListener kgEAListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Returning false leaves the editor action unconsumed, so the EditText's default
            // handling of the IME action still happens.
            return false;
        }        
    };
    
    private TextWatcher lbTextWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}
        
        @Override
        public void afterTextChanged(Editable s)
        {
            if (s.toString().length() == 0)
            {}
            else
            {
                
                Integer value = Integer.parseInt(s.toString());
                // Typed lb text is converted to kg and cut to a whole number by the int cast, so
                // any fraction of a kg is dropped rather than rounded.
                weightInKg = (int) AndUtils.lbCovertToKG(value);
            }
        }
    };
    
    private TextView.OnEditorActionListener lbEAListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            return false;
        }        
    };
    
        
    private NumberPicker.OnValueChangeListener kgValueChangeListener = new NumberPicker.OnValueChangeListener()
    {
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {       
            // The kg picker's range 30..460 equals the table's keys, so the lb picker is kept in
            // step with no missing lookup.
            lbNumberPicker.setValue(getLbFromKg.get(newVal));
            weightInKg = newVal;
            DLog.e(TAG, "kgValueChangeListener: "+weightInKg);
            kgInput.requestFocus();
        }
        
    };
    
    private NumberPicker.OnValueChangeListener lbValueChangeListener = new NumberPicker.OnValueChangeListener()
    {
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {       
            // Setting a NumberPicker value from code does not notify its listener, so the two
            // picker listeners do not trigger each other in a loop.
            kgNumberPicker.setValue(getKgFromLb.get(newVal));
            // The kg value is read back from the picker after setting it, so the pending weight
            // always matches what the kg wheel shows.
            weightInKg = kgNumberPicker.getValue();
            DLog.e(TAG, "lbValueChangeListener: "+weightInKg);
            lbInput.requestFocus();
        }
        
    };
    
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // DatePicker months run 0..11, so the month is shifted to 1..12 before the date is
            // built in the device's time zone.
            localSettings.setDateOfBirth(AndUtils.getDateByInt(
                    year,
                    monthOfYear + 1,
                    dayOfMonth,
                    TimeZone.getDefault()));
            updateTextViews();
        }
    };
    
    /**
     * Static fields are shared by every instance of this fragment; the height dialog's two
     * listeners combine feet and inch through them.
     */
    private int heightInch;
    private int heightCM;
    private static int feet;
    private static int inch;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Every dialog and the database helper use this context, which is only valid while the
        // fragment is attached.
        context = getActivity();
        
        // Must run before updateTextViews, which writes into the views found here; it also builds
        // the weight lookup tables the weight dialog reads.
        setUpTextViews();
        
        // Load the settings
        loadSettings();
        
        // Load the text
        updateTextViews();
        
        
        return view;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Store settings
        SessionForHr.getInstance().settings = localSettings;
        // The session and the database both get the edited copy each time the fragment pauses.
        saveSettings(localSettings);
    }

    /** Hidden by Back: the edits are stored, so a sync that reloads db.sqlite keeps them. */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Only the change to hidden stores anything; becoming visible again does not reload.
        if (hidden)
        {
            saveSettings(localSettings);
        }
    }

    /**
     * Load the settings from the session
     */
    private void loadSettings()
    {
        // Edits are made on a copy, which updateTextViews hands to the session at each edit, so
        // the workout screen takes them when Back shows it; the database gets them when Back hides
        // this screen and on pause.
        SettingsForHrBand settings = SessionForHr.getInstance().settings;
        // With no settings in the session the screen starts from the model's defaults.
        if (settings != null)
        {
            // A copy, so dialog edits stay local until updateTextViews hands this copy to the
            // session.
            localSettings = new SettingsForHrBand(settings);
        }
        else
        {
            localSettings = new SettingsForHrBand();
        }
        // The stored weight and height are metric in both units, as every setter stores them,
        // and the matching other-unit copies are derived from them.
        weightKG = localSettings.getWeight();
        // The lb copy is truncated while the inch copy is rounded; these seed the weight dialog
        // and the feet-and-inches height dialog.
        weightLB = (int) AndUtils.kgCovertToLb(localSettings.getWeight());
        heightCM = localSettings.getHeight();
        heightInch = Math.round(AndUtils.cmCovertToInch(localSettings.getHeight()));
    }
    
    
    /**
     * Update text views with local settings
     */
    private void updateTextViews()
    {
        SettingsForHrBand settings = this.localSettings;
        // Runs on every redraw, so each confirmed dialog edit reaches the session at once, before
        // anything is saved to the database.
        SessionForHr.getInstance().settings = settings;
        
        // Set up the text views
        if (settings.getLanguage() == SettingsForHrBand.Language.ENGLISH)
            this.appLanguageTextView.setText("English");
        else
            this.appLanguageTextView.setText("Français");
        // Each enum label picks one of two strings; any value other than the one tested falls to
        // the second string.
        if (settings.getUnit() == SettingsForHrBand.Unit.US)
            this.distanceUnitTextView.setText(R.string.settings_unit_km);
        else
            this.distanceUnitTextView.setText(R.string.settings_unit_mi);
        if (settings.getSex() == SettingsForHrBand.Sex.FEMALE)
            this.genderTextView.setText(R.string.female);
        else
            this.genderTextView.setText(R.string.male);
        this.ageTextView.setText(settings.getAge() + "");
        this.weightTextView.setText(settings.getWeight() + "");
        if (settings.getUnit() == SettingsForHrBand.Unit.UK)
        {
            
            // Under Unit.UK the weight is shown as kg times 2.20462 with two decimals, e.g. 70 kg
            // gives 154.32; the format uses the default locale, so the decimal separator can be a
            // comma.
            this.weightTextView.setText(String.format("%.2f", settings.getWeight() * 2.20462));
        }
        this.heightTextView.setText(settings.getHeight() + "");
        if (settings.getUnit() == SettingsForHrBand.Unit.UK)
        { // Show height in feet and inches
            int heightInch = Math.round(AndUtils.cmCovertToInch(settings.getHeight()));
            // The height is shown as feet and inches from a rounded inch count, e.g. 70 inches
            // gives 70 / 12 = 5 ft and 70 % 12 = 10 in.
            this.heightTextView.setText(heightInch / 12 + getResources().getString(R.string.ft) + " " + heightInch % 12 + getResources().getString(R.string.in));
        }
        // Zone indexes 0..2 show that zone's number (index plus one) with its bounds; any index of
        // 3 or more shows dashes for all three labels.
        if (localSettings.getSelectedZoneIndex() < 3)
        {
            this.heartRateLevelTextView.setText("" + (localSettings.getSelectedZoneIndex() + 1));
            // Each case reads the getters of its own zone, so zone 1's bounds appear only while
            // index 0 is selected.
            switch (localSettings.getSelectedZoneIndex())
            {
            case 0:
                this.heartRateUpperBoundTextView.setText(localSettings.getZone1Max() + "");
                this.heartRateLowerBoundTextView.setText(localSettings.getZone1Min() + "");
                break;
                
            case 1:
                this.heartRateUpperBoundTextView.setText(localSettings.getZone2Max() + "");
                this.heartRateLowerBoundTextView.setText(localSettings.getZone2Min() + "");
                break;
                
            case 2:
                this.heartRateUpperBoundTextView.setText(localSettings.getZone3Max() + "");
                this.heartRateLowerBoundTextView.setText(localSettings.getZone3Min() + "");
                break;
            }
        }
        else
        {
            this.heartRateLevelTextView.setText("--");
            this.heartRateUpperBoundTextView.setText("--");
            this.heartRateLowerBoundTextView.setText("--");
        }
        
    }
    
    /**
     * Find text views and setup pop ups
     */
    private void setUpTextViews()
    {
        // Find the text views
        this.appLanguageTextView = (TextView) this.view.findViewById(R.id.applanguageTextView);
        this.distanceUnitTextView = (TextView) this.view.findViewById(R.id.distanceUnitTextView);
        this.genderTextView = (TextView) this.view.findViewById(R.id.genderTextView);
        this.ageTextView = (TextView) this.view.findViewById(R.id.ageTextView);
        this.weightTextView = (TextView) this.view.findViewById(R.id.weightTextView);
        this.heightTextView = (TextView) this.view.findViewById(R.id.heightTextView);
        this.heartRateLevelTextView = (TextView) this.view.findViewById(R.id.heartRateLevelTextView);
        this.heartRateUpperBoundTextView = (TextView) this.view.findViewById(R.id.heartRateUpperBoundTextView);
        this.heartRateLowerBoundTextView = (TextView) this.view.findViewById(R.id.heartRateLowerBoundTextView);
        
        // Set up pop ups
        setUpWeightPopUpElements();
        
        // Set onClick transfer
        this.appLanguageTextView.setOnClickListener(this.onClickListener);
        // All nine labels share onClickListener, which tells them apart by view id.
        this.distanceUnitTextView.setOnClickListener(this.onClickListener);
        this.genderTextView.setOnClickListener(this.onClickListener);
        this.ageTextView.setOnClickListener(this.onClickListener);
        this.weightTextView.setOnClickListener(this.onClickListener);
        this.heightTextView.setOnClickListener(this.onClickListener);
        this.heartRateLevelTextView.setOnClickListener(this.onClickListener);
        this.heartRateUpperBoundTextView.setOnClickListener(this.onClickListener);
        this.heartRateLowerBoundTextView.setOnClickListener(this.onClickListener);
        
    }
    
    private void heartRateUpperBoundPopUp()
    {
        NumberDialogFragment popUp = new NumberDialogFragment();
        // The dialog opens on the current maximum and offers 50..250.
        popUp.setValues(MIN_HEART_RATE, MAX_HEART_RATE, this.localSettings.getCurrentMax());
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener()
        {
            
            @Override
            public void onNumberChange(int value)
            {
                // The picked value goes to setCurrentMax, and the redraw then shows the selected
                // zone's bounds.
                localSettings.setCurrentMax(value);
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");
    }
    
    private void languagePopUp()
    {
        List<String> list = new ArrayList<String>();
        list.add("English");
        list.add("Français");
        // Item order fixes the index passed to the click listener: 0 is English and any other
        // index is French.
        CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder = builder.setItems(cs, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    localSettings.setLanguage(SettingsForHrBand.Language.ENGLISH);
                    // Order matters: the app Resources switch locale first, the choice is then
                    // stored in the default shared preferences, and restart last so the views are
                    // rebuilt with the new strings.
                    switchLanguage(Locale.ENGLISH);
                    saveLanguage(Locale.ENGLISH.getLanguage());
                }
                else {
                    localSettings.setLanguage(SettingsForHrBand.Language.FRENCH);
                    switchLanguage(Locale.FRENCH);
                    saveLanguage(Locale.FRENCH.getLanguage());
                }
                // Rebuild the interface
                restart();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void saveLanguage(String language)
    {
        // commit writes synchronously, so the stored language is on disk before restart launches
        // the activity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", language).commit();
        
    }

    @SuppressWarnings("deprecation")
    private void switchLanguage(Locale locale)
    {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Setting config.locale directly is deprecated, hence the warning suppression;
        // updateConfiguration affects later resource lookups, while views already inflated keep
        // their old text.
        config.locale = locale;
        resources.updateConfiguration(config, dm);
      
    }

    private void restart()
    {
        
        Intent it = new Intent(context, MainActivity.class);
        // The extra asks MainActivity to open on this screen again; CLEAR_TOP finishes the
        // activities above an existing MainActivity in the task.
        it.putExtra("startFragment", MainActivity.SETTINGS_FRAGMENT);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);

        
    }
    private void heartRateLowerBoundPopUp()
    {
        NumberDialogFragment popUp = new NumberDialogFragment();
        // Same as the upper bound dialog, starting from the current minimum and storing the pick
        // through setCurrentMin.
        popUp.setValues(MIN_HEART_RATE, MAX_HEART_RATE, this.localSettings.getCurrentMin());
        popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener()
        {
            
            @Override
            public void onNumberChange(int value)
            {
                localSettings.setCurrentMin(value);
                updateTextViews();
            }
        };
        popUp.show(getFragmentManager(), "");    }
    
    private void heartRateLevelPopUp()
    {
        
        List<String> list = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        list.add("1");
        list.add("2");
        list.add("3");
        CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
        
        builder.setTitle(R.string.s3_heart_rate_level).setItems(cs, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Item index maps to LEVEL1..LEVEL3 and is also stored as the selected zone index,
                // so picking the third item (index 2) sets LEVEL3 and zone index 2, and the labels
                // show level 3 with zone 3's bounds.
                if (which < 3)
                {
                    switch (which)
                    {
                    case 0:
                        localSettings.setHrLevel(SettingsForHrBand.HrLevel.LEVEL1);
                        break;
                    case 1:
                        localSettings.setHrLevel(SettingsForHrBand.HrLevel.LEVEL2);
                        break;
                    case 2:
                        localSettings.setHrLevel(SettingsForHrBand.HrLevel.LEVEL3);
                        break;
                    }
                }
                localSettings.setSelectedZoneIndex(which);
                updateTextViews();
            }
        });

        // Cancel changes nothing; the dialog closes on its own after the button is pressed.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            
            }
        });
        builder.create();
        builder.show();
    }
    
    
    private void heightPopUp()
    {
        // Under Unit.US height is picked as a whole number of cm from 91 to 241; any other unit
        // uses the feet-and-inches dialog.
        if (this.localSettings.getUnit() == SettingsForHrBand.Unit.US)
        {
            NumberDialogFragment popUp = new NumberDialogFragment();
            popUp.setValues(MIN_HEIGHT_IN_CM, MAX_HEIGHT_IN_CM, heightCM);
            popUp.numberChangeListener = new NumberDialogFragment.NumberChangeListener()
            {
                
                @Override
                public void onNumberChange(int value)
                {
                    heightCM = value;
                    
                    localSettings.setHeight(heightCM);
                    // Keeps heightInch in step so that a later feet-and-inches dialog opens at
                    // this same height.
                    heightInch = Math.round(AndUtils.cmCovertToInch(heightCM));
                    
                    
                    updateTextViews();
                }
            };
            popUp.show(getFragmentManager(), "");
            
        }
        else
        {
            DoubleNumberDialogFragment dndPopUp = new DoubleNumberDialogFragment();
            // Splits the stored inch count for the two wheels, e.g. 70 inches opens at 5 ft and 10
            // in.
            feet = heightInch / 12;
            inch = heightInch % 12;
            // Arguments are the context, the left wheel's range 2..7 with its start value, the
            // right wheel's range 0..11 with its start value, then the two unit labels.
            dndPopUp.setValues(context, 2, 7, feet, 0, 11, inch, getResources().getText(R.string.ft) + "", getResources().getText(R.string.in) + "");
            dndPopUp.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener()
            {
                
                @Override
                public void onNumberChange(int value)
                {
                    feet = value;
                    DLog.e(TAG, "feet" + feet + " inch" + inch);
                    // Either wheel rebuilds the total from both static fields, e.g. 6 ft and 2 in
                    // give 74 inches, which is converted to cm, rounded and stored.
                    heightInch = (feet * 12 + inch);
                    heightCM = Math.round(AndUtils.inchConvertToCM(heightInch));
                    localSettings.setHeight(heightCM);
                    
                    DLog.e(TAG, "heightInch" + heightInch);
                    updateTextViews();
                }
            };
            dndPopUp.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener()
            {
                
                @Override
                public void onNumberChange(int value)
                {
                    inch = value;
                    DLog.e(TAG, "feet" + feet + " inch" + inch);
                    
                    heightInch = (feet * 12 + inch);
                    // The stored height stays in whole cm, so heightInch, not the cm value, is
                    // what keeps the exact feet-and-inches pick.
                    heightCM = Math.round(AndUtils.inchConvertToCM(heightInch));
                    localSettings.setHeight(heightCM);
                    DLog.e(TAG, "heightInch" + heightInch);
                    updateTextViews();
                }
            };
            
            dndPopUp.show(getFragmentManager(), "");
        }
    }
    
    private void agePopUp()
    {
        
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // The date dialog opens on the stored date of birth; a chosen date comes back through
        // onDateSetListener.
        dialog.date = this.localSettings.getDateOfBirth();
        dialog.onDateSetListener = this.onDateSetListener;
        dialog.show(getFragmentManager(), "");
        
    }
    
    private void setUpWeightPopUpElements()
    {
        // The lb range ends are the kg limits converted and truncated, matching the keys the kg
        // table produces for 30 and 460.
        int minWeightInLB = (int) AndUtils.kgCovertToLb(MIN_WEIGHT_IN_KG);
        int maxWeightInLB = (int) AndUtils.kgCovertToLb(MAX_WEIGHT_IN_KG);
        int tempKG = 0;
        int tempLB = 0;
        getLbFromKg = new HashMap<Integer, Integer>();
        getKgFromLb = new HashMap<Integer, Integer>();
        
        // Maps every whole kg from 30 to 460 to its truncated lb value.
        for (int i = MIN_WEIGHT_IN_KG; i <= MAX_WEIGHT_IN_KG; i++)
        {
            tempKG = i;
            tempLB = (int) AndUtils.kgCovertToLb(i);
            getLbFromKg.put(tempKG, tempLB);
        }
        
        // Maps every whole lb in range to its truncated kg value; the two ends are pinned to 30
        // and 460 so the kg picker, whose range is 30..460, always receives a value inside that
        // range even when conversion would land just outside it.
        for (int x = minWeightInLB; x <= maxWeightInLB; x++)
        {
            tempLB = x;
            tempKG = (int) AndUtils.lbCovertToKG(x);
            if (x == minWeightInLB)
            {
                getKgFromLb.put(tempLB, MIN_WEIGHT_IN_KG);
                
            }
            else if (x == maxWeightInLB)
            {
                getKgFromLb.put(tempLB, MAX_WEIGHT_IN_KG);
            }
            else
            {
                getKgFromLb.put(tempLB, tempKG);
            }
        }
    }
    
    private void weightPopUp()
    {
        View weightView = View.inflate(this.context, R.layout.numberpickers, null);
        kgNumberPicker = (NumberPicker) weightView.findViewById(R.id.kgNumberPicker);
        lbNumberPicker = (NumberPicker) weightView.findViewById(R.id.lbNumberPicker);
        // Taken from the kg table so that every value the lb picker can hold is a key of the lb
        // table.
        int minWeightInLB = getLbFromKg.get(MIN_WEIGHT_IN_KG);
        int maxWeightInLB = getLbFromKg.get(MAX_WEIGHT_IN_KG);
        
        kgNumberPicker.setMaxValue(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMinValue(MIN_WEIGHT_IN_KG);
        lbNumberPicker.setMaxValue(maxWeightInLB);
        lbNumberPicker.setMinValue(minWeightInLB);
        
        kgNumberPicker.setOnValueChangedListener(kgValueChangeListener);
        lbNumberPicker.setOnValueChangedListener(lbValueChangeListener);
        // Listeners are set before the start values, but setValue from code does not fire them, so
        // opening the dialog changes neither wheel's partner.
        kgNumberPicker.setValue(weightKG); 
        lbNumberPicker.setValue(weightLB);
        // Reset so that pressing Set without touching anything stores the weight the dialog opened
        // with.
        weightInKg = weightKG;
        
        // The pickers' own text fields are looked up so typed numbers also reach the pending
        // weight through the text watchers.
        kgInput = findInput(kgNumberPicker); 
        lbInput = findInput(lbNumberPicker); 
        kgInput.addTextChangedListener(kgTextWatcher);
        lbInput.addTextChangedListener(lbTextWatcher);
        kgInput.setOnEditorActionListener(kgEAListener);
        lbInput.setOnEditorActionListener(lbEAListener);
        
        // Setup dialog
        AlertDialog.Builder weightBuilder = new AlertDialog.Builder(this.context);
        weightBuilder.setTitle(R.string.Select_weight);
        // Only Set applies the pending weight; Cancel has no listener and just closes the dialog.
        weightBuilder.setPositiveButton(R.string.set, this.weightBuilderClickListener);
        weightBuilder.setNegativeButton(R.string.cancel, null);
        weightBuilder.setView(weightView);
        weightBuilder.show();
        
    }
    
    /**
     * Returns the first EditText among np's direct children, or null when there is none.
     */
    private EditText findInput(ViewGroup np) {
        int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = np.getChildAt(i);
            if (child instanceof ViewGroup) {
                findInput((ViewGroup) child);
            } else if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }    
    private void distanceUnitPopUp()
    {
        List<String> gender = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        gender.add(getResources().getText(R.string.settings_unit_km) + "");
        gender.add(getResources().getText(R.string.settings_unit_mi) + "");
        CharSequence[] cs = gender.toArray(new CharSequence[gender.size()]);
        // Item 0 sets Unit.US and item 1 sets Unit.UK; the unit also decides how weight and height
        // are shown and which height dialog opens.
        builder.setTitle("").setItems(cs, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case 0:
                    localSettings.setUnit(SettingsForHrBand.Unit.US);
                    break;
                case 1:
                    localSettings.setUnit(SettingsForHrBand.Unit.UK);
                    break;
                }
                updateTextViews();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create();
        builder.show();
    }
    
    private void genderPopUp()
    {
        List<String> gender = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        gender.add(getResources().getText(R.string.female) + "");
        gender.add(getResources().getText(R.string.male) + "");
        CharSequence[] cs = gender.toArray(new CharSequence[gender.size()]);
        builder.setTitle(R.string.select_gender).setItems(cs, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Index 0 is female and 1 is male, matching the order the items were added.
                switch (which)
                {
                case 0:
                    localSettings.setSex(SettingsForHrBand.Sex.FEMALE);
                    break;
                case 1:
                    localSettings.setSex(SettingsForHrBand.Sex.MALE);
                    break;
                }
                updateTextViews();
            }
            
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create();
        builder.show();
    }
    
    private void saveSettings(SettingsForHrBand settings)
    {
        // Enums are stored as ordinals, so reordering constants in the model would change the
        // meaning of rows already stored.
        int language = settings.getLanguage().ordinal();
        int sex = settings.getSex().ordinal();
        int hrLevel = settings.getHrLevel().ordinal();
        int unit = settings.getUnit().ordinal();
        int age = settings.getAge();
        int weight = settings.getWeight();
        int height = settings.getHeight();
        int lowerBound = settings.getLowerBound();
        int upperBound = settings.getUpperBound();
        int zone1max = settings.getZone1Max();
        int zone1min = settings.getZone1Min();
        int zone2max = settings.getZone2Max();
        int zone2min = settings.getZone2Min();
        int zone3max = settings.getZone3Max();
        int zone3min = settings.getZone3Min();
        int zoneIndex = settings.getSelectedZoneIndex();
        String dateOfBirth = AndUtils.stringFromDate(settings.getDateOfBirth());
        
        // The database is obtained from DBHelper's shared instance on each save.
        SQLiteDatabase db = DBHelper.getInstance(this.context).getWritableDatabase();
        
        String sql = "SELECT user_id FROM settings";
        // The query only probes whether the settings table holds any row.
        Cursor c = db.rawQuery(sql, null);
        
        // With a row present the UPDATE has no WHERE clause and so rewrites every row; otherwise
        // one row is inserted. Both store user_id 1.
        if (c.moveToNext())
        {
            // Locale.ENGLISH keeps the %d numbers in ASCII digits whatever the device language.
            sql = String.format(
                    Locale.ENGLISH,
                    "UPDATE settings SET language=%d, sex=%d, hr_level=%d, unit=%d, age=%d, weight=%d, height=%d, lower_bound=%d, upper_bound=%d, zone_1_max=%d, zone_1_min=%d, zone_2_max=%d, zone_2_min=%d, zone_3_max=%d, zone_3_min=%d, zone_index=%d, date_of_birth='%s', user_id=%d",
                    language,
                    sex,
                    hrLevel,
                    unit,
                    age,
                    weight,
                    height,
                    lowerBound,
                    upperBound,
                    zone1max,
                    zone1min,
                    zone2max,
                    zone2min,
                    zone3max,
                    zone3min,
                    zoneIndex,
                    dateOfBirth,
                    1);
            DLog.e(TAG, "sql11111: " + sql);
            try
            {
                // A failed write is only logged; the session still holds the edits, but the
                // database keeps its previous values.
                db.execSQL(sql);
            }
            catch (Exception e)
            {
                DLog.e(TAG, "exception");
            }
        }
        else
        {
            sql = String.format(
                    Locale.ENGLISH,
                    "INSERT INTO settings (language, sex, hr_level, unit, age, weight, height, lower_bound, upper_bound, zone_1_max, zone_1_min, zone_2_max, zone_2_min, zone_3_max, zone_3_min, zone_index, date_of_birth, user_id) values (%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, '%s', %d)",
                    language,
                    sex,
                    hrLevel,
                    unit,
                    age,
                    weight,
                    height,
                    lowerBound,
                    upperBound,
                    zone1max,
                    zone1min,
                    zone2max,
                    zone2min,
                    zone3max,
                    zone3min,
                    zoneIndex,
                    dateOfBirth,
                    1);
            DLog.e(TAG, "sql2222: " + sql);
            try
            {
                db.execSQL(sql);
            }
            catch (Exception e)
            {
                DLog.e(TAG, "exception");
            }
        }
        
        // The cursor is closed after either branch, once the statement has run.
        c.close();
        
    }
}
