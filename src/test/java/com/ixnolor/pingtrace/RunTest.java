package com.ixnolor.pingtrace;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunTest {

    @Test
    public void pingShowsRowsAndSavesTheSession() {
        ActivityMain activity = Drive.start();
        Drive.startRun(activity, "127.0.0.1", "2", "56");
        Drive.waitForRun(activity);
        List<String> rows = Drive.pageRows(activity, 0);
        System.out.println(rows);
        TextView result = (TextView) activity.historyListView.getAdapter().getView(0, null, activity.historyListView).findViewById(R.id.pingResultText);
        assertEquals("Packets: 2; Loss: 0%", result.getText().toString());
    }
}
