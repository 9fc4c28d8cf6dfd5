/*
 * A month calendar for picking dates. onAttach stores the host activity as context and as three
 * listeners. onCreateView builds a CalendarAdapter over one Calendar and pre-marks the dates
 * passed in the arguments. The arrows move that Calendar in place and redraw.
 * onSelectedDatesChanges reformats a new selection, drops the dates that were present at start,
 * and sends the rest to the activity under this fragment's tag. onAttach must run before
 * onCreateView, because the adapter is built with mContext.
 */
package com.privelia.android.fragments.group.edit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.privelia.android.R;
import com.privelia.android.model.Event;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.adapters.CalendarAdapter;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;

public class PickDateFragment extends Fragment implements View.OnClickListener {

	/**
	 * Uses the US locale, so the header shows English month names whatever the device language.
	 */
	private SimpleDateFormat formatedMonthName = new SimpleDateFormat("MMMM",
			Locale.US);

	private TextView currentMonth;
	private ImageView nextMonth;
	private ImageView prevMonth;
	private GridView calendarView;
	/**
	 * Passed to the adapter and moved in place by setNextMonth and setPreviousMonth;
	 * refreshCalendar redraws from its current value.
	 */
	private Calendar month;
	private CalendarAdapter mAdapter;

	private Context mContext;

	private OnFragmentInteractionListener mListener;
	private OnChangeTitleListener mTitleListener;
	private OnFragmentSendDataListener mFragmentSendDataListener;

	/**
	 * Only its nullness is read later, as a sign that start dates came in through the arguments.
	 */
	private Set<String> selectedDatesSet;
	private ArrayList<String> dates;
	private ArrayList<String> selectedDates;
	private ArrayList<Event> startEvents;

	public static final String KEY_DATES = "dates";

	/**
	 * When arguments are given, they must hold a string list under KEY_DATES, since onCreateView
	 * reads it without a null check.
	 */
	public static PickDateFragment newInstance(Bundle extras) {
		PickDateFragment fragment = new PickDateFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	public PickDateFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_pick_dates, container, false);

		prevMonth = (ImageView) view.findViewById(R.id.prevMonth);
		prevMonth.setOnClickListener(this);
		currentMonth = (TextView) view.findViewById(R.id.currentMonth);
		nextMonth = (ImageView) view.findViewById(R.id.nextMonth);
		nextMonth.setOnClickListener(this);
		calendarView = (GridView) view.findViewById(R.id.calendar);
		month = GregorianCalendar.getInstance();

		mAdapter = new CalendarAdapter(mContext, this, month);
		calendarView.setAdapter(mAdapter);
		refreshCalendar();

