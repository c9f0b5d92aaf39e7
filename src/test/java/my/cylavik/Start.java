/*
 * Runs the app from a main method as a single Robolectric test. It grants permissions, installs
 * the contacts provider and fills it from the contacts system property, then launches
 * my.cylavik.Main, or the class named by activity, with string extras. It follows up to three
 * hops, pressing any showing AlertDialog's positive button and building each activity started
 * next. Finally it prints the last screen's visible text tree and any showing dialog, and renders
 * its decor view into target/screen.png.
 */
package my.cylavik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the phone's part. Grants the permissions a user would grant, registers the
 * stand-in Contacts provider (with -Dcontacts="Name=date;..." as the phone's contacts), launches the manifest's launcher activity (or -Dactivity=class, with
 * -Dextras=key=value,...), follows it to the screen it opens, prints that screen and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs the test class through JUnitCore so it starts from a plain main; failure traces are
     * printed, and the exit code is 0 only on success.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // -Dcontacts="Ann Lee=1990-03-10;Bob Smith=--05-12": the phone's contacts with their birthdays
        for (String contact : System.getProperty("contacts", "").split(";")) {
            // Split at the first '=', so "Ann Lee=1990-03-10" adds Ann Lee with a type-3 event on
            // that date; items without '=', such as the empty string from an unset property, are
            // skipped.
            if (contact.contains("=")) PhoneContacts.add(contact.substring(0, contact.indexOf('=')).trim(), "3", contact.substring(contact.indexOf('=') + 1).trim());
        }

        String name = System.getProperty("activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty activity property falls back to my.cylavik.Main.
        intent.setClassName(app, name.isEmpty() ? "my.cylavik.Main" : name);
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            // Split at the first '=' only, so "k=a=b" gives extra k with value "a=b"; every extra
            // is a string.
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Activity activity = launch(intent);
        // The walk stops after three hops, or sooner when no dialog button or next activity is
        // found.
        for (int hops = 0; hops < 3; hops++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // a first-start dialog: shown, then accepted as a user would
                System.out.println("Dialog on " + activity.getClass().getSimpleName() + ":");
                print(dialog.getWindow().getDecorView(), "  ");
                Button accept = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                        : dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
                // Only the two AlertDialog kinds yield a button; any other showing dialog ends the
                // walk on the current activity.
                if (accept == null) break;
                accept.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // No started intent, or one without a component, leaves the current activity as the
            // final screen.
            if (next == null || next.getComponent() == null) break;
            activity = launch(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // The latest dialog shown is printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        // Width and height are at least 1 because createBitmap rejects zero sizes, which an
        // unmeasured view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; an existing screen.png
        // is overwritten.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component; the first intent sets it, and
        // each later hop is checked for one.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Prints the text of each visible view, indented by depth; a list (even a closed drawer's) row by row. */
    private static void print(View view, String indent) {
        // An adapter view is printed from its adapter, building each row view afresh, so rows
        // print even when the list is hidden; its child views are not walked.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            System.out.println(indent + "list @" + view.getResources().getResourceEntryName(view.getId()) + (view.isShown() ? ":" : " (closed):"));
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) view), row);
                System.out.println(indent + " -" + row);
            }
            return;
        }
        // Views that are not visible are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + " ");
        }
    }

    /**
     * Appends the text of a row's visible TextViews in depth-first order, each prefixed by " | ".
     */
    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) row.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }
}
