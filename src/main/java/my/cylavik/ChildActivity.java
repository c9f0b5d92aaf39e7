package my.cylavik;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import my.cylavik.util.LocaleHelper;

/**
 * Hosts one screen chosen by the "selectItem" extra; the other extras become the fragment's
 * arguments: 0 the contacts of a holiday, 1 the contacts to add a date to, 3 the events of one
 * entry, 4 the greeting templates.
 */
public class ChildActivity extends AppCompatActivity {

    static final String KEY_SELECT = "selectItem";
    private static final int MENU_ADD = 1;

    int select;
    int id_holiday;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        select = intExtra(extras, KEY_SELECT, 0);

        Bundle args = new Bundle();
        Fragment fragment;
        String title = extras.getString("name");
        switch (select) {
            case 0:
                // Contacts of one holiday
                id_holiday = intExtra(extras, "id_holiday", 0);
                args.putInt("id_holiday", id_holiday);
                args.putString("name", title);
                fragment = new CelebrationList();
                break;
            case 1:
                // Contacts to add a date to; "name" is the search text there
                args.putString("name", extras.getString("name", ""));
                fragment = new UnknownBirthdayList();
                title = getString(R.string.add_contact);
                break;
            case 4:
                // Greeting templates
                fragment = new TemplateEditor();
                break;
            case 3:
            default:
                // Events of one contact or app entry
                args.putString("action", extras.getString("action"));
                args.putInt("_id", intExtra(extras, "_id", 0));
                args.putInt("contact_id", intExtra(extras, "contact_id", Integer.MIN_VALUE));
                args.putInt("app_id", intExtra(extras, "app_id", 0));
                args.putString("name", extras.getString("name"));
                args.putInt("event_type", intExtra(extras, "event_type", 3));
                fragment = new BirthdayEditor();
                break;
        }
        if (title != null) setTitle(title);

        if (savedInstanceState == null) {
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Reads an int extra that a caller may have put as an int, a long or a string.
     */
    static int intExtra(Bundle extras, String key, int def) {
        Object value = extras.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The holiday's contact list adds contacts through "+"
        if (select == 0) {
            MenuItem add = menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.add_contact);
            add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem add = menu.findItem(MENU_ADD);
        if (add != null) add.setVisible(getSupportFragmentManager().getBackStackEntryCount() == 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_ADD:
                // Contacts not yet in this holiday; back returns to its list
                Fragment fragment = new UnknownCelebrationList();
                Bundle args = new Bundle();
                args.putInt("id_holiday", id_holiday);
                args.putString("name", "");
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                        .addToBackStack(null).commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
