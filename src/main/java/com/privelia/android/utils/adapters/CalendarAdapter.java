/*
 * Turns one month into a grid of yyyy-MM-dd strings and draws each one as a day cell. refreshDays
 * fills the shared dayString list: it starts with the trailing days of the previous month, then
 * the whole month, then the leading days of the next month, in weeks that start on Monday. getView
 * colours each cell. Days outside the month and earlier days of the reference month are shown in
 * light grey, and selected or event dates get a filled circle. onClick toggles a date in
 * selectedCells and reports the list to the PickDateFragment. On an event date it instead asks
 * before deleting that event.
 */
package com.privelia.android.utils.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privelia.android.R;
import com.privelia.android.fragments.group.edit.PickDateFragment;
import com.privelia.android.model.Event;
import com.privelia.android.utils.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Static, so every instance counts and draws the list that the most recent constructor created
	 * and the most recent refreshDays filled.
	 */
	public static List<String> dayString;

	String itemvalue;

	public GregorianCalendar pmonthmaxset;
	DateFormat df;

	/**
	 * Day count of the previous month, as returned by getMaxP.
	 */
	int maxP;
	/**
	 * Last day of the previous month that is not shown; the grid starts on the day after it.
	 */
	int calMaxP;
	/**
	 * Number of grid cells: 28, 35 or 42.
	 */
	int mnthlength;
	// counter for blank/empty cell gridview
	int firstDay;
	String curentDateString;
	/**
	 * After refreshDays this holds day 1 of the previous month.
	 */
	public GregorianCalendar pmonth;	
	/** Items **/
	private ArrayList<String> items;
	private Context mContext;
	private Calendar month;
	private GregorianCalendar selectedDate;
	private ArrayList<String> selectedCells;
	private GradientDrawable bgShape;
	private int textSize;
	private int todayTextSize;
	private PickDateFragment fragment;
	private ArrayList<Event> events;
	
	/**
	 * The caller's calendar is kept by reference and moved to day 1 of its month. selectedDate is
	 * cloned before that, so curentDateString keeps the day that was passed in. That day is
	 * treated as today. The calendar must be a GregorianCalendar, or the cast fails.
	 */
	public CalendarAdapter(Context c, PickDateFragment fragment, Calendar monthCalendar) {

		CalendarAdapter.dayString = new ArrayList<String>();
		this.month = monthCalendar;
		selectedCells = new ArrayList<String>();
		
		selectedDate = (GregorianCalendar) monthCalendar.clone();
		this.mContext = c;
		this.month.set(Calendar.DAY_OF_MONTH, 1);

		this.items = new ArrayList<String>();

		df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		curentDateString = df.format(selectedDate.getTime());

		bgShape = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.circle_shape_red);
		bgShape.setColor(mContext.getResources().getColor(R.color.calendar_cell_bg));

	    float density = Utilities.getDensity(mContext);
	    // Density 2 gives 16 and 10; density 3 gives 24 and 15, capped to 18 and 12.
	    textSize    = Math.min((int)(8 * density), 18);
	    todayTextSize = Math.min((int)(5 * density), 12);
	    
	    this.fragment = fragment;
		refreshDays();
	}

	public int getCount() {
		return dayString.size();
	}

	public Object getItem(int position) {
		return dayString.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.calendar_day_cell, parent, false);
			
			int margin = (int)mContext.getResources().getDimension(R.dimen.medium_margin);
			// Square cells, seven per row: a 1080 px screen with a 32 px margin gives (1080 - 64)
			// / 7 = 145 px.
			int rowSize = (Utilities.getScreenWidth(mContext) - (margin * 2)) / 7;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(rowSize, rowSize);
            row.setLayoutParams(params);
		}

		TextView gridcell = (TextView) row.findViewById(R.id.calendar_day_gridcell);
		gridcell.setOnClickListener(this);

		String[] separatedTime = dayString.get(position).split("-");
		// day of month without leading zeros
		String gridvalue = separatedTime[2].replaceFirst("^0*", "");
		gridcell.setTextSize(textSize);

		// Leading cells occupy positions 0 to firstDay - 3, and the 1st of the month sits at
		// firstDay - 2. A day above 1 before that point belongs to the previous month. A day below
		// 7 after position 28 belongs to the next month.
		if ((Integer.parseInt(gridvalue) > 1) && (position < firstDay - 1)) {
			gridcell.setTextColor(mContext.getResources().getColor(R.color.text_lightGrey));
		} else if ((Integer.parseInt(gridvalue) < 7) && (position > 28)) {
			gridcell.setTextColor(mContext.getResources().getColor(R.color.text_lightGrey));
		} else {
			// setting current month's days in dark grey color.
			gridcell.setTextColor(mContext.getResources().getColor(R.color.text_darkGrey));
		}
		// Overrides the colour above for earlier days of the reference month; this grey also makes
		// onClick ignore the cell.
		if (isLessThanToday(separatedTime)) {
			gridcell.setTextColor(mContext.getResources().getColor(R.color.text_lightGrey));
		} 

		gridcell.setText(gridvalue);

		// create date string for comparison
		String date = dayString.get(position);
		gridcell.setTag(date);

		// The reference day shows the today label in the smaller size instead of its number.
		if (curentDateString.equals(date)) {
			Log.d("Test", "Cur : " + curentDateString);
			gridcell.setTextSize(todayTextSize);
			gridcell.setText(R.string.today);
		}
				
		// A date that is selected or matches an event gets the circle and white text; either way
		// the cell stays clickable.
		if (selectedCells.contains(gridcell.getTag()) || findEventInList(gridcell.getTag().toString()) != null) {
			setBackgroun(gridcell, bgShape);
			gridcell.setTextColor(Color.WHITE);
		} else {
			setBackgroun(gridcell, null);			
		}

		return row;
	}

	/**
	 * Adds the date without checking for duplicates.
	 */
	public void addSelectedDate(String date) {
		selectedCells.add(date);
	}

	private boolean isLessThanToday(String[] separatedTime) {
		// Year and month are compared as strings and the day as a number, so it is true only
		// within the reference year and month.
		return (curentDateString.split("-")[0].equals(separatedTime[0]))
				&& (curentDateString.split("-")[1].equals(separatedTime[1]))
				&& (Integer.parseInt(curentDateString.split("-")[2]) > Integer.parseInt(separatedTime[2]));
	}

	public void refreshDays() {
		// clear items
		items.clear();
		
		dayString.clear();
		// Cloned so that getMaxP can move pmonth to the previous month without changing month.
		pmonth = (GregorianCalendar) month.clone();
		// month start day. ie; sun, mon, etc
		firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
		
		// A Sunday start becomes 8, so weeks start on Monday and the number of leading cells is
		// firstDay - 2 (0 for Monday, 6 for Sunday).
		if (firstDay == Calendar.SUNDAY) {
			firstDay = 8;
		}
		
		int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// allocating maximum row number for the gridview.
		mnthlength = 7 * (daysInMonth/5);
		maxP = getMaxP(); 
		calMaxP = maxP - (firstDay - 2);

		// A 31-day month starting on Saturday needs 5 + 31 = 36 cells, so it keeps six rows (42).
		// Starting on Monday, 0 + 31 fits in five rows (35), and a 28-day February in four (28).
		if (firstDay - 2 + daysInMonth <= mnthlength - 7)
			mnthlength -= 7;

		pmonthmaxset = (GregorianCalendar) pmonth.clone();
		// setting the start date as previous month's required date.
		pmonthmaxset.set(Calendar.DAY_OF_MONTH, calMaxP + 1);

		for (int n = 0; n < mnthlength; n++) {

			itemvalue = df.format(pmonthmaxset.getTime());
			pmonthmaxset.add(Calendar.DATE, 1);
			dayString.add(itemvalue);
		}
	}

	/**
	 * Moves pmonth to the previous month and returns its length; January goes to December of the
	 * year before. pmonth is on day 1, so the month change cannot overflow into another month.
	 */
	private int getMaxP() {
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMinimum(GregorianCalendar.MONTH)) {
			pmonth.set((month.get(GregorianCalendar.YEAR) - 1),
					month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			pmonth.set(GregorianCalendar.MONTH,
					month.get(GregorianCalendar.MONTH) - 1);
		}
		return pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
	}

	public void onClick(View view) {
		TextView cell = (TextView) view;
		// The light grey text colour marks cells that do not react.
		if (cell.getCurrentTextColor() != mContext.getResources().getColor(R.color.text_lightGrey)) {
			final String date_month_year = (String) cell.getTag();
			
			Event event = findEventInList(date_month_year);
			if (event != null) {
				showAlert(event, date_month_year);
			} else {
				if (selectedCells.contains(date_month_year)) {
					// Removes only one occurrence if the date was added more than once.
					selectedCells.remove(date_month_year);
				} else {
					selectedCells.add(date_month_year);
				}
				fragment.onSelectedDatesChanges(selectedCells);
				notifyDataSetChanged();
			}


		}
	}

	private void showAlert(final Event event, final String date) {
		new AlertDialog.Builder(mContext)
		  .setTitle(mContext.getString(R.string.delete_this_date))
		  .setMessage(mContext.getString(R.string.are_you_sure_delete))
		  .setPositiveButton(R.string.delete_date, new DialogInterface.OnClickListener() {
			  
		      public void onClick(DialogInterface dialog, int which) { 
					selectedCells.remove(date);
					// events is the list passed to addEvents, so the caller's list loses this
					// event too.
					events.remove(event);
					fragment.deleteDate(event.date);
					fragment.onSelectedDatesChanges(selectedCells);
					notifyDataSetChanged();
		      }
		   })
		  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) { 
		      }
		   })
		   .show();
	}

	private Event findEventInList(String date) {
		if (events == null || events.isEmpty())
			return null;
		
		for (Event event : events) {
			// Substring match on event.date; the first matching event in list order wins.
			if (event.date.contains(date)) {
				return event;
			}
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	private void setBackgroun(View view, Drawable bg) {
		// setBackground exists only from Jelly Bean on, so older versions use the deprecated
		// setter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(bg);
		} else {
			view.setBackground(bg);
		}

	}

	public void addEvents(ArrayList<Event> events) {
		// Stores the reference; later removals in showAlert change this same list.
		this.events = events;
	}
	

}
