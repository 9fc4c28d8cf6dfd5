/*
 * Fills a view group with a collage of member profile photos, inflating a grid layout and loading
 * each member's first profile image into its slot.
 */
package com.privelia.android.utils;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privelia.android.Heaps;
import com.privelia.android.R;
import com.privelia.android.dao.DbUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Avatars {
    public static final int[] LAYOUTS = {
        R.layout.avatar_two_photos,
        R.layout.avatar_tree_photos,
        R.layout.avatar_four_photos
    };

    public static final int[] AVATAR_IDS = {
        R.id.avatar_photo_1,
        R.id.avatar_photo_2,
        R.id.avatar_photo_3,
        R.id.avatar_photo_4
    };

    /**
     * Indexed first by photo count and then by slot, so row 3 gives the three corner shapes used
     * by the three-photo layout.
     */
    public static final DisplayImageOptions[][] OPTIONS = {
        {},
        {Heaps.DISPLAY_IMAGE_OPTIONS_ONE},
        {Heaps.DISPLAY_IMAGE_OPTIONS_LEFT, Heaps.DISPLAY_IMAGE_OPTIONS_RIGHT },
        {Heaps.DISPLAY_IMAGE_OPTIONS_LEFT_TOP, Heaps.DISPLAY_IMAGE_OPTIONS_LEFT_BOTTOM, Heaps.DISPLAY_IMAGE_OPTIONS_RIGHT},
        {Heaps.DISPLAY_IMAGE_OPTIONS_LEFT_TOP, Heaps.DISPLAY_IMAGE_OPTIONS_LEFT_BOTTOM, Heaps.DISPLAY_IMAGE_OPTIONS_RIGHT_TOP, Heaps.DISPLAY_IMAGE_OPTIONS_RIGHT_BOTTOM}
    };

    public static void makeAvatar(ViewGroup view, List<DbUser> members) {
        int layout = members.size();

        // Any count other than two is treated as three. With five members, only the first three
        // photos are shown, using LAYOUTS[1] and OPTIONS[3].
        if (layout != 2) {
            layout = 3;
        }

        // the tag remembers which layout is inflated so it is only replaced when it changes
        if (!Integer.valueOf(layout).equals(view.getTag())) {
            view.removeAllViews();

            LayoutInflater.from(view.getContext()).inflate(LAYOUTS[layout - 2], view);

            view.setTag(layout);
        }

        for (int i = 0; i < layout; i++) {
            // Each shown member needs at least one profile image, since index 0 is read without a
            // check.
            ImageLoader.getInstance().displayImage(members.get(i).getProfileImages().get(0).getUrl(), (ImageView) view.findViewById(AVATAR_IDS[i]), OPTIONS[layout][i]);
        }
    }
}
