/*
 * Drives a RecyclerView of log sessions, where each page holds a ListView of log entries. The
 * session cursor has one row per stored session, read by _id, and item positions are shifted by
 * one against it. The adapter opens its own PingDatabase to load a stored session's rows when that
 * session is bound. The live session's rows arrive through swapLogCursor into one long-lived
 * adapter. Each ListView gets its current cursor as its tag and is registered for the activity's
 * context menu.
 */
package com.ixnolor.pingtrace;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item 0 is the live session backed by the shared logAdapter. Every later item is a stored session
 * with its own PingLogEntryAdapter.
 */
public class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.SessionViewHolder> {

    class SessionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView emptyMessage;
        ListView logList;

        SessionViewHolder(View itemView) {
            super(itemView);
            logList = itemView.findViewById(R.id.listViewLog2);
            titleView = itemView.findViewById(R.id.textViewLogTitle);
            emptyMessage = itemView.findViewById(R.id.textViewEmpty);
        }
    }

    private Cursor cursor;
    private LayoutInflater inflater;
    private ActivityMain activity;
    private PingDatabase database;
    private PingLogEntryAdapter logAdapter;

    /**
     * The live adapter starts without a cursor, so the empty message shows until swapLogCursor
     * supplies rows.
     */
    SessionListAdapter(ActivityMain context, Cursor cursor) {
        inflater = LayoutInflater.from(context);
        this.cursor = cursor;
        this.activity = context;
        database = new PingDatabase(context);
        database.open();
        logAdapter = new PingLogEntryAdapter(context, null, true);
    }


    /**
     * Neither closes the previous cursor nor notifies the RecyclerView.
     */
    void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    void swapLogCursor(MatrixCursor cursor) {
        logAdapter.swapCursor(cursor);
    }

    // The first item is the current session, followed by the stored sessions
    @Override
    public int getItemCount() {
        // Three stored sessions give four items.
        return cursor.getCount() + 1;
    }


    @Override
    public void onBindViewHolder(SessionViewHolder sessionViewHolder, int position) {
        bindSessionHolder(sessionViewHolder, position);
    }

    Cursor getSessionLogs(int position) {
        // Position must be at least 1, and position 1 reads cursor row 0. Each call opens a new
        // cursor that is not kept here.
        cursor.moveToPosition(position - 1);
        return database.getLogsForId(cursor.getLong(cursor.getColumnIndex("_id")));
    }

    Cursor getAdapterCursor() {
        return logAdapter.getCursor();
    }

    void notifyLogChanged() {
        logAdapter.notifyDataSetChanged();
    }

    public void bindSessionHolder(SessionViewHolder holder, int position) {

        // A stored session's adapter from an earlier bind of this holder closes its cursor, unless
        // an open context menu still reads its rows.
        CursorAdapter previous = (CursorAdapter) holder.logList.getAdapter();
        if (previous != null && previous != logAdapter && previous.getCursor() != activity.resultCursor) {
            previous.changeCursor(null);
        }
        if (position > 0) {
            cursor.moveToPosition(position - 1);
            // Every bind queries a fresh cursor for the session's _id; a later bind of this holder
            // releases it through the check above.
            CursorAdapter pingLogAdapter = new PingLogEntryAdapter(activity, database.getLogsForId(cursor.getLong(cursor.getColumnIndex("_id"))), true);
            holder.logList.setAdapter(pingLogAdapter);
            holder.logList.setTag(pingLogAdapter.getCursor());
            activity.registerForContextMenu(holder.logList);
            // Stored sessions show neither the live title nor the empty message.
            holder.emptyMessage.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.GONE);
        } else if (position == 0) {
            holder.titleView.setVisibility(View.VISIBLE);
            // The empty message shows when the live cursor is null or has no rows.
            if (logAdapter.getCursor() != null && logAdapter.getCursor().getCount() != 0) {
                holder.emptyMessage.setVisibility(View.GONE);
            } else {
                holder.emptyMessage.setVisibility(View.VISIBLE);
            }
            // The same live adapter is set on each rebind, so swapLogCursor updates it in place.
            holder.logList.setAdapter(logAdapter);
            holder.logList.setTag(logAdapter.getCursor());
            activity.registerForContextMenu(holder.logList);
        }
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.log_session, viewGroup, false);
        return new SessionViewHolder(view);
    }
}
