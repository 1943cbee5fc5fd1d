/*
 * Renders stored ping output in a list, one row per cursor row, styling each line by what it
 * contains. Reply lines get a bold sequence number, coloured by whether it directly follows the
 * previous row's number, and a coloured source address. The PING header line gets its host and its
 * bracketed address coloured, summary rows are coloured as a whole by packet loss, and action rows
 * holding a code are swapped for localized text. Colours are resolved once in the constructor.
 * newView attaches a holder that bindView reads, and bindView steps the shared cursor back one row
 * and forward again to compare with the previous row.
 */
package com.ixnolor.pingtrace;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one ping log row per cursor row, reading the "value" and "type" columns and colouring
 * parts of each line with spans.
 */
class PingLogEntryAdapter extends CursorAdapter {
    /**
     * Colour for a sequence gap or a summary that does not report zero loss, taken from the
     * colorError theme attribute.
     */
    private int failColor;

    /**
     * Default colour that every row gets before any span or summary colour is applied.
     */
    private int textColor;

    /**
     * Created once from the constructor's context and reused for every newView call.
     */
    private LayoutInflater inflater;

    private Context context;

    PingLogEntryAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = LayoutInflater.from(context);
        this.context = context;

        // Uses the theme attribute when it is set and the fixed colour resource otherwise.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.textColorPrimarySecond});
        // getColor returns the second argument when the theme does not define the attribute.
        textColor = a.getColor(0, context.getResources().getColor(R.color.immutableSecondaryTextColor));
        // The TypedArray goes back to the pool here, so it must not be read after this line.
        a.recycle();

        TypedArray b = context.obtainStyledAttributes(new int[]{R.attr.colorError});
        failColor = b.getColor(0, context.getResources().getColor(R.color.immutableAccentColor));
        b.recycle();

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder is attached in newView, so every view passed here must come from newView.
        PingLogHolder holder = (PingLogHolder) view.getTag();
        // The stored text is copied into a builder so spans can be attached to parts of it.
        SpannableStringBuilder s = new SpannableStringBuilder(cursor.getString(cursor.getColumnIndexOrThrow("value")));
        // Reset on every bind because rows are recycled, and the summary branch below may have
        // left a whole-row colour on this view.
        holder.text.setTextColor(textColor);
        int icmp = s.toString().indexOf("icmp_seq=");
        if (icmp >= 0) {
            // The sequence number must be followed by a space, because that space ends every span
            // on it.
            s.setSpan(new StyleSpan(Typeface.BOLD), icmp + 9, s.toString().indexOf(" ", icmp), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            try {
                // Compare with the previous row's sequence number to spot gaps
                cursor.moveToPrevious();
                // The number is parsed from this row's text in s, so moving the cursor first does
                // not change it. A non-numeric value throws NumberFormatException, which leaves
                // only the bold span on the line.
                int current = Integer.parseInt(s.subSequence(icmp + 9, s.toString().indexOf(" ", icmp)).toString());
                // Sequence 1 is green with no lookup. Above 1 it is green only if the previous row
                // holds exactly current - 1, so 5 after 4 is green and 5 after 3 gets failColor.
                // Zero or below gets no colour.
                if (current > 1) {
                    // This reads the previous row, because the cursor was moved back above.
                    String previousValue = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    int prevIcmp = previousValue.indexOf("icmp_seq=");
                    // A previous row without a sequence number, such as the PING header, counts as
                    // a gap.
                    if (prevIcmp >= 0) {
                        // The previous row's number is cut out the same way, from after
                        // "icmp_seq=" up to the next space.
                        if (current - 1 == Integer.parseInt(previousValue.subSequence(prevIcmp + 9, previousValue.indexOf(" ", prevIcmp)).toString())) {
                            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_green_dark)), icmp + 9, s.toString().indexOf(" ", icmp), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            s.setSpan(new ForegroundColorSpan(failColor), icmp + 9, s.toString().indexOf(" ", icmp), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        s.setSpan(new ForegroundColorSpan(failColor), icmp + 9, s.toString().indexOf(" ", icmp), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else if (current == 1) {
                    s.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_green_dark)), icmp + 9, s.toString().indexOf(" ", icmp), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // "rom " matches the tail of "from ", so this colours the reply address up to the
                // next space.
                s.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_dark)), s.toString().indexOf("rom ") + 4, s.toString().indexOf(" ", s.toString().indexOf("rom ") + 4), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (NumberFormatException e) {
                // On a parse failure the row still shows, but without the colour spans or the
                // address span.
                e.printStackTrace();
            } finally {
                // Returns the cursor to the row being bound, even when parsing failed.
                cursor.moveToNext();
            }
        } else if (s.toString().startsWith("PING ")) {
            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_dark)), s.toString().indexOf(" ") + 1, s.toString().indexOf(" ", s.toString().indexOf(" ") + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_dark)), s.toString().indexOf("(") + 1, s.toString().indexOf(")"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("test_packets") || cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("test_packets_range")) {
            // Only a summary whose getNoLoss is exactly true turns green. A null result is treated
            // like loss and gets failColor.
            PingSummary summary = new PingSummary(s.toString());
            if (summary.getNoLoss() != null && summary.getNoLoss()) {
                // Summary rows are coloured as a whole through the TextView rather than with
                // spans.
                holder.text.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
            } else {
                holder.text.setTextColor(failColor);
            }
        } else if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("action")) {
            // Action codes 1, 2 and 3 are shown as localized text, and any other value is shown as
            // stored.
            if (s.toString().equals("1")) {
                // The builder is replaced, so action rows carry no spans.
                s = new SpannableStringBuilder(context.getString(R.string.log_entry_ping_start));
            } else if (s.toString().equals("2")) {
                s = new SpannableStringBuilder(context.getString(R.string.log_entry_ping_end));
            } else if (s.toString().equals("3")) {
                s = new SpannableStringBuilder(context.getString(R.string.log_entry_ping_stop));
            }
        }
        // The spans attached above are shown here.
        holder.text.setText(s);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The parent's child is looked up only to serve as the layout root for inflation. When
        // there is no such child, the root is null and the inflater has no parent to build layout
        // params from.
        LinearLayout linearLayoutMain = viewGroup.findViewById(R.id.fragment_main);
        // attachToRoot is false because the list adds the returned row itself.
        View view = inflater.inflate(R.layout.ping_item_open, linearLayoutMain, false);
        // The holder keeps the TextView, so bindView reads it from the tag instead of searching
        // the row each time.
        PingLogHolder holder = new PingLogHolder();
        holder.text = view.findViewById(R.id.textViewLogEntry);
        view.setTag(holder);
        return view;
    }

    private static class PingLogHolder {
        TextView text;
    }
}
