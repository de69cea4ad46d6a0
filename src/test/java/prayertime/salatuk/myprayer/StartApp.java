/*
 * Drives the app under Robolectric from its launcher intent and prints each screen it reaches.
 * launch resolves the launch intent, open builds and sets up that activity into mController, and
 * follow idles the main looper, prints the top screen's title, layout direction and visible texts,
 * then opens whatever activity it started and repeats until nothing more was started. The clicks
 * property is split on "|" and each entry either launches again or clicks the view showing that
 * text on the current screen, then follows again. mController is the state they share: clicking
 * and printing always act on the most recently opened activity.
 */
package prayertime.salatuk.myprayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, on a fresh install: launches the manifest's launcher activity,
 * follows each activity it starts and prints every screen. -Dclicks="A|B|..." clicks the views
 * showing those texts in turn ("@launch" launches the launcher again). Kept out of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Set by open; after follow walks a chain of started activities it holds the last one, which
     * the next click searches.
     */
    private ActivityController<? extends Activity> mController;

    @Test
    public void start() throws Exception {
        launch();
        // With no property the default "" splits into a single empty entry, which is skipped, so
        // only the launch runs; "A|@launch|B" clicks A, launches again, then clicks B.
        for (String click : System.getProperty("clicks", "").split("\\|")) {
            if (click.equals("@launch")) {
                launch();
            } else if (!click.isEmpty()) {
                System.out.println("click: " + click);
                // The search covers the whole decor view, and the first visible TextView in
                // depth-first order whose text matches exactly wins.
                if (!click(mController.get().getWindow().getDecorView(), click)) {
                    throw new AssertionError("No view shows " + click);
                }
                follow();
            }
        }
    }

    private void launch() throws Exception {
        System.out.println("launch");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(intent);
        follow();
    }

    private void open(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the new activity through create, start, resume and visible, as the system
        // would.
        mController = Robolectric.buildActivity(type, intent).setup();
    }

    /** Prints the screen on top, then opens each activity that it started. */
    private void follow() throws Exception {
        while (true) {
            // Stored times arrive from background tasks: give them a moment.
            for (int i = 0; i < 20; i++) {
                // Twenty rounds of idling plus 25 ms sleeps give results from background work
                // about half a second to reach the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            Activity activity = mController.get();
            // An AppCompat screen shows its support action bar's title, so that one is printed
            // when the bar exists; otherwise the window title.
            CharSequence title = activity instanceof AppCompatActivity
                    && ((AppCompatActivity) activity).getSupportActionBar() != null
                    ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
            List<String> texts = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), texts);
            System.out.println("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "")
                    + " | title: " + title + " | direction: "
                    + (activity.getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? "rtl" : "ltr")
                    + "\n  texts: " + texts);
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // opened and printed once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return;
            }
            open(next);
        }
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view's whole subtree is skipped, so the list holds only texts actually on
        // screen.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the view showing the text, a list row through its list as a finger would. */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            View row = view;
            // Climbs from the matched text to its first clickable ancestor; meeting a list first
            // routes the click through performItemClick with the row's position and id, so the
            // list's item listener runs as for a finger tap.
            while (!row.isClickable() && row.getParent() instanceof View) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                row = (View) row.getParent();
            }
            // If no ancestor is clickable the climb ends at the root, and the result is whether a
            // click listener ran there.
            return row.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
