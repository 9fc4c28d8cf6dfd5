/*
 * Builds a dialog without a title from the custom_dialog layout, fills in its title and message,
 * and exposes its three buttons as public fields. setType then shows either the got-it button or
 * the OK/Cancel pair, and callers attach their own click listeners to those fields.
 */
package com.privelia.android.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.privelia.android.R;

/**
 * A dialog with a title, a message and either one "got it" button (single) or OK and Cancel
 * (multiple). Callers set the buttons' click listeners.
 */
public class CustomDialog extends Dialog {

    public enum Type {single, multiple}

    public final TextView ok;
    public final TextView cancel;
    public final TextView gotit;

    public CustomDialog(Context context, String title, String message) {
        super(context);
        // This call must come before setContentView, because the window rejects feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        ((TextView) findViewById(R.id.custom_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.custom_dialog_message)).setText(message);
        ok = (TextView) findViewById(R.id.custom_dialog_ok);
        cancel = (TextView) findViewById(R.id.custom_dialog_cancel);
        gotit = (TextView) findViewById(R.id.custom_dialog_gotit);
    }

    public void setOkString(String text) {
        ok.setText(text);
    }

    public void setCancelString(String text) {
        cancel.setText(text);
    }

    /**
     * Until setType is called, each button keeps the visibility declared in the layout.
     */
    public void setType(Type type) {
        gotit.setVisibility(type == Type.single ? View.VISIBLE : View.GONE);
        ok.setVisibility(type == Type.multiple ? View.VISIBLE : View.GONE);
        cancel.setVisibility(type == Type.multiple ? View.VISIBLE : View.GONE);
    }
}
