/*
 * Shows one list row per profile from the cursor, with the profile name as the title and a
 * subtitle that marks the active profile. newView inflates the row once and caches its two text
 * views in a tag holder, and bindView reuses that holder for each cursor row.
 */
package com.ixnolor.pingtrace;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Lists profiles from getProfileTable, whose columns are named after the numbers TYPE_NAME and
 * TYPE_ACTIVE.
 */
class ProfileListAdapter extends CursorAdapter {
    private LayoutInflater inflater;

    ProfileListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ProfileHolder holder = (ProfileHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex(PingDatabase.TYPE_NAME + "")));
        // Only the flag text 1 shows the active label; any other value clears the subtitle.
        if (cursor.getString(cursor.getColumnIndex(PingDatabase.TYPE_ACTIVE + "")).equals("1"))
            holder.subtitle.setText(R.string.profile_item_active);
        else
            holder.subtitle.setText("");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // No parent is passed, so the row's layout params are not taken from the list.
        View view = inflater.inflate(R.layout.profile_item, null, false);
        ProfileHolder holder = new ProfileHolder();
        holder.title = view.findViewById(R.id.textViewTitle);
        holder.subtitle = view.findViewById(R.id.textViewSubtitle);
        view.setTag(holder);
        return view;
    }

    private static class ProfileHolder {
        TextView title;
        TextView subtitle;
    }
}
