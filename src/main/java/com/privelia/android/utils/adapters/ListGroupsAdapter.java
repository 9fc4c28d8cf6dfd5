/*
 * Shows groups as cards, each with a composite member photo, an unseen-notification badge,
 * location, title and event dates, and marks the current group taken from SettingsManager. Callers
 * fill the list with setGroups or addGroup and then call notifyDataSetChanged, which sorts the
 * groups and moves the current one to the top before the list redraws. Subclasses change each row
 * through inflateLayout, setSelectedGroup and getCropImageDrawable, which getView calls for every
 * row.
 */
package com.privelia.android.utils.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privelia.android.R;
import com.privelia.android.custom.FontTextView;
import com.privelia.android.model.Group;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListGroupsAdapter extends BaseAdapter {

  private Context mContext;
  private ArrayList<Group> groups;
  private GradientDrawable bgForMessages;

  /**
   * mult scales the photo and sets the share of the card height the text container keeps;
   * imageCoef is the photo's share of the usable screen width.
   */
  private float mult = 0.85f;
  private float imageCoef = 0.25F;

  private int smallMargin = 0;
  private int imageSize = 0;

  /**
   * Only this constructor reads small_margin; the three-argument one leaves smallMargin at 0.
   */
  public ListGroupsAdapter(Context context) {
    super();

    smallMargin = (int) context.getResources().getDimension(R.dimen.small_margin);

    init(context);
  }

  public ListGroupsAdapter(Context context, float mult, float imageCoef) {

    this.mult = mult;
    this.imageCoef = imageCoef;

    init(context);
  }

  private void init(Context context) {

    mContext = context;

    groups = new ArrayList<Group>();
    bgForMessages = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.circle_shape_red);
    bgForMessages.setColor(mContext.getResources().getColor(R.color.red));

    // Photo side in pixels: with a 1080-pixel screen, smallMargin 16, imageCoef 0.25 and mult
    // 0.85, (1080 − 32) × 0.25 × 0.85 = 222.7, truncated to 222.
    imageSize = (int) ((Utilities.getScreenWidth(mContext) - smallMargin * 2) * imageCoef * mult);
  }

  @Override
  public int getCount() {

    return groups.size();
  }

  @Override
  public Group getItem(int position) {

    return groups.get(position);
  }

  @Override
  public long getItemId(int position) {

    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder viewHolder;

    if (convertView == null) {
      convertView = inflateLayout(parent);
      viewHolder = initViewHolder(convertView);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    // Recycled rows still hold the previous photo, crop overlay and badge, so these are removed
    // before addGroupPhoto adds new ones.
    viewHolder.groupPhoto.removeAllViews();

    // measure cardLayout to compute the vertical padding of the text container
    viewHolder.cardLayout.measure(0, 0);
    // measure(0, 0) passes unspecified specs, giving the card's natural height; padding is half of
    // what mult leaves over, so 200 pixels with mult 0.85 gives (200 − 170) / 2 = 15 pixels above
    // and below.
    int margin = (int) (((float) viewHolder.cardLayout.getMeasuredHeight() - (float) viewHolder.cardLayout.getMeasuredHeight() * mult) / 2.F);

    Group group = groups.get(position);

    // This check uses equals, while notifyDataSetChanged matches the id ignoring case.
    boolean isGroupSelected = SettingsManager.getInstance().getCurrentGroup().equals(group.id);
    setSelectedGroup(viewHolder, isGroupSelected);

    // A group without notification data counts as zero unseen, which shows no badge.
    addGroupPhoto(imageSize, group, viewHolder, group.notification != null ? group.notification.unseenNotifications : 0, isGroupSelected);

    // write names and location in fields
    initTextFields(margin, group, viewHolder);

    return convertView;
  }

  public void addGroup(Group group) {
    groups.add(group);
  }

  /**
   * Keeps the caller's list itself, so the sort in notifyDataSetChanged reorders that list too,
   * and getAll returns this same list.
   */
  public void setGroups(ArrayList<Group> groups) {
    this.groups = groups;
  }

  @Override
  public void notifyDataSetChanged() {
    // before updating the list, sort by unseen notifications and activity
    Collections.sort(groups, new GroupsComparator());

    // the selected group should be first
    String idOfSelectedGroup = SettingsManager.getInstance().getCurrentGroup();
    // Only the first match moves. Example: A with 3 unseen, B with 0 and active, C with 0 and
    // inactive, current B: sorting gives C, B, A, and the move gives B, C, A.
    for (int i = 0; i < groups.size(); i++) {
      // selected group is found, move it to position 0
      if (groups.get(i).id.equalsIgnoreCase(idOfSelectedGroup)) {
        Group selectedGroup = groups.remove(i);
        groups.add(0, selectedGroup);
        break;
      }
    }

    super.notifyDataSetChanged();
  }

  static class ViewHolder {
    TextView city;
    TextView names;
    RelativeLayout groupPhoto;
    TextView events;
    LinearLayout textContainer;
    TextView addNewDates;
    TextView selectedGroupTextView;
    LinearLayout cardLayout;
    LinearLayout root;
  }

  private ViewHolder initViewHolder(View convertView) {

    ViewHolder viewHolder = new ViewHolder();
    viewHolder.city = (TextView) convertView.findViewById(R.id.city_of_the_group);
    viewHolder.names = (TextView) convertView.findViewById(R.id.names_in_the_group);
    viewHolder.groupPhoto = (RelativeLayout) convertView.findViewById(R.id.groupPhoto);
    viewHolder.events = (TextView) convertView.findViewById(R.id.dates_of_the_group);
    viewHolder.textContainer = (LinearLayout) convertView.findViewById(R.id.group_list_textContainer);
    viewHolder.addNewDates = (TextView) convertView.findViewById(R.id.group_list_addDates);
    viewHolder.selectedGroupTextView = (TextView) convertView.findViewById(R.id.group_list_selectedGroupText);
    viewHolder.cardLayout = (LinearLayout) convertView.findViewById(R.id.group_card_layout);
    viewHolder.root = (LinearLayout) convertView.findViewById(R.id.group_list_root);

    convertView.setTag(viewHolder);

    return viewHolder;
  }

  private void addGroupPhoto(int size, Group group, ViewHolder viewHolder, int messages, boolean isGroupSelected) {

    // The casts below assume the photo carries RelativeLayout parameters; the rules center it in
    // the holder.
    RelativeLayout photo = Utilities.createGroupImagePhoto(mContext, size, size, group.members, Utilities.GROUP_PHOTO_MODE_GROUP_WITHOUT_NAMES, group);
    ((RelativeLayout.LayoutParams) photo.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
    ((RelativeLayout.LayoutParams) photo.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

    viewHolder.groupPhoto.addView(photo);
    photo.invalidate();

    // The crop overlay is added after the photo at the same size, so it is drawn over it; the
    // badge, added last, is drawn over both.
    ImageView cropImage = new ImageView(mContext);

    int cropDrawable = getCropImageDrawable(isGroupSelected);
    cropImage.setBackgroundResource(cropDrawable);
    RelativeLayout.LayoutParams cropParams = new RelativeLayout.LayoutParams(size, size);
    cropImage.setLayoutParams(cropParams);

    ((RelativeLayout.LayoutParams) cropImage.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
    ((RelativeLayout.LayoutParams) cropImage.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);

    int imageMessagesMargin = 0;
    viewHolder.groupPhoto.addView(cropImage);

    if (messages > 0) {
      addMessages(messages, imageMessagesMargin, viewHolder);
    }
  }

  /**
   * Hook for subclasses; the base returns the same crop for selected and unselected rows.
   */
  protected int getCropImageDrawable(boolean isGroupSelected) {

    return R.drawable.image_crop;
  }

  private void initTextFields(int margin, Group group, ViewHolder viewHolder) {

    viewHolder.textContainer.setPadding(0, margin, 0, margin);

    viewHolder.city.setText(group.getLocation());

    viewHolder.names.setMaxLines(2);
    viewHolder.names.setText(group.getGroupTitle());

    // Each branch hides the other view, so a recycled row never shows both the events and the
    // add-dates prompt.
    if (!group.getGroupsListEvents().isEmpty()) {
      viewHolder.addNewDates.setVisibility(View.GONE);
      viewHolder.events.setVisibility(View.VISIBLE);
      viewHolder.events.setText(group.getGroupsListEvents());
    } else {

      viewHolder.addNewDates.setVisibility(View.VISIBLE);
      viewHolder.events.setVisibility(View.GONE);
    }
  }

  private void addMessages(int messages, int imageMessagesMargin, ViewHolder viewHolder) {

    // make circle in 22dp in size
    int cellSide = (int) (22F * Utilities.getDensity(mContext));

    FontTextView messageCount = new FontTextView(mContext);
    messageCount.setFont("Roboto-Regular");
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(messages >= 100 ? (int) (cellSide * 1.7) : cellSide, cellSide);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    messageCount.setGravity(Gravity.CENTER);
    params.setMargins(0, 0, imageMessagesMargin, 0);
    messageCount.setLayoutParams(params);
    messageCount.setTextColor(Color.WHITE);
    messageCount.setBackgroundResource(R.drawable.circle_shape_red);
    messageCount.setText(messages + "");
    messageCount.setTextSize(5 * Utilities.getDensity(mContext));

    viewHolder.groupPhoto.addView(messageCount);
  }

  /**
   * Default styling: a selected card shows the selected label and its own background, and a top
   * margin of −8 pixels shifts it up.
   */
  protected void setSelectedGroup(ViewHolder viewHolder, boolean isGroupSelected) {

    if (isGroupSelected) {

      viewHolder.selectedGroupTextView.setVisibility(View.VISIBLE);
      viewHolder.cardLayout.setBackgroundResource(R.drawable.group_list_card_selected);
      LinearLayout.LayoutParams parrams =
          (LinearLayout.LayoutParams) viewHolder.cardLayout.getLayoutParams();
      parrams.setMargins(0, -8, 0, 0);
      viewHolder.cardLayout.setLayoutParams(parrams);
    } else {

      viewHolder.selectedGroupTextView.setVisibility(View.GONE);
      viewHolder.cardLayout.setBackgroundResource(R.drawable.group_list_card);
    }
  }

  protected View inflateLayout(ViewGroup parent) {
    LayoutInflater infalInflater =
        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return infalInflater.inflate(R.layout.groups_list_item, parent, false);
  }

  private class GroupsComparator implements Comparator<Group> {

    @Override
    public int compare(Group group, Group another) {

      // more unseen notifications sorts after fewer;
      // on a tie, an active group sorts after an inactive one
      int unseen = group.notification != null ? group.notification.unseenNotifications : 0;
      int anotherUnseen = another.notification != null ? another.notification.unseenNotifications : 0;
      int result;
      if (unseen > anotherUnseen) {

        result = 1;
      } else if (unseen < anotherUnseen) {

        result = -1;
      } else {

        // Two active or two inactive groups compare equal, and the stable sort keeps their
        // previous order.
        if (group.periodActive) {
          if (another.periodActive) {
            result = 0;
          } else {
            result = 1;
          }
        } else {
          result = another.periodActive ? -1 : 0;
        }
      }

      return result;
    }
  }

  /**
   * Clears in place, which also empties the caller's list when it was passed to setGroups.
   */
  public void clear() {
    groups.clear();
  }

  public ArrayList<Group> getAll() {
    return groups;
  }
}
