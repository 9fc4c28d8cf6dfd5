/*
 * Parses a successful response body with Gson into a list of groups, then returns whatever
 * GreenDao.processGroups produces from that list.
 */
package com.privelia.android.utils.listeners;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ParserResponseListener} implementation for parsing a list of groups.
 */
public abstract class GetGroupsResponseListener extends ParserResponseListener<Group> {
    @Override
    protected ArrayList<Group> convert(String rowResponse) {
        // The anonymous TypeToken subclass keeps the generic List<Group> type, so Gson builds
        // Group objects rather than untyped maps.
        ArrayList<Group> groups = new Gson().fromJson(rowResponse, new TypeToken<List<Group>>() {}.getType());
        return GreenDao.processGroups(groups);
    }
}
