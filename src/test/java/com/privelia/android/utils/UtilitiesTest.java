/*
 * Builds two bare users and checks that Utilities.newCreateGroupImagePhoto returns a result for
 * them when handed three image views, so the photo layout has more slots than the group has
 * members.
 */
package com.privelia.android.utils;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privelia.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /** The three-photo layout takes a group of two. */
    @Test
    public void theThreePhotoLayoutTakesTwoUsers() {
        Context context = RuntimeEnvironment.getApplication();
        List<User> users = new ArrayList<>();
        for (String id : new String[] {"2", "1"}) {
            User user = new User();
            user.id = id;
            users.add(user);
        }
        // Three views against the two users in the list; the same RelativeLayout is passed twice
        // below.
        ImageView[] views = {new ImageView(context), new ImageView(context), new ImageView(context)};
        RelativeLayout layout = new RelativeLayout(context);
        assertNotNull(Utilities.newCreateGroupImagePhoto(views, layout, layout, context, 400, 400, users, 2, ""));
    }
}
