/*
 * Static shortcuts for finding child views by id, reading tags, toggling visibility and setting
 * text on TextViews. Most take a root view and an id, look up the child with find and cast it to
 * the type the caller expects.
 */
package com.privelia.android.utils;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** View related helper methods */
public class Views {

    /** @return View with given @param id on given @param root */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, int id) {
        // The cast is unchecked: a wrong expected type fails with ClassCastException only where
        // the result is assigned, and a missing id gives null.
        return (T) root.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T> T tag(View root, int id) {
        return (T) root.getTag(id);
    }

    public static void visibility(View view, boolean visible) {
        // Hidden views use INVISIBLE, so they keep their layout space; gone removes that space.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void visibility(View root, int id, boolean visible) {
        visibility(Views.find(root, id), visible);
    }

    public static void visible(View root, int id) {
        visibility(root, id, true);
    }

    public static void invisible(View root, int id) {
        visibility(root, id, false);
    }

    public static void setText(View root, int id, CharSequence value) {
        ((TextView) find(root, id)).setText(value);
    }

    public static void setTextSize(View root, int id, float size) {
        ((TextView) find(root, id)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
    public static void setTextAndSize(View root, int id, CharSequence value, float size) {
        TextView textView = find(root, id);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public static void visible(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void gone(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }
}
