/*
 * A transparent background removes the button frame. On each drawable state change, the image gets
 * a translucent dark filter while pressed and loses it otherwise.
 */
package com.privelia.android.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton without the button frame that darkens its image while pressed.
 */
public class TouchHighlightImageButton extends ImageButton {
    /**
     * This colour is black with alpha 0x40, about a quarter opaque. With SRC_ATOP it darkens only
     * the image's opaque pixels.
     */
    private static final int HIGHLIGHT = 0x40000000;

    public TouchHighlightImageButton(Context context) {
        this(context, null);
    }

    public TouchHighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(HIGHLIGHT, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
