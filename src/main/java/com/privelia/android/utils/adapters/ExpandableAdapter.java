/*
 * Lists cities as expandable groups with their districts as children, lets the user pick either a
 * whole city or a set of districts in one city, and reports the chosen ids. addGroups fills the
 * shown list with up to nine distinct cities, and CityFilter narrows that short list by name and
 * swaps the shown list in publishResults. Selection lives in selectedGroup, selectedDistrictGroup
 * and selectedChild, all keyed by position in the shown list. setSelectedGroup and
 * setSelectedChild change these fields, the view methods read them, and each change tells the
 * hosting context whether to show its action bar.
 */
package com.privelia.android.utils.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelia.android.R;
import com.privelia.android.fragments.group.edit.PickLocationHelper;
import com.privelia.android.model.City;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;

import java.util.ArrayList;

public class ExpandableAdapter extends BaseExpandableListAdapter implements View.OnClickListener, Filterable {

  public Context mContext;
  public LayoutInflater inflater;
  private ArrayList<City> citiesList;
  /**
   * The list the adapter shows: addGroups points it at citiesListShort and publishResults replaces
   * it with the filter output, so every position argument indexes this list.
   */
  private ArrayList<City> filteredCitiesList;
  /**
   * Distinct cities from the first nine entries of citiesList; the filter always searches this
   * list, not the full citiesList.
   */
  private ArrayList<City> citiesListShort;
  private ExpandableListView listView;
  /**
   * Position of the city selected as a whole, or -1; wherever it is set, it equals
   * selectedDistrictGroup.
   */
  private int selectedGroup = -1;
  /**
   * Position of the city whose districts selectedChild describes, or -1.
   */
  private int selectedDistrictGroup = -1;
  /**
   * One flag per district of that city, true when the district is checked; null after a whole-city
   * selection is cleared.
   */
  private boolean[] selectedChild;
  private CityFilter cityFilter;
  private PickLocationHelper fragment;

