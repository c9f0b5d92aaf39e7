/*
 * Configures one home-screen widget: it reads the widget ID from the launching intent, lets the
 * user choose a layout category, text size, text colour and background, and previews each choice
 * on the preview views for the selected category. The listeners set up in onCreate write the
 * shared fields catpos, mSize, colorQuote, colorShape and colorShapeFlag, and onColorChanged
 * writes them when a picker colour is chosen. onClick(View) then stores all of them in the
 * "widget_pref" SharedPreferences under keys ending in the widget ID. It asks
 * MyWidgetProvider.updateWidget to redraw the widget and returns RESULT_OK. Contacts permission is
 * requested on start, and a denial is handled in onRequestPermissionsResult.
 */
package my.cylavik.widget;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import my.cylavik.R;
import my.cylavik.menu.IconContextMenu;
import my.cylavik.pickcolor.ColorPickerDialog;
import my.cylavik.util.LocaleHelper;
import my.cylavik.util.PermissionUtils;

public class WidgetConfig extends Activity implements
		ColorPickerDialog.OnColorChangedListener {

	/**
	 * Starts as INVALID so that a launch without the widget-ID extra ends in finish() inside
	 * onCreate.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Carries the widget ID back to the caller, first with RESULT_CANCELED in onCreate and then
	 * with RESULT_OK in onClick.
	 */
	Intent resultValue;
	final String LOG_TAG = "myLogs";
	/**
	 * Index of the selected category spinner item. Values 0, 1 and 2 pick preview layout shape1,
	 * shape2 or shape3 and the text views inside it, and onClick uses it to index the widget_cat
	 * array.
	 */
	private int catpos = 0;
	/**
	 * Set to 1 each time the size button opens the menu; the size handler resizes the previews
	 * only while it equals 1.
	 */
	private int MENU_SIZE = 1;
	private IconContextMenu iconContextMenu = null;
	/**
	 * Starts at 20, the size of menu ID 5, so saving without opening the size menu stores 20.
	 */
	private float mSize = 20.0f;
	private int colorQuote = Color.parseColor("#0101A1");
	/**
	 * Holds a drawable resource ID while colorShapeFlag is 0 and an ARGB colour once
	 * onColorChanged sets the flag to 1; both values are saved so the two meanings can be told
	 * apart.
	 */
	private int colorShape = R.drawable.appwidget_bg;
	private int colorShapeFlag = 0;
	private ColorPickerDialog mDialog;
	private TextView txtName, txtBD, txtAge, txtName1, txtBD1, txtName2, txtBD2,
			txtName13, txtBD13, txtName23, txtBD23, txtName33, txtBD33;
	private LinearLayout shape1, shape2, shape3;
	private CheckBox chkMemoryShow;

	/**
	 * Apart from WIDGET_PREF, these are key prefixes joined to the widget ID. For widget 42,
	 * WIDGET_COLOR gives "widget_color_42", while WIDGET_SHAPE_FLAG, which has no trailing
	 * underscore, gives "widget_shape_flag42".
	 */
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_TEXTFACE = "widget_textface_";
	public static final String WIDGET_TEXTSIZE = "widget_textsize_";
	public static final String WIDGET_COLOR = "widget_color_";
	public static final String WIDGET_THEME = "widget_theme_";
	public static final String WIDGET_SHAPE = "widget_shape_";
	public static final String WIDGET_SHAPE_FLAG = "widget_shape_flag";
	public static final String WIDGET_HOLIDAY_SHOW = "widget_holiday_show";
	public static final String WIDGET_MEMORYDAY_SHOW = "widget_memoryday_show";

	public void onPermissionRequestDenied() {

	}
	/**
	 * Request code used for both contacts-permission requests in this class.
	 */
	private static final int RC_CONTACTS_PERM = 20;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate config");
		Resources res = getResources();

		// Asks for read and write contacts access when read access is missing; the answer arrives
		// in onRequestPermissionsResult while the rest of the setup below goes on.
		if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
			PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS} , RC_CONTACTS_PERM);
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// With no valid widget ID there is nothing to configure, so the activity is closed.
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		// Reporting RESULT_CANCELED before any choice is made means that leaving with Back tells
		// the widget host that configuration failed, so the host does not add the widget.
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_CANCELED, resultValue);
		setContentView(R.layout.widget_config);
		txtName = (TextView) findViewById(R.id.txtName);
		txtBD = (TextView) findViewById(R.id.txtBirthdayText);
		txtAge = (TextView) findViewById(R.id.age);
		txtName1 = (TextView) findViewById(R.id.txtName1);
		txtBD1 = (TextView) findViewById(R.id.txtBirthdayText1);
		txtName2 = (TextView) findViewById(R.id.txtName2);
		txtBD2 = (TextView) findViewById(R.id.txtBirthdayText2);
		txtName13 = (TextView) findViewById(R.id.txtName13);
		txtBD13 = (TextView) findViewById(R.id.txtBirthdayText13);
		txtName23 = (TextView) findViewById(R.id.txtName23);
		txtBD23 = (TextView) findViewById(R.id.txtBirthdayText23);
		txtName33 = (TextView) findViewById(R.id.txtName33);
		txtBD33 = (TextView) findViewById(R.id.txtBirthdayText33);
		shape1 = (LinearLayout) findViewById(R.id.layout1);
		shape2 = (LinearLayout) findViewById(R.id.layout2);
		shape3 = (LinearLayout) findViewById(R.id.layout3);
		chkMemoryShow = (CheckBox) findViewById(R.id.memoryShow);
		SharedPreferences myPrefsXY = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The memory-day checkbox is shown only when the app-wide "memory_days" preference is on
		// (default off); onClick saves its checked state either way.
		boolean memory_days = myPrefsXY.getBoolean("memory_days", false);
		if (memory_days)
			chkMemoryShow.setVisibility(View.VISIBLE);
		else
			chkMemoryShow.setVisibility(View.GONE);
		final Spinner categ_spinner = (Spinner) findViewById(R.id.catspin);
		ArrayAdapter<CharSequence> adapterbonus = ArrayAdapter
				.createFromResource(this, R.array.widget_category,
						android.R.layout.simple_spinner_item);
		adapterbonus
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categ_spinner.setAdapter(adapterbonus);
		categ_spinner.setSelection(catpos);
		categ_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the preview layout of the chosen category stays visible, so later colour
				// and size changes apply to the layout the user sees.
				catpos = position;
				if (catpos == 0) {
					shape1.setVisibility(View.VISIBLE);
					shape2.setVisibility(View.GONE);
					shape3.setVisibility(View.GONE);
				}
				if (catpos == 1) {
					shape2.setVisibility(View.VISIBLE);
					shape1.setVisibility(View.GONE);
					shape3.setVisibility(View.GONE);
				}
				if (catpos == 2) {
					shape3.setVisibility(View.VISIBLE);
					shape1.setVisibility(View.GONE);
					shape2.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Entries of the backgrounds array map by position: 0 gives the default drawable, 1 gives
		// the dark drawable with white text, and 2 opens the colour picker.
		final String[] array = getResources().getStringArray(
				R.array.backgrounds);
		final ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, array);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.fill_color));
		builder.setAdapter(colorAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// Resetting the flag marks colorShape as a drawable ID again, undoing
							// an earlier picker choice.
							colorShapeFlag = 0;
							colorShape = R.drawable.appwidget_bg;
							if (catpos == 0)
								shape1.setBackgroundResource(colorShape);
							if (catpos == 1)
								shape2.setBackgroundResource(colorShape);
							if (catpos == 2)
								shape3.setBackgroundResource(colorShape);
						} else if (which == 1) {
							// The dark choice also sets white text, so both colorQuote and the
							// background change together.
							colorShapeFlag = 0;
							colorQuote = Color.WHITE;
							if (catpos == 0) {
								txtName.setTextColor(Color.WHITE);
								txtBD.setTextColor(Color.WHITE);
								txtAge.setTextColor(Color.WHITE);
							}
							if (catpos == 1) {
								txtName1.setTextColor(Color.WHITE);
								txtBD1.setTextColor(Color.WHITE);
								txtName2.setTextColor(Color.WHITE);
								txtBD2.setTextColor(Color.WHITE);
							}
							if (catpos == 2) {
								txtName13.setTextColor(Color.WHITE);
								txtBD13.setTextColor(Color.WHITE);
								txtName23.setTextColor(Color.WHITE);
								txtBD23.setTextColor(Color.WHITE);
								txtName33.setTextColor(Color.WHITE);
								txtBD33.setTextColor(Color.WHITE);
							}
							colorShape = R.drawable.appwidget_dark_bg;
							if (catpos == 0)
								shape1.setBackgroundResource(colorShape);
							if (catpos == 1)
								shape2.setBackgroundResource(colorShape);
							if (catpos == 2)
								shape3.setBackgroundResource(colorShape);
						} else if (which == 2) {
							// colorShapeFlag turns to 1 only when a colour is picked, in
							// onColorChanged.
							ColorDialog(WIDGET_SHAPE);
						}
					}
				});
		// The chooser dialog is built once and shown again on each button press.
		final AlertDialog dialog = builder.create();
		Button shapecolor = (Button) findViewById(R.id.shapecolor);
		shapecolor.setOnClickListener(new View.OnClickListener() {
			// Start the dialog...
			@Override
			public void onClick(View arg) {
				dialog.show();
			}
		});

		// Each item's label shows a size, and its last argument is the menu ID (1 to 7) that the
		// click handler below turns into that size.
		iconContextMenu = new IconContextMenu(this, MENU_SIZE);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 14",
				-1, null, 16, 1);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 16",
				-1, null, 17, 2);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 18",
				-1, null, 18, 3);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 19",
				-1, null, 19, 4);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 20",
				-1, null, 20, 5);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 22",
				-1, null, 22, 6);
		iconContextMenu.addItem(res, getString(R.string.select_size) + " 24",
				-1, null, 24, 7);
		final Button sizec = (Button) findViewById(R.id.sizefont);
		sizec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				MENU_SIZE = 1;
				iconContextMenu.createMenu(getString(R.string.select_size))
						.show();
			}
		});
		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				// Menu IDs 1–7 map to the sizes named in the labels above. An unknown ID keeps the
				// previous mSize, which is then applied again.
				switch (menuId) {
				case 1:
					mSize = 14.0f;
					break;
				case 2:
					mSize = 16.0f;
					break;
				case 3:
					mSize = 18.0f;
					break;
				case 4:
					mSize = 19.0f;
					break;
				case 5:
					mSize = 20.0f;
					break;
				case 6:
					mSize = 22.0f;
					break;
				case 7:
					mSize = 24.0f;
					break;
				}
				// Other text sizes are offsets from mSize. For category 0 with size 18, the name
				// gets 18, the date 14 and the age 22; in categories 1 and 2 each date line is 2
				// smaller than its name.
				if (MENU_SIZE == 1) {
					if (catpos == 0) {
						txtName.setTextSize(mSize);
						txtBD.setTextSize(mSize - 4.0f);
						txtAge.setTextSize(mSize + 4.0f);
					}
					if (catpos == 1) {
						txtName1.setTextSize(mSize);
						txtBD1.setTextSize(mSize - 2.0f);
						txtName2.setTextSize(mSize);
						txtBD2.setTextSize(mSize - 2.0f);
					}
					if (catpos == 2) {
						txtName13.setTextSize(mSize);
						txtBD13.setTextSize(mSize - 2.0f);
						txtName23.setTextSize(mSize);
						txtBD23.setTextSize(mSize - 2.0f);
						txtName33.setTextSize(mSize);
						txtBD33.setTextSize(mSize - 2.0f);
					}
				}
			}
		});

		final Button text_style = (Button) findViewById(R.id.textcolor);
		text_style.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				ColorDialog(WIDGET_COLOR);
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context through LocaleHelper.onAttach before the activity starts using
		// it.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	
	public void onClick(View v) {
		// Each widget_cat entry must be a numeric string, because it is parsed with
		// Integer.parseInt below. For catpos 1, the entry at index 1 becomes the stored theme.
		String cat = getStringFromArray(R.array.widget_cat, catpos);		
		final CheckBox chkCelebrShow = (CheckBox) findViewById(R.id.celebrShow);		
				
		final SharedPreferences sPref = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
		final SharedPreferences.Editor editor = sPref.edit();
		editor.putInt(WIDGET_THEME + widgetID, Integer.parseInt(cat));
		editor.putInt(WIDGET_COLOR + widgetID, colorQuote);
		editor.putInt(WIDGET_SHAPE + widgetID, colorShape);
		editor.putInt(WIDGET_SHAPE_FLAG + widgetID, colorShapeFlag);
		editor.putFloat(WIDGET_TEXTSIZE + widgetID, mSize);
		editor.putBoolean(WIDGET_HOLIDAY_SHOW+widgetID,chkCelebrShow.isChecked());
		editor.putBoolean(WIDGET_MEMORYDAY_SHOW+widgetID,chkMemoryShow.isChecked());
		// commit returns only after the write, so the stored values are in place when updateWidget
		// receives sPref.
		editor.commit();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// The redraw is requested here because the widget is only drawn after a configuration
		// activity reports success.
		MyWidgetProvider.updateWidget(this, appWidgetManager, sPref, widgetID);
		setResult(RESULT_OK, resultValue);
		Log.d(LOG_TAG, "finish config " + widgetID);
		finish();
	}

	/**
	 * mode is compared by reference, which works because both callers pass the WIDGET_SHAPE or
	 * WIDGET_COLOR constant itself. Only the background picker gets an alpha slider, and the
	 * method always returns false.
	 */
	private boolean ColorDialog(String mode) {
		boolean isHandled = false;
		int color = (mode == WIDGET_SHAPE) ? colorShape : colorQuote;
		// Dialog
		mDialog = new ColorPickerDialog(this, mode, color);
		mDialog.setOnColorChangedListener(this, mode);
		if (mode == WIDGET_SHAPE) {
			mDialog.setAlphaSliderVisible(true);
		}
		mDialog.show();
		return isHandled;
	}

	@Override
	public void onColorChanged(String mode, int color) {
		// Any mode other than the WIDGET_SHAPE constant is handled as a text-colour change.
		if (mode == WIDGET_SHAPE) {
			// A flag of 1 tells the saved settings that colorShape is now a colour value, not a
			// drawable ID.
			colorShapeFlag = 1;
			colorShape = color;
			if (catpos == 0)
				shape1.setBackgroundColor(color);
			if (catpos == 1)
				shape2.setBackgroundColor(color);
			if (catpos == 2)
				shape3.setBackgroundColor(color);
		}else {
			colorQuote = color;

			if (catpos == 0) {
				txtName.setTextColor(color);
				txtBD.setTextColor(color);
				txtAge.setTextColor(color);
			}
			if (catpos == 1) {
				txtName1.setTextColor(color);
				txtBD1.setTextColor(color);
				txtName2.setTextColor(color);
				txtBD2.setTextColor(color);
			}
			if (catpos == 2) {
				txtName13.setTextColor(color);
				txtBD13.setTextColor(color);
				txtName23.setTextColor(color);
				txtBD23.setTextColor(color);
				txtName33.setTextColor(color);
				txtBD33.setTextColor(color);
			}
		}
	}

	/**
	 * Returns the string at position p of array resource r, or "" on any exception, such as an
	 * index past the end of the array.
	 */
	private String getStringFromArray(int r, int p) {
		try {
			String[] srt = getResources().getStringArray(r);
			return srt[p];
		} catch (Exception e) {
			return "";
		}
	}
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty result array is treated as a denial. The dialog names the contacts permission
		// in place of "$Permission$"; OK closes the activity. Cancel opens the app settings and
		// closes the activity when PermissionUtils.shouldShowRational returns false, and otherwise
		// asks for the permission again.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.no_need_permission).replace("$Permission$", PermissionUtils.getPermissionLabel(Manifest.permission.READ_CONTACTS, getPackageManager())))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WidgetConfig.this.finish();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!PermissionUtils.shouldShowRational(WidgetConfig.this, Manifest.permission.READ_CONTACTS)) {
						PermissionUtils.goToAppSettings(WidgetConfig.this);
						WidgetConfig.this.finish();
					} else {
						if (!PermissionUtils.hasPermission(WidgetConfig.this, Manifest.permission.READ_CONTACTS)) {
							PermissionUtils.requestPermissions(WidgetConfig.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, RC_CONTACTS_PERM);
						}
					}
				}
			}).show();
		}
	}
}
