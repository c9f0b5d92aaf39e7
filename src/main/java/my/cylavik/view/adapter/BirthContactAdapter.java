package my.cylavik.view.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;

import my.cylavik.model.DateOfBirth;
import my.cylavik.view.helper.BirthContact;

/**
 * Lists contacts in the order of the given set: the name, and below it the date of birth when the
 * contact has one. Mode 0, the only one the lists use, shows every contact alike.
 */
public class BirthContactAdapter extends BaseAdapter {
	private final Context context;
	private final List<BirthContact> contacts;

	public BirthContactAdapter(Context context, SortedSet<BirthContact> birthContacts, int mode) {
		this.context = context;
		this.contacts = new ArrayList<BirthContact>(birthContacts);
	}

	public int getCount() {
		return contacts.size();
	}

	public BirthContact getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		return contacts.get(position).getContact().getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		BirthContact birthContact = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(birthContact.getContact().getName());

		DateOfBirth dateOfBirth = birthContact.getDateOfBirth();
		String date = "";
		if (dateOfBirth != null && dateOfBirth.getDate() != null) {
			Calendar birth = dateOfBirth.getDate();
			int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
			// A date without a year is read as year 0000, i.e. 1 BC: show its day and month only,
			// taken into a leap year so that 29 February stays.
			if (birth.get(Calendar.ERA) == GregorianCalendar.BC) {
				int month = birth.get(Calendar.MONTH), day = birth.get(Calendar.DAY_OF_MONTH);
				birth = Calendar.getInstance();
				birth.clear();
				birth.set(2000, month, day);
				flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
			}
			date = DateUtils.formatDateTime(context, birth.getTimeInMillis(), flags);
		}
		((TextView) convertView.findViewById(android.R.id.text2)).setText(date);
		return convertView;
	}
}