  public ExpandableAdapter(Context context, PickLocationHelper fragment, ExpandableListView view,
      ArrayList<City> array) {
    super();
    mContext = context;
    citiesList = array;
    this.fragment = fragment;
    // The cast requires the context to be an Activity, and the action bar calls below require it
    // to implement OnFragmentSendDataListener.
    inflater = ((Activity) context).getLayoutInflater();
    listView = view;
    // create the filter eagerly
    getFilter();
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Returns the district name, which getChildView casts to String.
    return filteredCitiesList.get(groupPosition).getDistrict(childPosition).disrtName;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return 0;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
      ViewGroup parent) {
    final String children = (String) getChild(groupPosition, childPosition);

    ViewHolder viewHolder;
    if (convertView == null) {
      LayoutInflater infalInflater =
          (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.pick_location_list_child_item, parent, false);

      viewHolder = initViewHolder(convertView);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    viewHolder.city.setText(children);

    // An empty avatar URL falls back to the placeholder, which also replaces any image left on a
    // recycled view.
    String imgUrl = filteredCitiesList.get(groupPosition).getDistrictAvatarAtPosition(childPosition);
    if (!imgUrl.isEmpty()) {
      Utilities.loadImageView(imgUrl, viewHolder.image);
    }
    else {
      viewHolder.image.setImageResource(R.drawable.city_avatar_placeholder);
    }

    // Ensures an array exists before any selection is made; its flags start false, so no checkmark
    // shows.
    if(selectedChild == null){
      selectedChild = new boolean[((City)getGroup(groupPosition)).districts.size()];
    }

    // The group test comes first, so selectedChild is indexed only for the city it was sized for.
    if (groupPosition == selectedDistrictGroup && selectedChild[childPosition]) {
      viewHolder.checkmark.setVisibility(View.VISIBLE);
    } else {
      viewHolder.checkmark.setVisibility(View.GONE);
    }

    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return filteredCitiesList.get(groupPosition).districts.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return filteredCitiesList.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return filteredCitiesList.size();
  }

  @Override
  public void onGroupCollapsed(int groupPosition) {
    super.onGroupCollapsed(groupPosition);
  }

  @Override
  public void onGroupExpanded(int groupPosition) {
    super.onGroupExpanded(groupPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return 0;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      LayoutInflater infalInflater =
          (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.pick_location_list_group_item, parent, false);

      viewHolder = initViewHolder(convertView);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    City city = (City) getGroup(groupPosition);

    // Reset on every bind because recycled views move between groups; onClick reads this position
    // back.
    viewHolder.expandImage.setTag(groupPosition);
    if(city.images.size() > 0){
      Utilities.loadImageView(city.images.get(0), viewHolder.image);
    }
    else {
      viewHolder.image.setImageResource(R.drawable.city_avatar_placeholder);
    }

    viewHolder.city.setText(city.cityName);

    int childrenCount = getChildrenCount(groupPosition);
    // Cities without districts hide the expand arrow, since there is nothing to expand.
    if (childrenCount > 0) {

      viewHolder.expandImage.setVisibility(View.VISIBLE);

      if (isExpanded) {
        viewHolder.expandImage.setBackgroundResource(R.drawable.groups_create_toggled);
      } else {
        viewHolder.expandImage.setBackgroundResource(R.drawable.groups_create_untoggled);
      }

    } else {
      viewHolder.expandImage.setVisibility(View.GONE);
    }

    // This checkmark marks only a whole-city selection; checked districts alone leave it hidden.
    if (groupPosition != selectedGroup) {
      viewHolder.checkmark.setVisibility(View.GONE);
    } else {
      viewHolder.checkmark.setVisibility(View.VISIBLE);
    }

    return convertView;
  }

  private ViewHolder initViewHolder(View convertView) {

    ViewHolder viewHolder = new ViewHolder();
    viewHolder.city = (TextView) convertView.findViewById(R.id.picklocation_cityName);
    viewHolder.city.setTextColor(Color.BLACK);
    viewHolder.image = (ImageView) convertView.findViewById(R.id.picklocation_imageView);
    viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.picklocation_checkmark);

    // The null check lets layouts without an expand image share this holder setup.
    View view = convertView.findViewById(R.id.picklocation_expandImage);
    if (view != null) {
      viewHolder.expandImage = (ImageView) view;
      viewHolder.expandImage.setOnClickListener(this);
    }

    convertView.setTag(viewHolder);

    return viewHolder;
  }

  /**
   * Tapping the already selected city clears every selection; tapping another city selects it and
   * checks all its districts, replacing any district selection elsewhere.
   */
  public void setSelectedGroup(int groupPosition) {
    if (selectedGroup == groupPosition) {
      selectedGroup = -1;
      selectedDistrictGroup = -1;
      selectedChild = null;
    } else {
      selectedGroup = groupPosition;
      selectedDistrictGroup = selectedGroup;
      selectedChild = new boolean[((City) getGroup(groupPosition)).districts.size()];
      for (int i = 0; i < selectedChild.length; i++) {
        selectedChild[i] = true;
      }
    }

    boolean showBar = selectedGroup < 0 ? false :true;
    ((OnFragmentSendDataListener) mContext).onFragmentChangeActionBar(showBar);

    notifyDataSetChanged();
  }

  /**
   * Returns list of ids of selected locations
   */
  public ArrayList<String> getSelectedLocationIds() {
    // Collects checked district ids in district order, then appends the city id when the whole
    // city is selected; for a city with districts a, b and c picked as a whole, the result is a,
    // b, c, city.
    ArrayList<String> result = new ArrayList<>();

    if (selectedChild != null && selectedDistrictGroup != -1) {
      City city = filteredCitiesList.get(selectedDistrictGroup);
      for (int i = 0; i < selectedChild.length; i++) {

        if (selectedChild[i]) {
          result.add(city.getDistrict(i).id);
        }
      }

      if (selectedGroup != -1) {
        result.add(city.id);
      }
    }

    return result;
  }

  public void setSelectedChild(int childPosition, int groupPosition) {

    // A district of another city starts a new selection in that city.
    if (groupPosition != selectedDistrictGroup) {
      selectedChild = new boolean[((City) getGroup(groupPosition)).districts.size()];
      selectedGroup = -1;
    }
    // Set before the toggle so that getSelectedLocationIds reads the city whose flags are
    // changing.
    selectedDistrictGroup = groupPosition;

    selectedChild[childPosition] = !selectedChild[childPosition];

    ArrayList<String> ids = getSelectedLocationIds();

    // Unchecking a district of a wholly selected city drops the whole-city mark and keeps the
    // other districts checked.
    if (selectedChild[childPosition] == false && selectedGroup != -1) {

      selectedGroup = -1;
    } else if (selectedChild.length != 1 && selectedChild.length == ids.size()) {
      selectedGroup = selectedDistrictGroup;
    }

    // The bar follows the ids gathered before the whole-city mark was adjusted.
    boolean showBar = ids.size() <= 0 ? false : true;
    ((OnFragmentSendDataListener) mContext).onFragmentChangeActionBar(showBar);

    notifyDataSetChanged();
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  @Override
  public void onClick(View v) {

    int groupPosition = (Integer) v.getTag();

    if (listView.isGroupExpanded(groupPosition)) {
      listView.collapseGroup(groupPosition);
    } else {
      // The second argument animates the expansion.
      listView.expandGroup(groupPosition, true);
    }
  }

  /**
   * Replaces the data and resets the shown list to the short list, dropping any active filter
   * result; the selection fields are left as they are.
   */
  public void addGroups(ArrayList<City> array) {
    citiesList = array;

    // prevent adding the same city twice
    // we have to create citiesListShort and copy first 9 cities
    citiesListShort = new ArrayList<>();

    int limitOfCities = 9;
    // subList bounds the scan to the first nine entries: with 12 cities only entries 0 to 8 are
    // examined, and duplicates among them by City.equals are skipped, so fewer than nine may
    // remain.
    for (City it : citiesList.subList(0, Math.min(limitOfCities, citiesList.size()))) {
      if (!citiesListShort.contains(it)) {
        citiesListShort.add(it);
      }
    }

    // From here the shown list and the short list are the same object.
    filteredCitiesList = citiesListShort;

    notifyDataSetChanged();

    // Runs after the refresh so that the bar reflects the kept selection against the new list.
    boolean showBar = getSelectedLocationIds().size() > 0 ? true : false;
    ((OnFragmentSendDataListener)mContext).onFragmentChangeActionBar(showBar);
  }

  @Override
  public Filter getFilter() {

    if (cityFilter == null) {
      cityFilter = new CityFilter();
    }

    return cityFilter;
  }

  private class ViewHolder {
    TextView city;
    ImageView image;
    ImageView expandImage;
    ImageView checkmark;
  }

  private class CityFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults filterResults = new FilterResults();
      // Matching is a case-insensitive substring test on the city name; the constraint "ar"
      // matches a city named "Paris".
      if (constraint != null && constraint.length() > 0) {
        ArrayList<City> tempList = new ArrayList<>();

        for (City city : citiesListShort) {
          if (city.cityName.toLowerCase().contains(constraint.toString().toLowerCase())) {
            tempList.add(city);
          }
        }

        filterResults.count = tempList.size();
        filterResults.values = tempList;
      } else {
        // A null or empty constraint restores the whole short list.
        filterResults.count = citiesListShort.size();
        filterResults.values = citiesListShort;
      }
      return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

      // Selection is stored by position, so it moves to where its city now sits, and is dropped
      // when the city is filtered out.
      City selectedCity = selectedDistrictGroup != -1 ? filteredCitiesList.get(selectedDistrictGroup) : null;
      filteredCitiesList = (ArrayList<City>) results.values;
      // indexOf compares with City.equals; selectedChild is left unchanged, so a city that stays
      // in the list keeps its checked districts.
      selectedDistrictGroup = filteredCitiesList.indexOf(selectedCity);
      selectedGroup = selectedGroup != -1 ? selectedDistrictGroup : -1;
      notifyDataSetChanged();
    }
  }
}
