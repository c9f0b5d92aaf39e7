/*
 * Builds each list row for dated events: a date line, an event-name line and a reminder icon.
 * getView reuses a recycled row when one is passed in, otherwise inflates my_history_row, then
 * fills it from the item at that position. Dates arrive as yyyy-MM-dd strings. A year of 0000
 * marks an unknown year, so a day-and-month pattern is derived from the locale's long date format
 * instead of the full date format. The dark_theme preference recolours both text lines.
 */
package my.cylavik.view.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.Date;
import java.util.Locale;

import my.cylavik.BirthdayBean;
import my.cylavik.R;

public class EventArrayAdapter extends ArrayAdapter<BirthdayBean> {
	public static final int MODE_VIEW = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_NOTE = 2;
    
	private int currentMode = MODE_VIEW;
	private Context context = null;
	private int flag;


	public EventArrayAdapter(Context context, int textViewResourceId, BirthdayBean[] objects, int flag) {
		super(context, textViewResourceId, objects);		
		this.context = context;
		this.flag = flag;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		BirthdayBean birth = this.getItem(position);

		// A null convertView means there is no recycled row to fill, so a fresh one is inflated
		// without attaching it to the parent.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_history_row,
					parent, false);
		}

		String formatedDate = "";
		
		TextView text = (TextView) convertView.findViewById(R.id.bday);
        try{
		
		/*
		 * Reformat the date!
		 */
		Date dt = null;
		
		// For "0000-10-12" the split gives {"0000", "10", "12"}: the year is tested, and the month
		// and day are reparsed.
		String[] split = birth.getBirthday().split("-");
		if (split[0].equals("0000")){

/*
 * No year known: build a localized day-and-month pattern from the long date format
 */
 
	SimpleDateFormat sdf = (SimpleDateFormat )DateFormat.getLongDateFormat( convertView.getContext() );
	
	String pattern = sdf.toLocalizedPattern();
        SimpleDateFormat formatFrom = new SimpleDateFormat ("MM-dd",  Locale.US);

	// Cut off year
	pattern=pattern.replace("y", "");
	// Drops the Cyrillic year abbreviation, then dots and commas, so no year marker or stray
	// separator is left in the day-and-month pattern.
	pattern=pattern.replace("г", "");
	pattern=pattern.replace(".", "");

	pattern=pattern.replace(",", "");
	String lang= ( Locale.getDefault () ).getLanguage();

	if(lang.equals("es")||lang.equals("pt")){
	// Spanish style e.g. 12 de octobre
	pattern=pattern.replace(" 'de'", "");	

	} else {
	// Other languages: drop quotes and 'e' characters
	pattern=pattern.replace("'", "");
	pattern=pattern.replace("e", "");	

	}
	try {
		// Month names follow the configured locale, while the input is parsed with Locale.US so
		// numeric months read the same everywhere.
		SimpleDateFormat formatTo = new SimpleDateFormat(pattern, convertView.getResources().getConfiguration().locale);

		// The input has no year, so SimpleDateFormat fills in 1970; the year-free output pattern
		// never shows it.
		dt = formatFrom.parse(split[1]+"-"+split[2]);
	        formatedDate = formatTo.format(dt);
		text.setText(formatedDate);

	} catch (ParseException go) {
				// If parsing fails, the date text is cleared, so a recycled row shows no other date.
				text.setText("");
				go.printStackTrace();
		}

	    } else {
			// A known year uses the locale's FULL date style, so the year is shown.
			Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birth.getBirthday());
            formatedDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, convertView.getResources().getConfiguration().locale).format(date);
			text.setText(formatedDate);
		}
        
        
        
    }catch (ParseException e){
        text.setText("");
        e.printStackTrace();
    }
    
    
    
        
		// The same variable now points at the event-name view; the dark-theme block below relies
		// on this when it sets yellow.
		text = (TextView) convertView.findViewById(R.id.event_name);
        
        // Type 3 shows the birthday label and type 1 the anniversary label; any other type shows
        // its own label, or the generic others text when that label is null.
        if(birth.getEventType ()==3) {
                text.setText(R.string.birthday);
            } else if (birth.getEventType()==1){
                text.setText(R.string.anniver);
            } else {

              if(birth.getEventLabel() == null){
                  text.setText(R.string.others);
              } else {
                text.setText (birth.getEventLabel ());
              }
           }
           
           
        // Colours change only when dark_theme is true; the preference counts as false when it is
        // unset.
        if (sharedPref.getBoolean("dark_theme",false)){
            text.setTextColor(Color.YELLOW);
            text = (TextView) convertView.findViewById(R.id.bday);
            text.setTextColor(Color.LTGRAY);
        }
        
        
        ImageView reminder = (ImageView) convertView.findViewById(R.id.reminder);
        
        // Any positive reminder value shows the alarm-on icon; zero or a negative value shows the
        // no-alarm icon.
        if(birth.isReminder()>0) {
                reminder.setImageResource(R.drawable.alarmon);
            }
            else {
                reminder.setImageResource(R.drawable.alarmno);
            }
		return convertView;
	}

	public void setMode(int i) {
		currentMode = i;
				
	}

}
