/*
 * Describes a time window (today, this week, explicit dates or inactive) that Gson serializes
 * along with the device's timezone ID. The constructor fills timezone, and each is* check compares
 * period with one constant; the default empty period matches none of them.
 */
package com.privelia.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class Period {
	public static final String PERIOD_TODAY = "today";
	public static final String PERIOD_THIS_WEEK = "this-week";
	public static final String PERIOD_DATES = "dates";
    public static final String PERIOD_INACTIVE = "inactive";

	@SerializedName("period")
	public String period = "";

	@SerializedName("dates")
	public List<String> dates = new ArrayList<String>();

	@SerializedName("timezone")
	public String timezone;
	
	public Period(){
		populateTimezone();
	}
	
	/**
	 * Returns this so the call can be chained, and can be called again to pick up a changed
	 * default zone.
	 */
	public Period populateTimezone() {
		timezone = TimeZone.getDefault().getID();
		return this;
	}

	public boolean isToday() {
		return PERIOD_TODAY.equals(this.period);
	}

	public boolean isThisWeek() {
		return PERIOD_THIS_WEEK.equals(this.period);
	}

	public boolean isDates() {
		return PERIOD_DATES.equals(this.period);
	}

    public boolean isInactive() { return PERIOD_INACTIVE.equals(this.period); }

}
