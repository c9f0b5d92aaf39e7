/*
 * Shows an editing dialog for a dated entry and returns the user's choices to the caller. onCreate
 * reads the launching intent's extras and sets up the type spinner, label field, date picker and
 * three checkboxes according to "action" and "evtype". While the dialog is open, onDateChanged and
 * the speech result in onActivityResult update state. On OK, BtnListener validates the input,
 * builds a "yyyy-MM-dd" string and passes every value back under the same extra keys through
 * setResult. The static checkOnceDate is what rejects one-time reminders for dates already past.
 */
package my.cylavik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import my.cylavik.util.CalendarUtils;
import my.cylavik.util.DateUtility;
import my.cylavik.util.LocaleHelper;

public class EditBirthdayDialog extends Activity implements OnDateChangedListener {

	/**
	 * Seeded in onCreate (today, minus 25 years unless action is 10 or 11, then the "birthday"
	 * extra if present) and kept in step by onDateChanged; saving reads the picker directly, not
	 * this field.
	 */
	private Calendar date;
	/**
	 * Request code for the speech recognizer; onActivityResult acts only on results carrying it.
	 */
	private static final int PICK_FROM_MIC = 3;
	EditText evLabelText;
	public int action;
	public int evType;
	/**
	 * Spinner position: onCreate maps evType 1 to 1, 0 to 2 and any other type to 0; the selection
	 * listener overwrites it.
	 */
	public int typepos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The theme must be applied before setContentView so the inflated views use it.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false))
				setTheme(R.style.AppTheme_EditDialog_Dark);
			else
				setTheme(R.style.AppTheme_EditDialog_Light);
			
			setContentView(R.layout.view_edit_dialog);

			action = this.getIntent().getIntExtra("action", -1);
			if (action == 10) {
				TextView cName = (TextView) findViewById(R.id.cName);
				cName.setText(getIntent().getStringExtra("cName"));
			}
			final String birthdate = this.getIntent().getStringExtra("birthday"),
					label = getIntent().getStringExtra("evlabel");
			final boolean initialReminder = this.getIntent().getBooleanExtra("reminder", true),
					initialOnce = this.getIntent().getBooleanExtra("once", false);
			long rowId = this.getIntent().getLongExtra("rowId", -1);
			evType = this.getIntent().getIntExtra("evtype", 3);
			int evId = this.getIntent().getIntExtra("evid", -1);
			TextView celebrationView = (TextView) findViewById(R.id.celebration);
			Spinner typesSpinner = (Spinner) findViewById(R.id.types);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.types, R.layout.spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// For actions 2 and 3, or type 9, the type is fixed: the spinner is hidden and a text
			// shown instead, which gets the memory-day string only for type 9.
			if (action == 2 ||
					action == 3 ||
					evType == 9) {
				typesSpinner.setVisibility(View.GONE);
				celebrationView.setVisibility(View.VISIBLE);
				if (evType == 9) celebrationView.setText(getString(R.string.memory_day));
			} else {
				typesSpinner.setAdapter(adapter);
				celebrationView.setVisibility(View.GONE);
				if (evType == 1) typepos = 1;
				else if (evType == 0) typepos = 2;
				else typepos = 0;
				typesSpinner.setSelection(typepos);
			}
			RelativeLayout evLabel = (RelativeLayout) findViewById(R.id.label);
			evLabelText = (EditText) findViewById(R.id.labelText);
			// The label row starts visible only for types 0 and 9, filled from the "evlabel"
			// extra.
			if (evType == 0 || evType == 9) {
				evLabelText.setText(label);
				evLabel.setVisibility(View.VISIBLE);
			} else {
				evLabel.setVisibility(View.GONE);
			}
			typesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> typesSpinner, View arg1,
						final int pos, long arg3) {
					typepos = pos;
					// Visibility follows the types_id resource entry at the chosen position, not
					// the position itself; an id of 0 shows the label and resets it to the
					// incoming extra.
					if (getResources().getIntArray(R.array.types_id)[typepos] == 0) {
						evLabelText.setText(label);
						evLabel.setVisibility(View.VISIBLE);
					} else evLabel.setVisibility(View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			ImageView speekText = (ImageView) findViewById(R.id.speekText);
			speekText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent listenIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
								RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						listenIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
								getString(R.string.speech_status));
						startActivityForResult(listenIntent, PICK_FROM_MIC);
					} catch (ActivityNotFoundException a) {
						Toast t = Toast.makeText(getApplicationContext(),
								R.string.no_speech_status, Toast.LENGTH_SHORT);
						t.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			date = CalendarUtils.todaysCalendar();
			final boolean isEvent = !(action == 10 | action == 11);
			// Outside actions 10 and 11 the picker defaults to 25 years ago when no "birthday"
			// extra is given.
			if (isEvent)
				date.add(Calendar.YEAR, -25);
			final DatePicker datepicker = (DatePicker) findViewById(R.id.birthdayPicker);
			// From Lollipop on, the platform's "year" view id is looked up and hidden; earlier
			// releases reach a private field named mYearPicker or mYearSpinner by reflection.
			// Failures are only logged, and the dialog then opens with the year visible.
			if (action == 2 || action == 3) {
				// Hide the year column of the date picker
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
						if (yearId != 0) {
							View v = datepicker.findViewById(yearId);
							if (v != null) {
								v.setVisibility(View.GONE);
							}
						}
					} else {
						Field[] datePickerFields = datepicker.getClass().getDeclaredFields();
						for (Field datePickerField : datePickerFields) {
							if (datePickerField.getName().equals("mYearPicker")
									|| datePickerField.getName().equals("mYearSpinner")) {
								datePickerField.setAccessible(true);
								Object yearPicker = datePickerField.get(datepicker);
								((View) yearPicker).setVisibility(View.GONE);
							}
						}
					}
				} catch (SecurityException e) {
					Log.d("ERROR", e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.d("ERROR", e.getMessage());
				} catch (IllegalAccessException e) {
					Log.d("ERROR", e.getMessage());
				}
			}
			// A ParseException here jumps to the catch at the end of onCreate, skipping the rest
			// of the setup, including the button listeners.
			if (birthdate != null)
				date.setTime(DateUtility.parseDate(birthdate));
			int year = date.get(Calendar.YEAR);
			// A year of 1 or less counts as "year unknown". The picker still needs a real year, so
			// 1992 is shown, a leap year so that February 29 can be picked, but it is replaced by
			// "0000" on save because ignore-year stays checked.
			final boolean isIgnoreYear = (year <= 1) || (action == 2 || action == 3);
			final CheckBox chkIgnoreYear = (CheckBox) findViewById(R.id.chkIgnoreYear);
			if (isIgnoreYear) {
				year = 1992;
				if (action == 2 || action == 3) chkIgnoreYear.setVisibility(View.GONE);
				else chkIgnoreYear.setVisibility(View.VISIBLE);
				chkIgnoreYear.setChecked(true);
			}
			// Passing this as the listener routes every picker change to onDateChanged.
			datepicker.init(year, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), this);
			// setCalendarViewShown exists only from API 11; hiding the calendar leaves just the
			// spinners.
			if (Build.VERSION.SDK_INT > 10) {
				datepicker.setCalendarViewShown(false);
			}
			
			final CheckBox chkReminder = (CheckBox) findViewById(R.id.chkReminder);
			chkReminder.setChecked(initialReminder);
			final CheckBox chkOnce = (CheckBox) findViewById(R.id.chkOnce);
			chkOnce.setChecked(initialOnce);
			// The once option is offered only for actions 10 and 11 with the reminder initially
			// on; an initial once hides ignore-year, so the two never start both visible.
			final boolean isWhatsAppCheckDialog = (action == 11 | action == 10);
			if (isWhatsAppCheckDialog & initialReminder) {				
				chkOnce.setVisibility(View.VISIBLE);
				if (initialOnce) chkIgnoreYear.setVisibility(View.GONE);
			} else chkOnce.setVisibility(View.GONE);
			
			// These listeners are attached after the initial setChecked calls, so those calls
			// trigger none of them; the starting visibility is instead set by hand above and just
			// after. Turning the reminder off hides and clears once; turning it on shows once only
			// while ignore-year is unchecked.
			chkReminder.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isWhatsAppCheckDialog & isChecked) {
						if (!chkIgnoreYear.isChecked()) chkOnce.setVisibility(View.VISIBLE);
					} else {
						chkOnce.setVisibility(View.GONE);
						chkOnce.setChecked(false);
					}
				}
			});
			// Once and ignore-year exclude each other: checking once hides and clears ignore-year.
			chkOnce.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						chkIgnoreYear.setVisibility(View.GONE);
						chkIgnoreYear.setChecked(false);
					} else {
						chkIgnoreYear.setVisibility(View.VISIBLE);
					}
				}
			});
			// Applies the ignore-year rule to the starting state, which the listener below would
			// not see.
			if ( (action == 11 | action == 10) & chkIgnoreYear.isChecked()) chkOnce.setVisibility(View.GONE);
			chkIgnoreYear.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Unchecking ignore-year in action 10 or 11 offers once again; checking it
					// hides and clears once.
					if (isWhatsAppCheckDialog & !isChecked) {
						chkOnce.setVisibility(View.VISIBLE);
					} else {
						chkOnce.setVisibility(View.GONE);
						chkOnce.setChecked(false);
					}
				}
			});
			Button btnOk = (Button) findViewById(R.id.btnOk);
			// OK and Cancel share one listener type; rowId and evId are handed back unchanged in
			// the result.
			btnOk.setOnClickListener(new BtnListener(true, rowId, evId));
			
			Button btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new BtnListener(false, rowId, evId));
		} catch (ParseException e) {
			Log.e("Birthdays", "An error occured while parsing the birthdate.",
					e);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed recognition leaves the label as it is.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == PICK_FROM_MIC) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first match is used.
			evLabelText.setText(matches.get(0).toString());
		}
	}

	@Override
	public void onDateChanged(DatePicker datepicker, int year, int month,
			int day) {
		// The year here may be the 1992 placeholder; saving replaces it with "0000" while
		// ignore-year is checked.
		date.set(year, month, day);
	}

	private class BtnListener implements OnClickListener {
		private boolean save = false;
		private long id = -1;
		private int evId = 0;

		public BtnListener(boolean save, long id, int evId) {
			this.save = save;
			this.id = id;
			this.evId = evId;
		}

		@Override
		public void onClick(View v) {
			if (save) {
				final DatePicker datepicker = (DatePicker) findViewById(R.id.birthdayPicker);
				final CheckBox chkReminder = (CheckBox) findViewById(R.id.chkReminder);
				final CheckBox chkOnce = (CheckBox) findViewById(R.id.chkOnce);
				final CheckBox chkIgnoreYear = (CheckBox) findViewById(R.id.chkIgnoreYear);
				final Spinner types = (Spinner) findViewById(R.id.types);
				final EditText et = (EditText) findViewById(R.id.labelText);
				// The picker month is 0-based, so one is added and single digits are zero-padded:
				// month 8 gives "09", month 9 gives "10", day 5 gives "05". With ignore-year
				// checked, February 29 becomes "0000-02-29".
				String birthdate = (chkIgnoreYear.isChecked() ? "0000" : String.valueOf(datepicker.getYear()))
								+ "-" + (
								(datepicker.getMonth() > 8) ? ((datepicker.getMonth() + 1)+"") 
								: ("0" + (datepicker.getMonth() + 1)))
								+ "-" + (
								(datepicker.getDayOfMonth() > 9) ? (datepicker.getDayOfMonth()+"") 
										: ("0" + datepicker.getDayOfMonth()));
				// Position 1 saves type 1 and position 2 saves type 0; any other position saves 3
				// unless the type was 9, which is kept.
				int position = types.getSelectedItemPosition();
				if (position == 1)
					evType = 1;
				else if (position == 2)
					evType = 0;
				else if (evType != 9)
					evType = 3;
				final String text = et.getText().toString();
				// Type 0 and actions 2 and 3 require a label of at least two characters; otherwise
				// a toast is shown and the dialog stays open.
				if ((evType == 0 || action == 2 ||
						action == 3) & text.length() < 2) {
					Toast t = Toast.makeText(getApplicationContext(),
							R.string.no_name_event, Toast.LENGTH_SHORT);
					t.show();
					return;
				}
				String contactName = "";
				if (action == 10) contactName = ((TextView) findViewById(R.id.cName)).getText().toString();
				boolean once_bday = chkOnce.isChecked();
				// A one-time flag counts only while the reminder is on.
				if (!chkReminder.isChecked()) once_bday = false;
				boolean isCorrectOnceDate = !once_bday || checkOnceDate(birthdate);
				if (!isCorrectOnceDate){					
					Toast t = Toast.makeText(getApplicationContext(),
							R.string.set_once_no_future, Toast.LENGTH_SHORT);
					t.show();
					return;
				}
				
				// The extras use the same keys the dialog was started with, so the caller reads
				// its data back under known names.
				final Intent result = new Intent((String) null);
				result.putExtra("action", action);
				result.putExtra("rowId", id);
				result.putExtra("birthday", birthdate);
				result.putExtra("reminder", chkReminder.isChecked());
				result.putExtra("once", once_bday);

				result.putExtra("evtype", evType);
				result.putExtra("evlabel", text);
				result.putExtra("evid", evId);
				result.putExtra("cName", contactName);

				setResult(RESULT_OK, result);
				EditBirthdayDialog.this.finish();
			}
			// Cancel reaches only this call, so the caller receives Activity's default canceled
			// result with no data.
			EditBirthdayDialog.this.finish();
		}
	}

	/**
	 * Returns true when the date falls on today or later. A "0000" year is replaced by the current
	 * year. Today is taken at midnight but keeps its milliseconds, say 00:00:00.500. A date parsed
	 * to yesterday's midnight gives (-86400500 + 86400000) / 1000 = 0 after truncation, so it
	 * fails; today's midnight gives 86399 and passes. A malformed string or parse failure is
	 * logged and returns false.
	 */
	static public boolean checkOnceDate(String birthday){
		boolean isOk = false;
		try {
			Calendar todaysCalendar = Calendar.getInstance();
			todaysCalendar.set(Calendar.HOUR_OF_DAY, 0);
			todaysCalendar.set(Calendar.MINUTE, 0);
			todaysCalendar.set(Calendar.SECOND, 0);
			Date todaysDate = todaysCalendar.getTime();
			String dates[] = birthday.split("-");
			String birthdate;
			if (dates[0].equals("0000")) {
				birthdate = todaysCalendar.get(Calendar.YEAR)+"-"+dates[1]+"-"+dates[2];
			} else birthdate = birthday;
			Date parsedBirthdate = DateUtility.parseDate(birthdate);
			Calendar parsedBirthdayCalendar = Calendar.getInstance();
			parsedBirthdayCalendar.setTime(parsedBirthdate);
			parsedBirthdate = parsedBirthdayCalendar.getTime();
			final long difference = (parsedBirthdate.getTime() - todaysDate.getTime() +
					   DateUtils.DAY_IN_MILLIS)/1000L;
			if (difference > 0) isOk = true;
		} catch (Exception e) {
			Log.e("Birthdays", "An error occured while parsing the birthdate.",
					e);
		}
		return isOk;
	}
}
