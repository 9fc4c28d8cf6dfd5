/*
 * Supplies a spinner with four fixed rows: a "When?" header, "Today", "This week" and a row for
 * the dates in a Period. getView builds each row through a ViewHolder and reads the spinner's
 * current selection, so that the chosen non-header row is drawn green with white text. The Period
 * row lists up to three of its dates only while it is selected, turning each timestamp into day
 * and short month. When it is not selected it reads "Pick dates".
 */
package com.privelia.android.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.privelia.android.R;
import com.privelia.android.model.Period;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class WhenAdapter extends BaseAdapter {
    /**
     * Output form, day number then short month name, applied to each parsed date.
     */
    private static final SimpleDateFormat OUTPUT_FORMAT = new SimpleDateFormat("d MMM");
    /**
     * Incoming dates must match this pattern, with a numeric zone offset, or they parse to
     * nothing.
     */
    private static final SimpleDateFormat INPUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Only read for its selected position while a row is bound, so the rows follow the selection
     * without this adapter keeping any state of its own.
     */
    private final Spinner spinner;
    private final Period period;
    private final int whiteColor;
    private final int blackColor;

    public WhenAdapter(Spinner spinner, Period period) {
        this.spinner = spinner;
        this.period = period;
        // Both colours are resolved once here and reused on every bind.
        whiteColor = spinner.getContext().getResources().getColor(android.R.color.white);
        blackColor = spinner.getContext().getResources().getColor(android.R.color.black);
    }

    @Override
    public int getCount() {
        // Fixed at four to match the four cases of the switch in getView.
        return 4;
    }

    @Override
    public Object getItem(int i) {
        // There are no item objects; code using this adapter must work with the position alone.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates a row only when none is offered for reuse, and keeps the holder in the tag so
        // later binds skip the view lookups.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dates_dropdown_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        switch(position) {
            case 0:
                viewHolder.cover.setBackgroundResource(R.drawable.events_background_red);
                viewHolder.text.setText("When?");
                viewHolder.text.setTextColor(whiteColor);
                break;
            case 1:
                viewHolder.cover.setBackgroundResource(R.drawable.events_background_white);
                viewHolder.text.setText("Today");
                viewHolder.text.setTextColor(blackColor);
                break;
            case 2:
                viewHolder.cover.setBackgroundResource(R.drawable.events_background_white);
                viewHolder.text.setText("This week");
                viewHolder.text.setTextColor(blackColor);
                break;
            case 3:
                viewHolder.cover.setBackgroundResource(R.drawable.events_background_white);
                // Example: with five dates, post becomes " +2" and only the first three dates are
                // formatted and joined.
                int size = period.dates.size();
                String post = "";
                if(size > 3) {
                    post = " +" + (size - 3);
                }
                List<String> temp;
                if(size > 3) {
                    temp = period.dates.subList(0, 3);
                } else {
                    temp = period.dates;
                }
                // The dates are shown only on the selected row; in the open list the same row
                // reads "Pick dates".
                if(position == spinner.getSelectedItemPosition()) {
                    viewHolder.text.setText(Joiner.on(", ").join(Collections2.transform(temp, new Function<String, String>() {
                        @Override
                        public String apply(String input) {
                            String date = "";
                            try {
                                // A date that fails to parse still takes its slot as an empty
                                // string, so the joined text can hold a bare ", ".
                                date = OUTPUT_FORMAT.format(INPUT_FORMAT.parse(input).getTime());
                            } catch (ParseException e) {
                            }
                            return date;
                        }
                    })) + post);
                } else {
                    viewHolder.text.setText("Pick dates");
                }
                viewHolder.text.setTextColor(blackColor);

                break;
        }

        // Runs after the switch so that the selection colours replace what the case set. Position
        // 0 is left out, so the header keeps its red background even when it is the selected row.
        if(position != 0 && position == spinner.getSelectedItemPosition()) {
            viewHolder.cover.setBackgroundResource(R.drawable.events_background_green);
            viewHolder.text.setTextColor(whiteColor);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's default builds dropdown rows through getView, so the open list shows the
        // same rows, with the green highlight on whichever row is selected.
        return super.getDropDownView(position, convertView, parent);
    }

    /**
     * Holds the label and the background view of one spinner row.
     */
    public class ViewHolder {
        public final TextView text;
        public final View cover;

        public ViewHolder(View view) {
            text = (TextView) view.findViewById(R.id.text);
            cover = view.findViewById(R.id.cover);
        }
    }
}
