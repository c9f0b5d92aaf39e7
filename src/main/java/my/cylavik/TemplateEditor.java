/*
 * Lists one greeting template for each event type in TYPES and lets the user edit its subject and
 * text. On every resume, loadData reads the templates from DBAdapter into three lists kept in
 * TYPES order, so a list position, a TYPES index and a row on screen all mean the same type. A
 * click opens a dialog preset from those lists; saving writes the template back through
 * updateTemplate and reloads the lists.
 */
package my.cylavik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The greeting templates, one per event type, and an editor for the text and the subject of
 * each. The placeholders $Name$, $Date$, $Age$ and $Event$ are filled when a greeting is sent.
 */
public class TemplateEditor extends ListFragment {

    /** Event types that can have a template: birthday, anniversary, custom, holiday, memory day */
    private static final int[] TYPES = {3, 1, 0, 4, 9};

    /**
     * These are parallel lists: entry i of each belongs to TYPES[i], and both the adapter and
     * onListItemClick index them by list position.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> templates = new ArrayList<String>();
    private final ArrayList<String> subjects = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bdlist, container, false);
        // The layout's empty view gets the no-data text.
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(getString(R.string.no_data));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on each resume, so it shows what the database holds at that moment.
        loadData();
    }

    private void loadData() {
        // The lists are cleared first because each load appends one entry per type, and a second
        // load would otherwise double the rows.
        names.clear();
        templates.clear();
        subjects.clear();

        DBAdapter db = DBAdapter.getInstance(getActivity());
        db.open();
        // The birthday template is created with its default text if it is not there yet
        db.checkTableExist("mytemplates", 3, getString(R.string.bdayTemplate), getString(R.string.bdaySubject), Locale.getDefault().getLanguage(), 0);
        for (int type : TYPES) {
            // A type without a template shows empty; saving creates it
            String template = "", subject = "";
            // Only the first row found for a type is read.
            Cursor cursor = db.getTemplateByType(type);
            if (cursor.moveToFirst()) {
                template = cursor.getString(cursor.getColumnIndex("template"));
                subject = cursor.getString(cursor.getColumnIndex("subject"));
            }
            cursor.close();
            names.add(typeName(type));
            templates.add(template);
            subjects.add(subject);
        }
        db.close();

        // A new adapter is built over names. getView fills the second line of each row with the
        // template at the same position, so an empty template leaves that line blank.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, names) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text2)).setText(templates.get(position));
                return row;
            }
        });
    }

    private String typeName(int type) {
        // Type 4 takes the second drawer entry and type 9 its own string. Other types are looked
        // up in the matching arrays types_id and types, and the loop stops at the shorter of the
        // two. A type not found there is shown as its number, such as "0".
        if (type == 4) return getResources().getStringArray(R.array.drawer_array)[1];
        if (type == 9) return getString(R.string.memory_day);
        int[] ids = getResources().getIntArray(R.array.types_id);
        String[] labels = getResources().getStringArray(R.array.types);
        for (int i = 0; i < ids.length && i < labels.length; i++) {
            if (ids[i] == type) return labels[i];
        }
        return String.valueOf(type);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position is the index into TYPES, because loadData added the rows in that order.
        final int type = TYPES[position];

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText subject = new EditText(getActivity());
        subject.setHint(R.string.template_subject);
        subject.setText(subjects.get(position));
        layout.addView(subject);

        final EditText text = new EditText(getActivity());
        text.setHint(R.string.template_text);
        // The text field takes several lines and starts three lines tall.
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinLines(3);
        text.setText(templates.get(position));
        layout.addView(text);

        TextView help = new TextView(getActivity());
        help.setText(R.string.template_help);
        layout.addView(help);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(names.get(position));
        builder.setView(layout);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBAdapter db = DBAdapter.getInstance(getActivity());
                db.open();
                // Saves the edited text and subject for the type that was fixed when the dialog
                // opened.
                db.updateTemplate(type, text.getText().toString(), subject.getText().toString(), 1);
                db.close();
                Toast.makeText(getActivity(), R.string.template_saved, Toast.LENGTH_SHORT).show();
                // The lists are reloaded so the row shows the saved text at once.
                loadData();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
