/*
 * Checks that two users built with the same ids but a different last name, birthday and bio are
 * equal and hash alike, so a hash set finds one by the other.
 */
package com.privelia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

public class UserTest {

    @Test
    public void usersEqualByFacebookIdAlsoHashAlike() {
        User user = new User("1", "Anna", "Berg", "1990-01-01T00:00:00", "Hi", "female", "100", null);
        User renamed = new User("1", "Anna", "Lind", null, null, "female", "100", null);

        assertEquals(user, renamed);
        assertEquals(user.hashCode(), renamed.hashCode());
        // A HashSet finds the bucket by hash code and then compares with equals, so both must
        // agree for contains to succeed.
        assertTrue(new HashSet<>(Collections.singleton(user)).contains(renamed));
    }
}
