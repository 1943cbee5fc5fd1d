/*
 * Fills ping log rows from a database cursor into the ping_history layout. newView inflates a row
 * and caches its child views and labels in a ViewHolder tag; bindView then fills that row for each
 * cursor position. A date header appears only when a row's first 11 date characters differ from
 * the previous row's, which groups the list by day. The status icons and the default result colour
 * come from theme attributes read once in the constructor.
 */
package com.ixnolor.pingtrace;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class PingLogAdapter extends CursorAdapter {
  private Context context;

  private LayoutInflater inflater;

  private ViewGroup parent;

  private Drawable iconSuccess;
  private Drawable iconWarning;
  private Drawable iconFailure;
  int normalColor;

  /**
   * Each theme attribute is read from its own TypedArray, which is then recycled. normalColor
   * falls back to immutableAccentColor when the theme does not set iconColorNormal.
   */
  PingLogAdapter(Context context, Cursor cursor, boolean autoRequery) {
    super(context, cursor, autoRequery);
    this.context = context;
    inflater = LayoutInflater.from(context);
    TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.iconPingSuccess});
    iconSuccess = a.getDrawable(0);
    a.recycle();
    a = context.obtainStyledAttributes(new int[] {R.attr.iconPingWarning});
    iconWarning = a.getDrawable(0);
    a.recycle();
    a = context.obtainStyledAttributes(new int[] {R.attr.iconPingFailure});
    iconFailure = a.getDrawable(0);
    a.recycle();
    a = context.obtainStyledAttributes(new int[] {R.attr.iconColorNormal});
    normalColor = a.getColor(0, context.getResources().getColor(R.color.immutableAccentColor));
    a.recycle();
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ViewHolder holder = (ViewHolder) view.getTag();
    // Reads the previous row by moving back one position and then forward again, so the cursor
    // ends on the row it was given. The first 11 characters of "date" serve as the day key, so
    // every date must have at least that many characters.
    if (cursor.getPosition() == 0) {
      holder.dateHeader.setVisibility(View.VISIBLE);
      holder.dateHeader.setText(cursor.getString(cursor.getColumnIndex("date")).substring(0, 11));
    } else {
      //Get previous date
      cursor.moveToPrevious();
      String previousDate = cursor.getString(cursor.getColumnIndex("date")).substring(0, 11);
      cursor.moveToNext();
      //Compare with the current one
      if (previousDate.equals(cursor.getString(cursor.getColumnIndex("date")).substring(0, 11))) {
        holder.dateHeader.setVisibility(View.GONE);
      } else {
        holder.dateHeader.setVisibility(View.VISIBLE);
        holder.dateHeader.setText(cursor.getString(cursor.getColumnIndex("date")).substring(0, 11));
      }
    }
    
    // A non-null comment is appended after the profile, giving "profile: comment".
    if (cursor.getString(cursor.getColumnIndex("comment")) != null) {
      holder.profileText.setText(cursor.getString(cursor.getColumnIndex("profile")) + ": " + cursor.getString(cursor.getColumnIndex("comment")));
    } else {
      //Profile label
      holder.profileText.setText(cursor.getString(cursor.getColumnIndex("profile")));
    } 

    //Date
    holder.dateText.setText(cursor.getString(cursor.getColumnIndex("date")));

    //Result: packet count and loss percentage taken from the test summary,
    //or the raw summary when it cannot be split
    String part = cursor.getString(cursor.getColumnIndex("test_packets")).split("%")[0];
    // The text before the first "%" is split on spaces: the first token is the packet count and
    // the last is the loss. For example, "10 sent 2% lost" gives part "10 sent 2", shown as
    // "<packets>: 10; <loss>: 2%".
    String[] p = part.split(" ");
    String packetLoss = p[p.length - 1].trim();
    // When the text before "%" has no space, p has one element and the raw test_packets value is
    // shown. For "0%" that leaves packetLoss as "0".
    String s = p.length != 1 ? holder.packetsLabel + ": " + p[0].trim() + "; " + holder.lossLabel + ": " + packetLoss + "%" : cursor.getString(cursor.getColumnIndex("test_packets"));

    holder.resultText.setText(s);

    // Only a loss of exactly "0" turns green; any other text, including "0.0", uses normalColor.
    if (packetLoss.equals("0")) {
      holder.resultText.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
    } else holder.resultText.setTextColor(normalColor);

    //Status icon
    if (cursor.getString(cursor.getColumnIndex("action")).equals(ActivityMain.actionPing + "")) {
      // The action column is compared as text with ActivityMain's constants: ping, range and
      // traceroute get the success, warning and failure icons. Any other action keeps whichever
      // icon the reused view last showed.
      holder.statusIcon.setImageDrawable(iconSuccess);
    } else if (cursor.getString(cursor.getColumnIndex("action")).equals(ActivityMain.actionRange + "")) {
      holder.statusIcon.setImageDrawable(iconWarning);
    } else if (cursor.getString(cursor.getColumnIndex("action")).equals(ActivityMain.actionTraceroute + "")) {
      holder.statusIcon.setImageDrawable(iconFailure);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    this.parent = parent;
    View view = inflater.inflate(R.layout.ping_history, null, false);
    ViewHolder holder = new ViewHolder();
    holder.profileText = view.findViewById(R.id.pingProfileText);
    holder.dateHeader = view.findViewById(R.id.statsDateHeader);
    holder.dateText = view.findViewById(R.id.statsDateText);
    holder.resultText = view.findViewById(R.id.pingResultText);
    holder.statusIcon = view.findViewById(R.id.pingStatusIcon);
    // The labels are looked up once per created view and reused on every later bindView of that
    // view.
    holder.packetsLabel = context.getString(R.string.ping_packets);
    holder.lossLabel = context.getString(R.string.settings_packets_loss);
    view.setTag(holder);
    return view;
  }

  /**
   * Holds a row's views and localized labels, so bindView avoids a findViewById on each bind.
   */
  private static class ViewHolder {
    TextView profileText;
    TextView dateText;
    TextView dateHeader;
    TextView resultText;
    ImageView statusIcon;

    String packetsLabel;
    String lossLabel;
  }
}
