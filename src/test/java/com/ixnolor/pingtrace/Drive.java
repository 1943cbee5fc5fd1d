/*
 * Test helpers that start ActivityMain under Robolectric with a chosen set of owned billing
 * products, run the main looper, fill the form, wait for runs and reach into the UI: pager pages,
 * list rows, context menus and the share intent. Waiting works by polling: idle the main looper,
 * sleep 20 ms, and repeat until a condition holds or 60 seconds pass. On timeout the loops just
 * return, and the caller's assertions decide the outcome. Views are measured and laid out at a
 * fixed 480 by 4000 so lists create the child views that getChildAt and context menus depend on.
 */
package com.ixnolor.pingtrace;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives ActivityMain as a user would, for the tests. */
final class Drive {

    static SharedPreferences prefs() {
        // This is the default preference store, where the tests set the hide_ flags and read
        // actionType.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app with these products owned (none: unpaid) and waits for billing's answers. */
    static ActivityController<ActivityMain> controller(String... ownedProducts) {
        // Set before the activity is built, so its setup already sees these products.
        BillingClient.setOwnedProducts(ownedProducts);
        // The database helper is shared by the whole process: let this app open its own.
        new PingDatabase(RuntimeEnvironment.getApplication()).close();
        // setup() takes the activity through create, start and resume before returning.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Runs work that was posted during setup.
        idle();
        return controller;
    }

    static ActivityMain start(String... ownedProducts) {
        return controller(ownedProducts).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the pending start and the run it makes are over. */
    static void waitForRun(ActivityMain activity) {
        // The do-while gives the looper at least one pass, so a start that is still pending is
        // seen before the flags are checked.
        long deadline = System.currentTimeMillis() + 60_000;
        do {
            idle();
            sleepMillis(20);
        } while ((activity.pendingRun || activity.progressBar.getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < deadline);
        // Flushes callbacks that were posted as the run ended.
        idle();
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        // When the condition already holds, this returns at once without idling.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            sleepMillis(20);
        }
    }

    static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Fills the form and presses start. */
    static void startRun(ActivityMain activity, String host, String count, String size) {
        activity.targetHostEdit.setText(host);
        activity.countEdit.setText(count);
        activity.startEdit.setText(size);
        // The interval is always 0.2, which is why the recorded command lines contain "-i 0.2".
        activity.intervalEdit.setText("0.2");
        activity.startButton.performClick();
    }

    static void run(ActivityMain activity, String host, String count, String size) {
        startRun(activity, host, count, size);
        waitForRun(activity);
    }

    static <T extends View> T laidOut(T view) {
        // Both sizes are EXACTLY, and the tall height leaves room for the list to create every row
        // the tests touch.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        return view;
    }

    /** The list that a pager page shows, laid out. */
    static ListView pageList(ActivityMain activity, int page) {
        // Passing false skips the smooth scroll, so the page is current at once.
        activity.resultsPager.setCurrentItem(page, false);
        // The pager's first child is cast to RecyclerView, and laying it out creates the view
        // holders for its pages.
        RecyclerView pages = laidOut((RecyclerView) activity.resultsPager.getChildAt(0));
        idle();
        // findViewHolderForAdapterPosition returns null for a page that is not laid out, which is
        // why the layout and idle come first.
        return laidOut((ListView) pages.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.listViewLog2));
    }

    /** The texts of the rows that a pager page shows. */
    static List<String> pageRows(ActivityMain activity, int page) {
        ListView list = pageList(activity, page);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, and the cast
            // expects every row to be a TextView.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** The first view of this type in a view's tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and includes the starting view itself.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses a row of a list and returns the context menu's dialog. */
    static AlertDialog longPress(ListView list, int position) {
        // position indexes the laid-out children, so it matches the adapter position only while
        // the list is scrolled to the top.
        list.showContextMenuForChild(laidOut(list).getChildAt(position));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Chooses the context menu's item with this title. */
    static void choose(AlertDialog menu, String title) {
        // Items are matched by their toString, and the first match is clicked.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The intent that the share action sends now. */
    static Intent shareIntent(Context context) throws Exception {
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        // get and getIntent are not accessible from outside, so they are opened with setAccessible
        // first.
        get.setAccessible(true);
        Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        // get is static, so null is passed as its target. It returns the model for the
        // "share_history.xml" history file, and getIntent gives the intent currently set on that
        // model.
        return (Intent) getIntent.invoke(get.invoke(null, context, "share_history.xml"));
    }
}
