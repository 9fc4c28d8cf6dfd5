/*
 * Builds the dialog's content in code: a FrameLayout holds a full-size, centre-cropped image and a
 * spinner centred over it. The spinner is added second, so it draws on top.
 */
package com.privelia.android.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A loading dialog in the given theme: a spinner over the preview image, if there is one.
 */
public class CustomProgressBar extends Dialog {

    public CustomProgressBar(Context context, int theme, Bitmap preview) {
        super(context, theme);
        FrameLayout root = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A null preview leaves the image view empty, so only the spinner shows against the
        // theme's background.
        image.setImageBitmap(preview);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(new ProgressBar(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }
}
