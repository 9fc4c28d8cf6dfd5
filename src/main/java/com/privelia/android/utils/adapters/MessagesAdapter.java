/*
 * Lays out the chat messages of a match as rows with sender avatar, text and time, putting the
 * current user's messages on the right, messages from the other party on the left, and other
 * members of the user's own party on the right only in a "group_match". addMessage skips messages
 * already held, and each notifyDataSetChanged sorts the list by time string and clears
 * loadingMore. When row 0 is drawn with at least 20 messages, loading allowed and no load pending,
 * the activity is asked for earlier messages, and loadingMore stays set until the next
 * notifyDataSetChanged. Avatars come from two maps of member id to image URL built in the
 * constructor from both groups.
 */
package com.privelia.android.utils.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privelia.android.ChatroomActivity;
import com.privelia.android.Heaps;
import com.privelia.android.R;
import com.privelia.android.model.Group;
import com.privelia.android.model.Match;
import com.privelia.android.model.Message;
import com.privelia.android.model.User;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MessagesAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * Share of settings_view_height used for imageSize.
     */
    private final float mult = 0.95f;
    private final float layoutCoef = 0.35f;

    private Context mContext;
    private List<Message> messages;
    private String currentUserId;
    private ChatroomActivity activity;
    private Match mMatch;
    private int currentGroupPartyId;
    /**
     * Gap between the avatar and the screen edge on the side it is aligned to.
     */
    private int smallMargin = 0;
    private int imageSize = 0;
    /**
     * Starts true so no load is requested before the first notifyDataSetChanged.
     */
    private boolean loadingMore = true;
    private boolean canLoad = true;
    /**
     * Prints day, full month name, and a 12-hour hour with minutes, without an AM/PM marker.
     */
    DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd MMMM, hh:mm").withLocale(Locale.US);
    /**
     * Reads ISO-style times with milliseconds and an offset.
     */
    DateTimeFormatter dtfIn = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
    private HashMap<Integer, String> myGroupUsers;
    private HashMap<Integer, String> otherGroupUsers;


    /**
     * The current group's party id in this match is parsed as an int, so a non-numeric value
     * throws NumberFormatException. imageSize is 0.95 of settings_view_height, e.g. 100 px gives
     * 95. When a group is missing, initUsersImages finishes the activity, yet the adapter is still
     * built with empty maps.
     */
    public MessagesAdapter(Context context, ChatroomActivity activity, Group group, Match currentMatch)
    {
        super();
        smallMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        mContext = context;
        messages = new ArrayList<>();
        currentUserId = SettingsManager.getInstance().getCurrentUserServerId();
        this.activity = activity;
        mMatch = currentMatch;
        currentGroupPartyId = Integer.parseInt(currentMatch.getGroupPartyId(SettingsManager.getInstance().getCurrentGroup()));
        imageSize = (int) (mContext.getResources().getDimension(R.dimen.settings_view_height)*mult);
        initUsersImages(group, currentMatch.matchedGroup);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * The sender decides the side, the bubble and whether the avatar is clickable; only avatars of
     * the other party react to taps.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null)
        {
            convertView = (LayoutInflater.from(mContext)).inflate
                    (R.layout.chat_list_item, parent, false);
            viewHolder = initViewHolder(convertView);
        }
        else
            viewHolder = (ViewHolder) convertView.getTag();
        Message message = messages.get(position);
        // the oldest loaded message is shown, so request earlier ones
        if(position == 0 && !loadingMore && messages.size()>19 && canLoad) {
            loadMore(message.time);
        }
        // currentUserId is parsed on every row, so a non-numeric stored id throws here.
        if(message.senderId == Integer.parseInt(currentUserId))
        {
            makeRelationsForGroup(viewHolder, true, true, message);
            viewHolder.userImage.setOnClickListener(null);
            Utilities.loadImageView(myGroupUsers.get(message.senderId), viewHolder.userImage);
        }
        else if(currentGroupPartyId != message.partyId) {
            makeRelationsForGroup(viewHolder, false, false, message);
            viewHolder.userImage.setOnClickListener(this);
            // A sender missing from the map yields null, which is passed on as it is.
            Utilities.loadImageView(otherGroupUsers.get(message.senderId), viewHolder.userImage);
        }
        else
        {
            makeRelationsForGroup(viewHolder, mMatch.type.equalsIgnoreCase("group_match"), false, message);
            viewHolder.userImage.setOnClickListener(null);
            Utilities.loadImageView(myGroupUsers.get(message.senderId), viewHolder.userImage);
        }
        return convertView;
    }

    @Override
    public void onClick(View v)
    {
        // Any tapped avatar opens the group view, whoever the sender is.
        activity.showGroup();
    }

    private ViewHolder initViewHolder(View convertView)
    {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.messageText = (TextView) convertView.findViewById(R.id.chat_messageText);
        viewHolder.userImage = (ImageView) convertView.findViewById(R.id.chat_userImage);
        viewHolder.timestampLabel = (TextView) convertView.findViewById(R.id.chat_sendedDate);
        convertView.setTag(viewHolder);
        return viewHolder;
    }

    private void loadMore(String time)
    {
        // The flag is set first so a redraw of row 0 before new data arrives does not request
        // again.
        loadingMore = true;
        activity.loadMoreMessages(time);
    }

    /**
     * Returns true when an equal message is already held and false when it was added. Nothing is
     * sorted or redrawn until notifyDataSetChanged is called.
     */
    public boolean addMessage(Message message)
    {
        boolean contains = true;
        if(!messages.contains(message)){
            contains = false;
            messages.add(message);
        }
        return contains;
    }

    /**
     * For an event group every member maps to the group's first image, otherwise to their own
     * profile image. A non-numeric member id throws NumberFormatException.
     */
    private void initUsersImages(Group myGroup, Group otherGroup)
    {
        myGroupUsers = new HashMap<>();
        otherGroupUsers = new HashMap<>();
        if(myGroup!=null && otherGroup!=null)
        {
            boolean isMyEvent = myGroup.groupType != null && myGroup.groupType.equalsIgnoreCase("event");
            for(User member : myGroup.members) {
                myGroupUsers.put(Integer.parseInt(member.id), isMyEvent ? myGroup.groupImage.get(0).getURL() : member.getProfileImage().getURL());
            }
            boolean isOtherEvent = otherGroup.groupType != null && otherGroup.groupType.equalsIgnoreCase("event");
            for(User member : otherGroup.members) {
                otherGroupUsers.put(Integer.parseInt(member.id), isOtherEvent ? otherGroup.groupImage.get(0).getURL() : member.getProfileImage().getURL());
            }
        }
        else
            activity.finish();
    }

    /**
     * Recycled rows keep their earlier layout rules, so all six alignment rules are cleared with 0
     * before one side is chosen. mainGroup puts the avatar right, with its margin on the right and
     * the text to its left, and mirrors this otherwise; myselfText picks the "You" label and the
     * own-bubble colors.
     */
    private void makeRelationsForGroup(ViewHolder viewHolder, boolean mainGroup, boolean myselfText, Message message)
    {
        ((RelativeLayout.LayoutParams)viewHolder.messageText.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
        ((RelativeLayout.LayoutParams)viewHolder.messageText.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
        ((RelativeLayout.LayoutParams)viewHolder.userImage.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        ((RelativeLayout.LayoutParams)viewHolder.userImage.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        ((RelativeLayout.LayoutParams)viewHolder.timestampLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT, 0);
        ((RelativeLayout.LayoutParams)viewHolder.timestampLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, 0);
        ((RelativeLayout.LayoutParams)viewHolder.userImage.getLayoutParams()).addRule((mainGroup ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT));
        ((RelativeLayout.LayoutParams)viewHolder.userImage.getLayoutParams()).setMargins(mainGroup ? 0 : smallMargin, 0, mainGroup ? smallMargin : 0, 0);
        ((RelativeLayout.LayoutParams)viewHolder.messageText.getLayoutParams()).addRule((mainGroup ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF), viewHolder.userImage.getId());
        ((RelativeLayout.LayoutParams)viewHolder.timestampLabel.getLayoutParams()).addRule(mainGroup ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT, viewHolder.messageText.getId());
        ((RelativeLayout.LayoutParams)viewHolder.timestampLabel.getLayoutParams()).addRule(RelativeLayout.BELOW, viewHolder.messageText.getId());
        // Media messages show no timestamp and no bubble. Expired media is drawn at alpha 127 of
        // 255, only above SDK 16, and any other message at 255.
        viewHolder.timestampLabel.setVisibility(message.hasMedia() ? View.GONE : View.VISIBLE);
        if(message.hasMedia())
        {
            boolean expired = message.isExpired();
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
                viewHolder.userImage.setImageAlpha(expired ? 127 : 255);
            viewHolder.messageText.setTextColor(expired ? activity.getResources().getColor(R.color.text_lightGrey) : activity.getResources().getColor(R.color.text_darkGrey));
            viewHolder.messageText.setBackgroundResource(android.R.color.transparent);
            // A live media message from the user with value "Sent A Photo" reads "You sent a
            // photo"; others get the sender's first name in front.
            String text = (expired) ? (message.media.get(0).contentType.equals("video/mp4") ? "This video expired" : "This photo expired") : (((myselfText) ? "You" : message.getSender(mContext).firstName) + " " + message.value.toLowerCase());
            viewHolder.messageText.setText(text);
            if(message.media.get(0).contentType.equalsIgnoreCase("image/jpeg"))
                ImageLoader.getInstance().loadImage(message.media.get(0).url, Heaps.DISPLAY_IMAGE_OPTIONS, null);
        }
        else
        {
            // A time not in the dtfIn layout makes parseDateTime throw IllegalArgumentException.
            String time = dtfOut.print(dtfIn.parseDateTime(message.time));
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
                viewHolder.userImage.setImageAlpha(255);
            viewHolder.timestampLabel.setText(time);
            viewHolder.messageText.setTextColor(activity.getResources().getColor(myselfText ? android.R.color.white : R.color.text_darkGrey));
            viewHolder.messageText.setBackgroundResource(myselfText ? R.drawable.message_background_own : R.drawable.message_background_other);
            viewHolder.messageText.setText(message.value);
        }
    }

    /**
     * Compares time strings as text, which follows time order when all strings share the dtfIn
     * layout and offset.
     */
    private class MessageComparator implements Comparator<Message>
    {
        @Override
        public int compare(Message lhs, Message rhs) {
            return lhs.time.compareTo(rhs.time);
        }
    }

    public void setCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
    }

    /**
     * Sorting here orders every refresh, and clearing loadingMore lets the next draw of row 0
     * request more messages.
     */
    @Override
    public void notifyDataSetChanged()
    {
        Collections.sort(messages, new MessageComparator());
        loadingMore = false;
        super.notifyDataSetChanged();
    }

    /**
     * Caches a chat row's three views on the row so recycled rows skip the lookups.
     */
    static class ViewHolder
    {
        ImageView userImage;
        TextView timestampLabel;
        TextView messageText;
    }
}
