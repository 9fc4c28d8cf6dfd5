/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog (app requests only): a plain dialog with
 * the request's message, the user's friends to pick as recipients, and Send / Cancel. Send
 * reports a new request id under "request" and the picked ids under "to[0]", "to[1]", ...;
 * Cancel or Back reports a FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import org.json.JSONArray;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {

        private final Context mContext;
        private final Session mSession;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
            mSession = session;
            mParameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            // Of the parameters only "message" is used; others the SDK's dialog takes, such as
            // "to", "title" or "data", are ignored, and nothing is sent to the Graph API.
            return new WebDialog(mContext, mSession, mParameters.getString("message"), mListener);
        }
    }

    private WebDialog(Context context, Session session, String message, final OnCompleteListener listener) {
        super(context);
        TextView text = new TextView(context);
        text.setText(message);
        final FriendList friends = new FriendList(context, session);
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(v -> {
            dismiss();
            Bundle values = new Bundle();
            // The request id is made up from the current time in milliseconds, so no app request
            // exists behind it; the SDK's id comes from the request the server created.
            values.putString("request", String.valueOf(System.currentTimeMillis()));
            JSONArray to = friends.getCheckedFriends();
            for (int i = 0; i < to.length(); i++) {
                values.putString("to[" + i + "]", to.optJSONObject(i).optString("id"));
            }
            if (listener != null) {
                listener.onComplete(values, null);
            }
        });
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> cancel());
        setOnCancelListener(d -> {
            if (listener != null) {
                listener.onComplete(null, new FacebookOperationCanceledException("User canceled request"));
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel);
        buttons.addView(send);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(text);
        root.addView(friends, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }
}
