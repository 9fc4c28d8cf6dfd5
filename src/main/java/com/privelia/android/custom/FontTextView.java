package com.privelia.android.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView that can use a font from the app's assets.
 */
public class FontTextView extends TextView {
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses assets/fonts/&lt;name&gt;.ttf; each font is loaded once.
     */
    public void setFont(String name) {
        Typeface typeface = sTypefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + name + ".ttf");
            sTypefaces.put(name, typeface);
        }
        setTypeface(typeface);
    }
}