		// Each incoming string becomes an Event using it as both id and date. Its formatted date
		// is marked selected, and all of them are added as events before a single redraw.
		if (getArguments() != null) {
			dates = getArguments().getStringArrayList(KEY_DATES);

			selectedDatesSet = Sets.newTreeSet(dates);
			startEvents = Lists.<Event>newArrayList(
					Collections2.transform(dates, new Function<String, Event>() {
						@Override
						public Event apply(String input) {
							return new Event(input, input);
						}
					}));

			for(Event event : startEvents){
				mAdapter.addSelectedDate(event.getFormatedDateWithSDF());
			}
			mAdapter.addEvents(startEvents);
			mAdapter.notifyDataSetChanged();
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

		// The activity must implement all three interfaces, and any failed cast is rethrown. The
		// action bar starts in its false state because nothing new is selected yet.
		try {
			mListener = (OnFragmentInteractionListener) activity;

			mFragmentSendDataListener = (OnFragmentSendDataListener) activity;

			mFragmentSendDataListener.onFragmentChangeActionBar(false);

			mTitleListener = (OnChangeTitleListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the title is restored whenever the fragment becomes visible
		// again.
		mTitleListener.onChageTitleListener(getString(R.string.title_dates));

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevMonth: {
			// The back arrow does nothing while today's month is shown, so months before the
			// current one can't be reached.
			if (!isPrevMonthLessCurrent()) {
				setPreviousMonth();
				refreshCalendar();
				showAnim(false);
			}
		}
			break;
		case R.id.nextMonth: {
			setNextMonth();
			refreshCalendar();
			showAnim(true);
		}
			break;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The adapter rebuilds its days from month before the header text is updated from the same
	 * Calendar.
	 */
	public void refreshCalendar() {
		mAdapter.refreshDays();
		mAdapter.notifyDataSetChanged();
		currentMonth.setText(formatedMonthName.format(month.getTime()));
	}

	private void setNextMonth() {
		// Going forward from the last month wraps to the first month of the next year on day 1;
		// otherwise the month moves by one, its day kept within the new month's length.
		if (month.get(Calendar.MONTH) == month.getActualMaximum(Calendar.MONTH)) {
			month.set((month.get(Calendar.YEAR) + 1),
					month.getActualMinimum(Calendar.MONTH), 1);
		} else {
			month.add(Calendar.MONTH, 1);
		}
	}

	/**
	 * Compares both month and year. For example, the same month of a later year returns false, so
	 * going back is still allowed.
	 */
	private boolean isPrevMonthLessCurrent() {
		Calendar todaysCalendar = Calendar.getInstance();
		return month.get(Calendar.MONTH) == todaysCalendar
				.get(Calendar.MONTH)
				&& month.get(Calendar.YEAR) == todaysCalendar
						.get(Calendar.YEAR);
	}

	private void setPreviousMonth() {
		// From January this jumps to December of the previous year on day 1; any other month steps
		// back by one.
		if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
			month.set((month.get(Calendar.YEAR) - 1),
					month.getActualMaximum(Calendar.MONTH), 1);
		} else {
			month.add(Calendar.MONTH, -1);
		}
	}

	/**
	 * TranslateAnimation takes x then y, so the grid moves vertically over 350 ms. Next goes from
	 * 0 to minus the screen width while fading 1 to 0; previous goes from minus the width to 0
	 * while fading 0 to 1.
	 */
	private void showAnim(boolean nextMonth) {
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation transY = new TranslateAnimation(0, 0,
				(nextMonth ? 0 : -Utilities.getScreenWidth(mContext)),
				(nextMonth ? -Utilities.getScreenWidth(mContext) : 0));
		transY.setDuration(350);
		transY.setFillEnabled(true);
		set.addAnimation(transY);
		AlphaAnimation alpha = new AlphaAnimation((nextMonth ? 1 : 0),
				(!nextMonth ? 1 : 0));
		alpha.setDuration(350);
		alpha.setFillAfter(true);
		set.addAnimation(alpha);
		calendarView.startAnimation(set);
	}

	/**
	 * Each yyyy-MM-dd string is parsed and rewritten as yyyy-MM-dd'T'HH:mm:ssZ at midnight in the
	 * default time zone. A string that fails to parse becomes an empty string.
	 */
	public void onSelectedDatesChanges(final ArrayList<String> dates){
		ArrayList<String> newDates = Lists.<String>newArrayList(
				Collections2.transform(dates, new Function<String, String>() {
					SimpleDateFormat INPUT_DATE = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat OUTPUT_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					@Override
					public String apply(String input) {
						String formatted = "";
						try {
							formatted = OUTPUT_DATE.format(INPUT_DATE.parse(input));
						}catch(ParseException e){
							//do nothing
						}

						return formatted;
					}
				}));
		// Without start dates the converted list is used as is; otherwise a copy is taken before
		// clearFromStartDates removes entries from it.
		if(selectedDatesSet == null){
			selectedDates = newDates;
		}else{
			selectedDates = Lists.newArrayList(newDates);
		}

		// The action bar flag follows the size of the incoming list, before start dates are
		// filtered out.
		mFragmentSendDataListener.onFragmentChangeActionBar(dates.size() > 0);

		clearFromStartDates();

		Bundle args = new Bundle();
		args.putStringArrayList("parcelable", selectedDates);
		// The fragment's tag must be an integer string, or parseInt throws.
		mFragmentSendDataListener.onFragmentSendData(Integer.parseInt(this.getTag()), args);
	}

	public void deleteDate(String id){
		dates.remove(id);
	}

	/**
	 * Start dates are removed by their formatted form, so only dates added in this session are
	 * sent on.
	 */
	private void clearFromStartDates(){
		if(startEvents != null){
			for(Event ev : startEvents){
				selectedDates.remove(ev.getFormatedDateWithSDF());
			}
		}
	}

	private void removeStartEvent(String id){

		if(startEvents != null){
			// Stops after the first matching id, so removing at index i never skips an element.
			for(int i=0;i<startEvents.size();i++){
				if(startEvents.get(i).id.equals(id)){
					startEvents.remove(i);
					break;
				}
			}
		}


	}


}
