package my.cylavik.view.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import my.cylavik.BirthdayBean;
import my.cylavik.R;

/**
 * Rows of the event lists (flag 3) and of the holiday lists (flag 4). The hidden rowId, contactId,
 * appId and evTypeId views get plain decimal text, because the lists read them back with
 * (String) getText() and Integer.valueOf.
 */
public class BirthdayArrayAdapter extends ArrayAdapter<BirthdayBean> {
	private static final int MODE_VIEW = 0;
	private static final int MODE_SELECT = 1;
	private static final int FLAG_HOLIDAY = 4;

	private int currentMode = MODE_VIEW;
	private Context context = null;
	private int resource;
	private int flag;
	/**
	 * The calendar's year, or 0 for the lists, which count the days to the next date.
	 */
	private int year = 0;

	public BirthdayArrayAdapter(Context context, int textViewResourceId, BirthdayBean[] objects, int flag) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resource = textViewResourceId;
		this.flag = flag;
	}

	public BirthdayArrayAdapter(Context context, int textViewResourceId, BirthdayBean[] objects, int flag, int year) {
		this(context, textViewResourceId, objects, flag);
		this.year = year;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		final BirthdayBean birth = this.getItem(position);

		// A holiday row stands for the holiday, so its greeting takes the holiday template (type 4).
		int evType = (flag == FLAG_HOLIDAY) ? 4 : birth.getEventType();
		((TextView) convertView.findViewById(R.id.rowId)).setText(String.valueOf(birth.getRowId()));
		((TextView) convertView.findViewById(R.id.contactId)).setText(String.valueOf(birth.getContactId()));
		((TextView) convertView.findViewById(R.id.appId)).setText(String.valueOf(birth.getAppId()));
		((TextView) convertView.findViewById(R.id.evTypeId)).setText(String.valueOf(evType));
		((TextView) convertView.findViewById(R.id.txtName)).setText(birth.getName());
		((TextView) convertView.findViewById(R.id.txtBirthday)).setText(dateText(birth));
		((TextView) convertView.findViewById(R.id.age)).setText(ageText(birth, evType));

		TextView eventName = (TextView) convertView.findViewById(R.id.evType);
		// Type 3 is a birthday, 1 an anniversary, 9 a memory day and 4 a holiday; any other type
		// shows its own label, or the generic text when the label is null.
		if (evType == 3) {
			eventName.setText(context.getString(R.string.birthday));
		} else if (evType == 1) {
			eventName.setText(context.getString(R.string.anniver));
		} else if (evType == 9) {
			eventName.setText(context.getString(R.string.memory_day));
		} else if (evType == 4) {
			eventName.setText(context.getString(R.string.celebr));
		} else if (birth.getEventLabel() == null) {
			eventName.setText(context.getString(R.string.others));
		} else {
			eventName.setText(birth.getEventLabel());
		}

		// In the view mode the check box only holds the reminder state and the icon shows it. In
		// the select mode the box is shown and ticks the entry, and the icon follows the tick.
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.chkReminder);
		final ImageView icon = (ImageView) convertView.findViewById(R.id.syncIcon);
		check.setOnClickListener(null);
		if (currentMode == MODE_SELECT) {
			check.setVisibility(View.VISIBLE);
			check.setClickable(true);
			check.setChecked(birth.isIschecked());
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					birth.setIschecked(check.isChecked());
					icon.setVisibility(check.isChecked() ? View.VISIBLE : View.INVISIBLE);
				}
			});
		} else {
			check.setVisibility(View.GONE);
			check.setClickable(false);
			check.setChecked(birth.isReminder() > 0);
		}
		icon.setVisibility(check.isChecked() ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}

	public void setMode(int i) {
		currentMode = i;
		notifyDataSetChanged();
	}

	/**
	 * The localized date, without the year when it is unknown ("0000"). The lists add how far off
	 * the next date is; the calendar shows the date in its own year.
	 */
	private String dateText(BirthdayBean birth) {
		if (birth.getBirthday() == null) return "";
		String[] split = birth.getBirthday().split("-");
		if (split.length < 3) return birth.getBirthday();
		boolean noYear = split[0].equals("0000");
		Calendar date = Calendar.getInstance();
		date.clear();
		try {
			// A leap year keeps a year-less 29 February in place.
			int y = (year > 0) ? year : (noYear ? 2000 : Integer.parseInt(split[0]));
			date.set(y, Integer.parseInt(split[1]) - 1, Integer.parseInt(split[2]));
		} catch (NumberFormatException e) {
			return birth.getBirthday();
		}
		int flags = DateUtils.FORMAT_SHOW_DATE | ((noYear && year == 0) ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR);
		String text = DateUtils.formatDateTime(context, date.getTimeInMillis(), flags);
		if (year > 0) return text;

		int daysRemaining = birth.getDaysRemaining();
		String daysRemText;
		if (daysRemaining == 0) daysRemText = context.getString(R.string.today);
		else if (daysRemaining == 1) daysRemText = context.getString(R.string.tomorrow);
		else if (daysRemaining == 999) daysRemText = context.getString(R.string.inv_bd);
		else daysRemText = String.format(context.getResources().getQuantityString(R.plurals.plurals_days, daysRemaining), daysRemaining);
		return text + " - " + daysRemText;
	}

	/**
	 * The age as plain digits, e.g. "35", or empty for custom events, holidays and unknown years.
	 * In the calendar it is the age in the calendar's year.
	 */
	private String ageText(BirthdayBean birth, int evType) {
		if (evType == 0 || evType == 4 || birth.getBirthday() == null) return "";
		int age = birth.getAge();
		if (year > 0) {
			String[] split = birth.getBirthday().split("-");
			try {
				age = split[0].equals("0000") ? 0 : year - Integer.parseInt(split[0]);
			} catch (NumberFormatException e) {
				age = 0;
			}
		} else if (age > 0 && birth.getDaysRemaining() != 0
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("realAge", false)) {
			// With realAge on, the age reached so far is shown until the day itself.
			age = age - 1;
		}
		return (age > 0) ? String.valueOf(age) : "";
	}

}
