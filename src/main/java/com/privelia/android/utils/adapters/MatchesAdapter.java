/*
 * Builds the rows of a list of matches, each showing the matched party's title, avatar, latest
 * message or match date, an unseen mark and a story button. setMatches takes the first match of
 * type "group_internal" out of the incoming list into the static internalChatroom and shows it in
 * a separate header row, then sorts the rest and stores them in the static matches list that every
 * row reads. For parties with media, a row starts a fetch of the chatroom media when the party's
 * last check is earlier than the latest message or the party holds no messages, and the party's
 * isLoading flag stops a second fetch while one runs. Tapping a story button finds its match from
 * the button's position tag, -1 meaning the header, and opens the photo viewer, preloading the
 * first image when it is not in the disk cache.
 */
package com.privelia.android.utils.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.Match;
import com.privelia.android.model.Message;
import com.privelia.android.model.Party;
import com.privelia.android.photos.ViewPhotosActivity;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class MatchesAdapter extends BaseAdapter implements View.OnClickListener{

    private        Context                          mContext;
    /**
     * Static, so the list is shared by every instance; the constructor replaces it with an empty
     * list, and onClick indexes into it by the row's tag.
     */
    public static ArrayList<Match>                  matches;
    /**
     * Set by setMatches and read by onClick for the header's tag of -1; when a later list has no
     * internal match this keeps the match from the earlier call.
     */
    public static Match                             internalChatroom;
    private       ListView                          mListView;
    private       ViewHolder                        headerViewHolder;
    /**
     * Prints the full month name, a two-digit day and a four-digit year in US English.
     */
    DateTimeFormatter dtfOut = DateTimeFormat.forPattern("MMMM dd, yyyy").withLocale(Locale.US);
    private GradientDrawable bgForMessages;
    private Handler handler;
    /**
     * Caches in memory and on disk, so a preloaded image is later found by the disk-cache check in
     * displayImage; RGB_565 stores 2 bytes per pixel.
     */
    private static final DisplayImageOptions preloadOptions;
    private DisplayImageOptions options;
    public boolean showEmptyBoxes = true;

    static
    {
        preloadOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * Resets the shared static matches list, so a new adapter drops rows left by an earlier one.
     * Avatars are drawn with corners rounded by 8 pixels.
     */
    public MatchesAdapter(Context context)
    {
        mContext = context;
        matches = new ArrayList<>();
        bgForMessages = (GradientDrawable) mContext.getResources().getDrawable(
                R.drawable.circle_shape_red);
        bgForMessages.setColor(mContext.getResources().getColor(R.color.red));
        handler = new Handler();
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(8)).build();
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Match getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * A recycled row keeps its holder and only gets a fresh story button tag, so a click resolves
     * to the row's new position; a new row gets its tag in initViewHolder. The text is the latest
     * message value, or, when there is none, the matched_on string filled with the formatted match
     * date.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        Match cMatch = matches.get(position);
        if (convertView == null)
        {
            convertView = (LayoutInflater.from(mContext)).inflate
                    (R.layout.matches_list_item, parent, false);
            viewHolder = initViewHolder(convertView, position);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.storyIndicator.setTag(position);
        }
        addGroupPhoto(cMatch, viewHolder, position);
        viewHolder.names.setText(cMatch.getPartyForMatchedGroup().getTitle());
        viewHolder.matchedText.setText(cMatch.latestMessage == null ? String.format(mContext.getString(R.string.matched_on), getFormatedMatchDate(cMatch.matchedOn)) : cMatch.latestMessage.value);
        return convertView;
    }

    private String getFormatedMatchDate(String matchedOn){
        // A matchedOn string not in the shared seconds format makes parseDateTime throw
        // IllegalArgumentException.
        return dtfOut.print(Utilities.dateFormaterWithSecond.parseDateTime(matchedOn));
    }

    /**
     * Shows the header only when an internal match is given and a current group is stored. The
     * header's holder gets tag -1 so onClick maps it to internalChatroom, and a missing
     * matchedGroup on the internal match is filled with the current group before the photo and
     * title are set.
     */
    public void setHeaderView(View header, Match internalMatch)
    {
        Group matchedGroup = GreenDao.loadCurrentGroup();
        if(internalMatch!=null && matchedGroup!=null)
        {
            header.setVisibility(View.VISIBLE);
            headerViewHolder = initViewHolder(header, -1);
            if(internalMatch.matchedGroup==null)
                internalMatch.matchedGroup = matchedGroup;
            addGroupPhoto(internalMatch, headerViewHolder, -1);
            headerViewHolder.names.setText(internalMatch.getPartyForMatchedGroup().getTitle());
            updateHeaderView(internalMatch);
        }
        else
            header.setVisibility(View.GONE);
    }

    /**
     * Needs setHeaderView to have shown the header first, because headerViewHolder is null until
     * then. Unlike a list row, the fallback text has no date, and the unseen mark depends only on
     * newMessages being above zero.
     */
    public void updateHeaderView(Match newMatch)
    {
        headerViewHolder.matchedText.setText(newMatch.latestMessage == null ? mContext.getString(R.string.matched_on_internal) : newMatch.latestMessage.value);
        setUnseenIndicatorVisible(headerViewHolder, newMatch.newMessages>0);
        notifyDataSetChanged();
    }

    /**
     * Removes at most one "group_internal" match, so the caller's list is changed, then sorts that
     * same list in place and keeps it as the adapter's data. The header is set before the rows are
     * swapped.
     */
    public void setMatches(ArrayList<Match> newMatches, View header)
    {
        for (int i = 0; i<newMatches.size(); i++)
        {
            if(newMatches.get(i).type.equalsIgnoreCase("group_internal"))
            {
                internalChatroom = newMatches.remove(i);
                break;
            }
        }
        setHeaderView(header, internalChatroom);
        Collections.sort(newMatches, new Match.MatchesComparator());
        matches = newMatches;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Tag -1 marks the header; any other tag is an index into matches, set in initViewHolder
        // or getView.
        Match currMatch = (((Integer)v.getTag()) == -1) ? internalChatroom : matches.get(((Integer)v.getTag()));
        Party party = currMatch.getPartyForMatchedGroup();
        displayImage(party);
    }

    /**
     * The viewer opens only once loading completes; on failure or cancel nothing opens after the
     * toast.
     */
    private void displayImageWithPreload(Message message, final Bundle bundle)
    {
        Toast.makeText(mContext, R.string.loading_message, Toast.LENGTH_SHORT).show();
        ImageLoader.getInstance().loadImage(message.media.get(0).url, preloadOptions, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                Intent photoIntent = new Intent(mContext, ViewPhotosActivity.class);
                photoIntent.putExtra("bundle", bundle);
                mContext.startActivity(photoIntent);
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Uses the party's messages from getMessages with true and falls back to the list from
     * getMessages with false. With no messages at all nothing opens. The viewer is started at once
     * when the first message's first media is video/mp4 or its URL is already in the disk cache,
     * otherwise the image is preloaded first. The bundle carries the list under "messages" and the
     * party id under "parcelable".
     */
    private void displayImage(Party party)
    {
        ArrayList<Message> messages = DatabaseHelper.getInstance(mContext).getMessages(party, true);
        if(messages.size()==0){
            messages = DatabaseHelper.getInstance(mContext).getMessages(party, false);
        }
        if(messages.size()!=0)
        {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("messages", messages);
            bundle.putInt("parcelable", party.partyId);
            if(messages.get(0).media.get(0).contentType.equals("video/mp4") || ImageLoader.getInstance().getDiskCache().get(messages.get(0).media.get(0).url).exists())
            {
                Intent photoIntent = new Intent(mContext, ViewPhotosActivity.class);
                photoIntent.putExtra("bundle", bundle);
                mContext.startActivity(photoIntent);
            }
            else
                displayImageWithPreload(messages.get(0), bundle);
        }
    }

    /**
     * Wires the story button to this adapter and tags it with the position (-1 for the header),
     * then stores the holder on the view so recycled views skip the lookups.
     */
    private ViewHolder initViewHolder(View convertView, int position)
    {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.names = (TextView) convertView.findViewById(R.id.names_in_the_group);
        viewHolder.groupPhoto = (FrameLayout) convertView.findViewById(R.id.groupPhoto);
        viewHolder.groupImageView = (ImageView) convertView.findViewById(R.id.group_image_view);
        viewHolder.unseenIndicator = (ImageView) convertView.findViewById(R.id.notifications_icon);
        viewHolder.textContainer = (LinearLayout) convertView.findViewById(R.id.group_list_textContainer);
        viewHolder.root = (LinearLayout) convertView.findViewById(R.id.group_list_root);
        viewHolder.matchedText = (TextView) convertView.findViewById(R.id.mathed_text);
        viewHolder.storyIndicator = (ImageButton) convertView.findViewById(R.id.story_indicator);
        viewHolder.storyIndicator.setOnClickListener(this);
        viewHolder.storyIndicator.setTag(position);
        convertView.setTag(viewHolder);
        return viewHolder;
    }

    private void addGroupPhoto(Match groupInfo, ViewHolder viewHolder, int position)
    {
        // Removes a child left by an earlier bind so a reused row does not keep it.
        if(viewHolder.groupPhoto.findViewById(R.id.unseen_messages)!=null)
            viewHolder.groupPhoto.removeView(viewHolder.groupPhoto.findViewById(R.id.unseen_messages));
        Party party = groupInfo.getPartyForMatchedGroup();
        // Recorded so the media callback can tell whether this row still shows the same party.
        viewHolder.party = party;
        boolean isInternal = groupInfo.type.equalsIgnoreCase("group_internal");
        if(party.hasMedia)
        {
            updatePhotos(party, isInternal, viewHolder);
            // A fetch starts only when none is running for the party and either its last check is
            // earlier than the latest message's timestamp or it holds no messages.
            if((!party.isLoading) && (party.getLastCheck(mContext).compareTo(groupInfo.latestMessage.getTimestamp()) < 0 || party.messages == null || party.messages.size()==0))
                getMedia(groupInfo.getChannelHash(), party, viewHolder, isInternal);
        }
        else
            viewHolder.storyIndicator.setVisibility(View.GONE);
        ImageLoader.getInstance().displayImage(party.avatar210, viewHolder.groupImageView, options);
        // The non-short-circuit | evaluates both sides; the mark shows when the match is not seen
        // or has new messages, e.g. seen with newMessages 2 still shows it.
        setUnseenIndicatorVisible(viewHolder, !groupInfo.seen | groupInfo.newMessages>0);
    }

    /**
     * isLoading is set before the request so other binds of the same party do not start a second
     * fetch. On failure only the flag is cleared, so a later bind can retry.
     */
    private void getMedia(String channelHash, final Party party, final ViewHolder viewHolder, final boolean isInternal)
    {
        party.isLoading = true;
        final DatabaseHelper helper = DatabaseHelper.getInstance(mContext);
        APICall.getChatroomMedia(mContext, new ParserResponseListener<Message>()
        {
            @Override
            protected ArrayList<Message> convert(String jsonString)
            {
                ArrayList<Message> parsedMessages = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray messages = jsonObject.getJSONArray("messages");
                    for(int i=0; i<messages.length(); i++)
                    {
                        Message message = new Gson().fromJson(messages.getJSONObject(i).toString(), Message.class);
                        parsedMessages.add(message);
                        // Each message is stored as soon as it is parsed, so after a JSON error
                        // the messages parsed so far stay in the database and are returned as a
                        // partial list.
                        helper.insertMessage(message, party.partyId, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return parsedMessages;

            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Message>> messagePair)
            {
                party.messages = messagePair.second;
                party.isLoading = false;
                party.setLastCheck(mContext);
                // A row that shows another party by now keeps that party's mark.
                if (viewHolder.party == party)
                    MatchesAdapter.this.updatePhotos(party, isInternal, viewHolder);
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Message>> messagePair)
            {
                party.isLoading = false;
            }
        }, channelHash);
    }

    /**
     * Picks one of four icons from whether the match is internal and whether getMessages(party,
     * true) returns any message, reading the database on each call.
     */
    private void updatePhotos(Party party, boolean isInternal, ViewHolder viewHolder)
    {
        boolean hasUnseen = DatabaseHelper.getInstance(mContext).getMessages(party, true).size() > 0;
        if(isInternal)
        {
            viewHolder.storyIndicator.setImageResource(hasUnseen ? R.drawable.share_internal_unseen : R.drawable.share_internal_seen);
        }
        else{
            viewHolder.storyIndicator.setImageResource(hasUnseen ? R.drawable.share_normal_unseen : R.drawable.share_normal_seen);
        }
        viewHolder.storyIndicator.setVisibility(View.VISIBLE);
    }


    private void setUnseenIndicatorVisible(ViewHolder viewHolder, boolean visible)
    {
        viewHolder.unseenIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Empties the shared list without notifying; the caller must call notifyDataSetChanged for the
     * list to redraw.
     */
    public void clear() { matches.clear(); }

    public void updateMatch(Match match, int matchPosition)
    {
        // Positions at or past the end are ignored; a negative position makes set throw
        // IndexOutOfBoundsException.
        if(matchPosition < matches.size()) {
            matches.set(matchPosition, match);
            notifyDataSetChanged();
        }
    }

    /**
     * Turns off the list's scrolling and animation drawing caches.
     */
    public void setListView(ListView mListView) {
        this.mListView = mListView;
        this.mListView.setScrollingCacheEnabled(false);
        this.mListView.setAnimationCacheEnabled(false);
    }

    /**
     * Holds a row's views plus the party it last showed, which getMedia's callback compares
     * against.
     */
    static class ViewHolder
    {
        LinearLayout textContainer;
        ImageView groupImageView, unseenIndicator;
        LinearLayout root;
        ImageButton storyIndicator;
        FrameLayout groupPhoto;
        TextView names, matchedText;
        Party party;
    }

}
