package com.privelia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privelia.android.model.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aGroupComesBackWithItsMembers() {
        DatabaseHelper db = db();
        db.insertGroup(GreenDaoTest.groups(GreenDaoTest.GROUPS).get(0));

        Group group = db.getGroupById("10");
        assertEquals(2, group.members.size());
        assertEquals("http://img/7.jpg", group.groupImage.get(0).getURL());
        db.deleteGroup("10");
        assertNull(db.getGroupById("10"));
    }
}
