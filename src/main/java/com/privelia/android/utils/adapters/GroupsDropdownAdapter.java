/*
 * Reuses ListGroupsAdapter's rows in a dropdown with its own layout, selection styling and crop
 * image. It passes mult 0.75 and imageCoef 0.25 through the three-argument constructor, which
 * leaves smallMargin at 0, so on a 1080-pixel-wide screen the photo side is 1080 × 0.25 × 0.75 =
 * 202 pixels.
 */
package com.privelia.android.utils.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privelia.android.R;

public class GroupsDropdownAdapter extends ListGroupsAdapter {

  private Context mContext;

  public GroupsDropdownAdapter(Context context) {
    super(context, 0.75F, 0.25F);

    mContext = context;
  }

  @Override
  protected View inflateLayout(ViewGroup parent) {
    LayoutInflater infalInflater =
        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return infalInflater.inflate(R.layout.groups_dropdown_list_item, parent, false);
  }

  @Override
  protected void setSelectedGroup(ViewHolder viewHolder, boolean isGroupSelected) {

    if (isGroupSelected) {

      viewHolder.cardLayout.setBackgroundColor(mContext.getResources()
          .getColor(R.color.list_bg_selected));

      View selectedLine = viewHolder.root.findViewById(R.id.groups_dropdown_selectedLine);
      selectedLine.setVisibility(View.VISIBLE);
    } else {

      viewHolder.cardLayout.setBackgroundColor(Color.WHITE);

      View selectedLine = viewHolder.root.findViewById(R.id.groups_dropdown_selectedLine);
      selectedLine.setVisibility(View.GONE);
    }
  }

  @Override
  protected int getCropImageDrawable(boolean isSelected) {

    return isSelected ? R.drawable.image_grey_crop : R.drawable.image_crop;
  }
}
