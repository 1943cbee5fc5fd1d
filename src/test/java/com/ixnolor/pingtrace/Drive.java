package com.ixnolor.pingtrace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Drives ActivityMain as a user would, for the tests. */
final class Drive {

    static ActivityController<ActivityMain> controller() {
        BillingClient.setOwnedProducts();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return controller;
    }

    static ActivityMain start() {
        return controller().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the pending start and the run it makes are over. */
    static void waitForRun(ActivityMain activity) {
        long deadline = System.currentTimeMillis() + 60_000;
        do {
            idle();
            sleepMillis(20);
        } while ((activity.pendingRun || activity.progressBar.getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < deadline);
        idle();
    }

    static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the form and presses start. */
    static void startRun(ActivityMain activity, String host, String count, String size) {
        activity.targetHostEdit.setText(host);
        activity.countEdit.setText(count);
        activity.startEdit.setText(size);
        activity.intervalEdit.setText("0.2");
        activity.startButton.performClick();
    }

    /** The list that a pager page shows. */
    static ListView pageList(ActivityMain activity, int page) {
        activity.resultsPager.setCurrentItem(page, false);
        RecyclerView pages = (RecyclerView) activity.resultsPager.getChildAt(0);
        pages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 480, 800);
        idle();
        return pages.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.listViewLog2);
    }

    /** The texts of the rows that a pager page shows. */
    static List<String> pageRows(ActivityMain activity, int page) {
        ListView list = pageList(activity, page);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return rows;
    }
}
