/*
 * Shows one list row per event date, with the event's name and a reminder icon. The row data comes
 * from parallel lists that share an index, so the types, reminders and labels lists must each hold
 * at least as many entries as the date list. getView reuses or inflates the row layout and formats
 * the "year-month-day" string. A "0000" year gets a year-less localized long pattern; any other
 * year gets the locale's full date.
 */
package my.cylavik.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import my.cylavik.R;

public class ImageAndTextAdapter extends ArrayAdapter<String> {
	private LayoutInflater mInflater;
	private ArrayList<String> mBDays;
	private ArrayList<Integer> mEvTypes;
	private ArrayList<Integer> mReminders;
	private ArrayList<Integer> mEvIds;
	private ArrayList<String> mLabels;
	private int mViewResourceId;

	public ImageAndTextAdapter(Context context, int textViewResourceId,
			ArrayList<String> bdays, ArrayList<Integer> evTypes,
			ArrayList<Integer> rems, ArrayList<Integer> evIds,
			ArrayList<String> labels) {
		super(context, textViewResourceId, bdays);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBDays = bdays;
		mEvTypes = evTypes;
		mReminders = rems;
		mEvIds = evIds;
		mLabels = labels;
		mViewResourceId = textViewResourceId;
	}

	public int getCount() {
		return mBDays.size();
	}

	public String getItem(int i) {
		return mBDays.get(i);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated without a parent only when the list has no recycled view to pass
		// in.
		convertView = (convertView != null) ? convertView : mInflater.inflate(
				mViewResourceId, null);

		TextView bday = (TextView) convertView.findViewById(R.id.bday);
		try {
			// A date such as "0000-03-15" splits into "0000", "03" and "15", and the last two are
			// parsed again below.
			String[] tmp = mBDays.get(position).split("-");
			// "0000" marks an event without a year
			if (tmp[0].equals("0000")) {
				SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
						.getLongDateFormat(convertView.getContext());
				String ext = sdf.toLocalizedPattern();
				SimpleDateFormat originalFormat = new SimpleDateFormat("MM-dd",
						Locale.US);
				// The year field, the Cyrillic year mark, dots and commas are stripped from the
				// locale's long pattern, leaving the month and day fields to format.
				ext = ext.replace("y", "");
				ext = ext.replace("г", "");
				ext = ext.replace(".", "");
				ext = ext.replace(",", "");
				String currentLang = Locale.getDefault().getLanguage();
				// For Spanish and Portuguese only the " 'de'" quoted literal is removed; for other
				// languages quotes and the letter e are removed.
				if (currentLang.equals("es") || currentLang.equals("pt"))
					ext = ext.replace(" 'de'", "");
				else {
					ext = ext.replace("'", "");
					ext = ext.replace("e", "");
				}
				// The month and day are parsed with a fixed US "MM-dd" pattern, then printed with
				// the trimmed pattern in the configuration locale.
				bday.setText(new SimpleDateFormat(ext, convertView
						.getResources().getConfiguration().locale)
						.format(originalFormat.parse(tmp[1] + "-" + tmp[2])));
			} else {
				Date d = (new SimpleDateFormat("yyyy-MM-dd", Locale.US))
						.parse(mBDays.get(position));
				bday.setText(java.text.DateFormat.getDateInstance(
						java.text.DateFormat.FULL,
						convertView.getResources().getConfiguration().locale)
						.format(d));
			}
		} catch (ParseException e) {
			// If parsing fails, the date text is cleared, so a reused row shows no other date.
			bday.setText("");
			e.printStackTrace();
		}

		TextView eventName = (TextView) convertView
				.findViewById(R.id.event_name);
		// Type 3 shows the birthday text and type 1 the anniversary text; other types show their
		// label, or the generic "others" text when the label is null.
		if (mEvTypes.get(position) == 3)
			eventName.setText(R.string.birthday);
		else if (mEvTypes.get(position) == 1)
			eventName.setText(R.string.anniver);
		else if (mLabels.get(position) == null)
			eventName.setText(R.string.others);
		else
			eventName.setText(mLabels.get(position));
		// Colors are set only when the dark_theme preference is true, so otherwise a recycled row
		// keeps the colors it already had.
		if (PreferenceManager.getDefaultSharedPreferences(
				convertView.getContext()).getBoolean("dark_theme", false)) {
			eventName.setTextColor(Color.YELLOW);
			bday.setTextColor(Color.LTGRAY);
		}

		ImageView rem = (ImageView) convertView.findViewById(R.id.reminder);
		// Any reminder count above zero shows the alarm-on icon.
		if (mReminders.get(position) > 0) {
			rem.setImageResource(R.drawable.alarmon);
		} else {
			rem.setImageResource(R.drawable.alarmno);
		}

		return convertView;
	}

}
