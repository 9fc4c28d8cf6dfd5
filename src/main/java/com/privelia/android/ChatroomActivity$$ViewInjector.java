/*
 * Copies the chat screen's views into the activity's fields, and later clears them again. inject
 * looks up each view by its resource id through the finder, casts it to the field's declared type
 * and stores it. reset sets the same fields back to null.
 */
package com.privelia.android;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ChatroomActivity$$ViewInjector {
  /**
   * Each lookup is required. The finder gets a description of the field, which it uses in its
   * error when source has no view with that id. Each cast throws if the layout gives an id a view
   * of another type, such as a plain View where a ListView is expected.
   */
  public static void inject(ButterKnife.Finder finder, final com.privelia.android.ChatroomActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chatroom_list, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.chatroom_no_messages, "field 'noMessagesLayout'");
    target.noMessagesLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.chatroom_newmsg_text, "field 'mNewMessage'");
    target.mNewMessage = (EditText) view;
    view = finder.findRequiredView(source, R.id.chatroom_newmsg_send, "field 'mNewMessageSend'");
    target.mNewMessageSend = (TextView) view;
    view = finder.findRequiredView(source, R.id.chatroom_photoContainer, "field 'photoContainer'");
    target.photoContainer = (ImageView) view;
    view = finder.findRequiredView(source, R.id.you_matched_header, "field 'matchedHeader'");
    target.matchedHeader = (TextView) view;
    view = finder.findRequiredView(source, R.id.you_matched_body, "field 'matchedBody'");
    target.matchedBody = (TextView) view;
    view = finder.findRequiredView(source, R.id.chatroom_matched_date, "field 'matchedDate'");
    target.matchedDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.chatroom_toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.chatroom_toolbar_title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.takeImage, "field 'mTakeImageButton'");
    target.mTakeImageButton = (ImageView) view;
  }

  /**
   * Clears exactly the eleven fields that inject sets. After this the activity no longer holds the
   * views, and any field read afterwards is null.
   */
  public static void reset(com.privelia.android.ChatroomActivity target) {
    target.mListView = null;
    target.noMessagesLayout = null;
    target.mNewMessage = null;
    target.mNewMessageSend = null;
    target.photoContainer = null;
    target.matchedHeader = null;
    target.matchedBody = null;
    target.matchedDate = null;
    target.toolbar = null;
    target.title = null;
    target.mTakeImageButton = null;
  }
}
