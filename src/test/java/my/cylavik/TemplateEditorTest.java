package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TemplateEditorTest {

    /** The birthday template, edited on the screen, is the one the greetings then read. */
    @Test
    public void editedTemplateIsSaved() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        TemplateEditor editor = new TemplateEditor();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = editor.getListView();
        // the first row is the birthday (type 3), with its default text
        View row = editor.getListAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.bdayTemplate), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("For $Name$");
        ((EditText) form.getChildAt(1)).setText("Happy birthday, $Name$!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DBAdapter db = DBAdapter.getInstance(activity);
        db.open();
        Cursor c = db.getTemplateByType(3);
        c.moveToFirst();
        assertEquals("Happy birthday, $Name$!", c.getString(c.getColumnIndex("template")));
        assertEquals("For $Name$", c.getString(c.getColumnIndex("subject")));
        c.close();
        db.close();
    }
}
