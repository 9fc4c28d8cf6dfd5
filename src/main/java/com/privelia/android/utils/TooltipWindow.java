package com.privelia.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privelia.android.R;

/**
 * A message bubble shown below a view. A touch on it or outside it closes it.
 */
public class TooltipWindow {

    private final PopupWindow mPopup;
    private final View mContent;

    public TooltipWindow(Context context, String message) {
        mContent = LayoutInflater.from(context).inflate(R.layout.tooltip_window, null);
        ((TextView) mContent.findViewById(R.id.tooltip_text)).setText(message);
        mPopup = new PopupWindow(mContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches reach the popup only when it has a background.
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(true);
        mContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTooltip();
            }
        });
    }

    public boolean isTooltipShown() {
        return mPopup.isShowing();
    }

    /**
     * Shows the bubble centred below anchor.
     */
    public void showToolTip(View anchor) {
        mContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        mPopup.showAsDropDown(anchor, (anchor.getWidth() - mContent.getMeasuredWidth()) / 2, 0);
    }

    public void dismissTooltip() {
        mPopup.dismiss();
    }
}
