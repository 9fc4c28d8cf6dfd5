/*
 * Binds a list of Match objects to share_item rows, each showing a group title, a rounded group
 * avatar and a share toggle icon. getView recycles rows through a ViewHolder kept in the view's
 * tag, and configureView fills whichever holder it gets. When a match has no party for its matched
 * group, the title is left empty and retrieveGroup fetches the group, writing its title back into
 * the row once it arrives. setHeaderView runs the same holder lookup and binding on a separate
 * header view, falling back to the locally stored current group.
 */
package com.privelia.android.utils.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.Match;
import com.privelia.android.model.Party;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ShareAdapter extends BaseAdapter {
    private ArrayList<Match> matches;
    private Context mContext;
    /**
     * Shared by every avatar load in this adapter; the displayer draws bitmaps with corners
     * rounded to an 8 pixel radius.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().
            displayer(new RoundedBitmapDisplayer(8)).
    build();

    public ShareAdapter(Context context, ArrayList<Match> matches) {
        this.matches = matches;
        mContext = context;
    }

    public int getCount() {
        return matches.size();
    }

    public Object getItem(int position) {
        return matches.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id and must use the
        // position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        Match m = matches.get(position);

        // A null convertView means no row is available for reuse, so one is inflated and gets a
        // new holder. Otherwise the holder that initViewHolder saved in the tag is reused, which
        // assumes every recycled view was built by this adapter.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.share_item, parent, false);
            vh = initViewHolder(convertView);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        configureView(vh, m);
        return convertView;
    }

    /**
     * Used for both list rows and the header. Each visible field is set on every call because a
     * recycled row may still show another match's title or icon.
     */
    private void configureView(ViewHolder vh, Match m) {
        // The match the row shows now, so that a fetch for an earlier one leaves the row alone.
        vh.names.setTag(m);
        if (m != null && (m.getPartyForMatchedGroup() != null)) {
            vh.names.setText(m.getPartyForMatchedGroup().getTitle());
        } else {
            vh.names.setText("");
            retrieveGroup(m, vh);
        }
        // Four drawables cover the cases: type "group_internal" picks the internal pair and any
        // other type the normal pair, while selected picks the toggled image within that pair.
        if (m.type.equalsIgnoreCase("group_internal")) {
            vh.shareButton.setImageDrawable(mContext.getResources().getDrawable(m.selected ? R.drawable.share_internal_toggled : R.drawable.share_internal_untoggled));
        } else {
            vh.shareButton.setImageDrawable(mContext.getResources().getDrawable(m.selected ? R.drawable.share_normal_toggled : R.drawable.share_normal_untoggled));
        }

        Party party = m.getPartyForMatchedGroup();
        // the party is missing while the matched group is still being retrieved
        if (party != null) {
            ImageLoader.getInstance().displayImage(party.avatar210, vh.groupImageView, options);
        }
    }

    /**
     * The header is shown only when both a match and a current group exist. Otherwise it is set to
     * GONE and nothing is bound.
     */
    public void setHeaderView(View view, Match m) {
        final Group g = GreenDao.loadCurrentGroup();

        if (m != null && g != null) {
            view.setVisibility(View.VISIBLE);
            ViewHolder vh = initViewHolder(view);
            // A match without a matched group gets the current group, so configureView has a group
            // to read. A group that is already set is left untouched.
            if (m.matchedGroup == null) {
                m.matchedGroup = g;
            }

            configureView(vh, m);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the row's child views once and stores the holder as the view's tag, so getView can
     * get it back when the view is reused.
     */
    private ViewHolder initViewHolder(View convertView) {
        ViewHolder vh = new ViewHolder();
        vh.names = (TextView) convertView.findViewById(R.id.names_in_the_group);
        vh.groupPhoto = (RelativeLayout) convertView.findViewById(R.id.groupPhoto);
        vh.groupImageView = (ImageView) convertView.findViewById(R.id.group_image_view);
        vh.textContainer = (LinearLayout) convertView.findViewById(R.id.group_list_textContainer);
        vh.root = (LinearLayout) convertView.findViewById(R.id.group_list_root);
        vh.shareButton = (ImageView) convertView.findViewById(R.id.share_check_box);

        convertView.setTag(vh);
        return vh;
    }

    /**
     * convert stores the parsed group in the database before passing it on. On success the title
     * goes into the holder captured at call time if that row still shows m. On failure the title
     * stays empty.
     */
    private void retrieveGroup(final Match m, final ViewHolder vh) {
        APICall.getGroup(mContext, new ParserResponseListener<Group>() {
            @Override
            protected ArrayList<Group> convert(String response) {
                Group g = new Gson().fromJson(response, Group.class);
                DatabaseHelper.getInstance(mContext).insertGroup(g);
                return Lists.newArrayList(g);
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> response) {
                // convert always wraps exactly one group, so index 0 is that group.
                Group g = response.second.get(0);
                // The group is stored on the match even when the row has since been rebound to
                // another match; only the visible text is guarded.
                m.matchedGroup = g;
                if (vh.names.getTag() == m)
                    vh.names.setText(g.getGroupTitle());
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Group>> response) {

            }
        }, m.getMatchedGroupId(), "", false);
    }

    /**
     * Child views found once per inflated row. configureView writes only names, groupImageView and
     * shareButton.
     */
    public static class ViewHolder {
        TextView names;
        RelativeLayout groupPhoto;
        ImageView groupImageView;
        LinearLayout textContainer;
        LinearLayout root;
        ImageView shareButton;
    }
}
