/*
 * Maps between the app's model objects and greenDAO entities, and stores and loads groups, users,
 * profile images, notifications and group-member links through the shared Heaps.daoSession. Writes
 * start in processGroups, which upserts the converted groups, rewrites the group-to-user link rows
 * and passes every member to processUsers, all inside one transaction. processUsers upserts the
 * users and replaces their profile images. Reads go through loadDbGroup, which fills the lazy
 * relations before newGroup turns the entity into a Group. Ids are decimal strings on the model
 * side and longs on the entity side.
 */
package com.privelia.android.database;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.privelia.android.Heaps;
import com.privelia.android.dao.DbEvent;
import com.privelia.android.dao.DbGroup;
import com.privelia.android.dao.DbGroupNotification;
import com.privelia.android.dao.DbGroupToDbUser;
import com.privelia.android.dao.DbGroupToDbUserDao;
import com.privelia.android.dao.DbProfileImage;
import com.privelia.android.dao.DbProfileImageDao;
import com.privelia.android.dao.DbUser;
import com.privelia.android.model.Event;
import com.privelia.android.model.Group;
import com.privelia.android.model.GroupNotification;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;
import com.privelia.android.utils.SettingsManager;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GreenDao {

	
	public static DbGroup newDbGroup(Group aGroup)
	{
		DbGroup group = new DbGroup();
		group.setState(aGroup.state);
		
		group.setLocation(aGroup.getLocation());
		group.setLatitude(aGroup.latitude);
		group.setLongitude(aGroup.longitude);
		group.setGroupType(aGroup.groupType);
		group.setCountryCode(aGroup.countryCode);
		group.setDescription(aGroup.description);
		
		// Only the first image's URL is kept, so a group with three images reads back from the
		// database with one; a null or empty list leaves the column null.
		if (aGroup.groupImage != null && aGroup.groupImage.size() > 0) 
		{
			group.setGroupImage(aGroup.groupImage.get(0).getURL());
		}
		
		group.setGroupTitle(aGroup.groupTitle);
		group.setIdString(aGroup.id);
		group.setAlternateTitle(aGroup.alternateTitle);
		group.setAvatar390(aGroup.avatar390);
		group.setPeriodActive(aGroup.periodActive);
		
		// Save the status and the period here.
		if (aGroup.status != null) {
			group.setStatus(aGroup.status.statusText);
		}
		// lastPeriod is written only when a period exists and has a lastActive value. Otherwise
		// the column keeps whatever the entity already holds.
		if (aGroup.period != null) {
			group.setPeriod(aGroup.period.period);
			if (aGroup.period.lastActive != null) {
				group.setLastPeriod(aGroup.period.lastActive);
			}
		}
		
		return group;
	}
	
	public static Group newGroup(DbGroup dbGroup)
	{
		// A null entity maps to null, so loadGroup and loadCurrentGroup return null for a missing
		// or unknown id instead of throwing.
		if (dbGroup == null)
			return null;
		Group group = new Group();
		group.id = dbGroup.getIdString();
		group.state = dbGroup.getState();
		group.setLocation(dbGroup.getLocation());
		group.latitude = dbGroup.getLatitude();
		group.longitude = dbGroup.getLongitude();
		group.groupType = dbGroup.getGroupType();
		group.countryCode = dbGroup.getCountryCode();
		group.description = dbGroup.getDescription();
		group.avatar390 = dbGroup.getAvatar390();
		group.periodActive = dbGroup.getPeriodActive();
		// A status object is always created, even when the stored text is null, so callers reading
		// group.status never see null here.
		group.status = newGroupStatus(dbGroup.getStatus());
		
		if (dbGroup.getGroupImage() != null) 
		{
			group.groupImage = Lists.newArrayList(newProfileImage(dbGroup.getGroupImage(), false));
		}
		
		group.groupTitle = dbGroup.getGroupTitle();
		group.alternateTitle = dbGroup.getAlternateTitle();
		if (dbGroup.getPeriod() != null) {
			group.period = new Group.GroupPeriod(dbGroup.getPeriod(), dbGroup.getLastPeriod());
		}
		
		// Collections2.transform returns a lazy view, so newArrayList copies it once into a real
		// list and every member is converted right away.
		group.members = Lists.newArrayList(Collections2.transform(dbGroup.getMembers(), new Function<DbUser, User>() {
			@Override
			public User apply(DbUser input) {
				return newUser(input);
			}
		}));
		
		// Load the notification info.
		if (dbGroup.getNotification().size() > 0) {
			group.notification = newGroupNotification(dbGroup.getNotification().get(0));
		}
		
		return group;
	}
	
	private static Event newEvent(DbEvent input)
	{
		return new Event(Long.toString(input.getId()), input.getDate());
	}
	
	public static DbUser newDbUser(User user)
	{
		DbUser dbUser = new DbUser();
		// A null or non-numeric user id makes parseLong throw NumberFormatException, which aborts
		// the surrounding transaction when called from processGroups.
		dbUser.setId(Long.parseLong(user.id));
		dbUser.setDescription(user.description);
		dbUser.setBirthDate(user.birthDate);
		dbUser.setBirthday(user.birthday);
		dbUser.setFb_id(user.fb_id);
		dbUser.setFirstName(user.firstName);
		dbUser.setGender(user.gender);
		dbUser.setLastName(user.lastName);
		dbUser.setLocale(user.locale);
		
		return dbUser;
	}
	
	public static User newUser(DbUser dbUser)
	{
		User user = new User();
		user.id = Long.toString(dbUser.getId());
		user.description = dbUser.getDescription();
		user.birthDate = dbUser.getBirthDate();
        user.birthday = dbUser.getBirthday();
		user.fb_id = dbUser.getFb_id();
		user.firstName = dbUser.getFirstName();
		user.lastName = dbUser.getLastName();
		user.gender = dbUser.getGender();
		user.locale = dbUser.getLocale();
		
		
		user.profileImages = Lists.newArrayList(Collections2.transform(dbUser.getProfileImages(), new Function<DbProfileImage, ProfileImage>() {

			@Override
			public ProfileImage apply(DbProfileImage input) {
				return newProfileImage(input.getUrl(), input.getIsProfile());
			}

		}));

		return user;
	}
	
	public static Group.GroupStatus newGroupStatus(String statusText) {
		return new Group.GroupStatus(statusText);
	}

	public static DbProfileImage newDbProfileImage(String userId, ProfileImage profileImage)
	{
		DbProfileImage dbProfileImage = new DbProfileImage();
		dbProfileImage.setUserId(Long.parseLong(userId));
		dbProfileImage.setIsProfile(profileImage.getIsProfile());
		dbProfileImage.setUrl(profileImage.getURL());
		return dbProfileImage;
	}
	
	public static ProfileImage newProfileImage(String url, boolean isProfile)
	{
		ProfileImage image = new ProfileImage(url);
		image.setIsProfile(isProfile);
		return image;
	}
	
	public static DbGroupNotification newDbGroupNotification(GroupNotification groupNotification) {
		DbGroupNotification dbGroupNotification = new DbGroupNotification();
		dbGroupNotification.setGroupId(Long.parseLong(groupNotification.groupId));
		dbGroupNotification.setNewMatches(groupNotification.newMatches);
		dbGroupNotification.setNewMessages(groupNotification.newMessages);
		dbGroupNotification.setTotalMatches(groupNotification.totalMatches);
		dbGroupNotification.setUnseenNotifications(groupNotification.unseenNotifications);
		
		return dbGroupNotification;
	}
	
	public static GroupNotification newGroupNotification(DbGroupNotification groupNotification) {
		GroupNotification notification = new GroupNotification();
		// The model id is taken from the notification row's own key, not from its group id.
		notification.id = Long.toString(groupNotification.getId());
		notification.newMatches = groupNotification.getNewMatches();
		notification.newMessages = groupNotification.getNewMessages();
		notification.totalMatches = groupNotification.getTotalMatches();
		notification.unseenNotifications = groupNotification.getUnseenNotifications();
		
		return notification;
	}
	
	
	
	public static DbGroup loadDbGroup(String aId)
	{
		// A null or empty id returns null before parsing, but any other non-numeric id still makes
		// parseLong throw.
		if (Strings.isNullOrEmpty(aId))
		{
			return null;
		}
		
		long groupId = Long.parseLong(aId);
		
		DbGroup group = Heaps.daoSession.getDbGroupDao().load(groupId);
		if (group != null)
		{
			// Calling the greenDAO to-many getters loads and caches each relation on the entity,
			// so the members, their images and the notifications are read now rather than on first
			// use later.
			for (DbUser user : group.getMembers()) {
				user.getProfileImages();	// Load up the profile images.
			}
			
			group.getNotification();		// Load up the notifications too.
		}
		
		return group;
	}
	
	public static Group loadGroup(String aId) {
		return newGroup(loadDbGroup(aId));
	}
	
	public static DbGroup loadCurrentDbGroup()
	{
		return loadDbGroup(SettingsManager.getInstance().getCurrentGroup());
	}
	
	public static Group loadCurrentGroup()
	{
		return newGroup(loadCurrentDbGroup());
	}
	
	/**
	 * deleteAll is false, so other groups are kept with their members. Only this group's
	 * group-to-user links are replaced.
	 */
	public static Group processGroup(final Group group) {
		// The one-element list goes through the same path as a full sync, with only the delete
		// scope narrowed.
		processGroups(Lists.newArrayList(group), false);
		return group;
	}
	/**
	 * With deleteAll true this is a full replace: any group or group-member link not in the given
	 * list is removed, e.g. stored groups 5 and 7 with input {7, 9} leave only 7 and 9.
	 */
	public static ArrayList<Group> processGroups(final ArrayList<Group> groups)
	{
		return processGroups(groups, true);
	}
	public static ArrayList<Group> processGroups(final ArrayList<Group> groups, final boolean deleteAll)
	{
		// Running in one transaction means a parse failure on any group or member rolls back the
		// group, link, user and image changes together.
		Heaps.daoSession.runInTx(new Runnable() {
			public void run() {
				// ImmutableList.copyOf forces the lazy transform, so each Group is converted to a
				// DbGroup exactly once before the insert.
				deleteAndInsertGroups(ImmutableList.copyOf(Collections2.transform(groups, new Function<Group, DbGroup>() {
					public DbGroup apply(Group input) {
						return newDbGroup(input);
					}
				})), deleteAll);
				
				List<User> users = new ArrayList<User>();
				List<DbGroupToDbUser> groupToUsers = new ArrayList<DbGroupToDbUser>();
				
				for (final Group group : groups) {
					if (!deleteAll) {
						// In partial mode this group's old link rows are deleted first, so members
						// who left since the last sync are unlinked while other groups' links
						// stay.
						Heaps.daoSession.getDbGroupToDbUserDao().queryBuilder().where(DbGroupToDbUserDao.Properties.GroupId.eq(Long.parseLong(group.id))).buildDelete().executeDeleteWithoutDetachingEntities();
					}
					// A user who belongs to several groups is collected once per group. The later
					// upsert by primary key keeps a single user row.
					users.addAll(group.members);
					groupToUsers.addAll(Collections2.transform(group.members, new Function<User, DbGroupToDbUser>() {
						public DbGroupToDbUser apply(User input) {
							DbGroupToDbUser dbGroupToDbUser = new DbGroupToDbUser();
							dbGroupToDbUser.setUserId(Long.parseLong(input.id));
							dbGroupToDbUser.setGroupId(Long.parseLong(group.id));

							return dbGroupToDbUser;
						}
					}));
				}
				deleteAndInsertGroupToUser(groupToUsers, deleteAll);
				processUsers(users);
			}
		});
		
		return groups;
	}
	
	public static void processUsers(final List<User> users)
	{
		// Users are never bulk-deleted: rows are replaced by id and users absent from the list
		// stay in the table.
		deleteAndInsertUsers(Collections2.transform(users, new Function<User, DbUser>() {
			public DbUser apply(User input) {
				return newDbUser(input);
			}
		}));
		List<DbProfileImage> profileImages = new ArrayList<DbProfileImage>();
		List<Long> userIds = new ArrayList<Long>();
		for (final User user : users) {
			userIds.add(Long.parseLong(user.id));
			// Each user's profileImages must be non-null, or transform throws a
			// NullPointerException. The images are tagged with the owning user's id.
			profileImages.addAll(Collections2.transform(user.profileImages, new Function<ProfileImage, DbProfileImage>() {
				public DbProfileImage apply(ProfileImage input) {
					return newDbProfileImage(user.id, input);
				}
			}));
		}
		// Only these users' images are replaced; other users keep theirs.
		Heaps.daoSession.getDbProfileImageDao().queryBuilder().where(DbProfileImageDao.Properties.UserId.in(userIds)).buildDelete().executeDeleteWithoutDetachingEntities();
		// The insert must follow the delete above, or it would add these users' new images beside
		// their old ones.
		deleteAndInsertProfileImages(profileImages);
	}
	
	public static <T> void deleteAndInsert(AbstractDao<T, Long> dao,
			Collection<T> items, boolean deleteAll) {
		// insertOrReplaceInTx upserts by primary key. With deleteAll false and stored keys 5 and
		// 7, inserting 7 and 9 keeps 5, replaces 7 and adds 9. With deleteAll true the table is
		// emptied first, so only 7 and 9 remain.
		if (deleteAll) {
			dao.deleteAll();
		}
		dao.insertOrReplaceInTx(items);		
	}
	
	public static void deleteAndInsertGroups(
			Collection<DbGroup> groups, boolean deleteAll) {
		deleteAndInsert(Heaps.daoSession.getDbGroupDao(), groups, deleteAll);
	}
	
	public static void deleteAndInsertUsers(Collection<DbUser> users) {
		deleteAndInsert(Heaps.daoSession.getDbUserDao(), users, false);
	}
	
	public static void deleteAndInsertGroupToUser(
			Collection<DbGroupToDbUser> items, boolean deleteAll) {
		deleteAndInsert(Heaps.daoSession.getDbGroupToDbUserDao(), items, deleteAll);
	}
	
	public static void deleteAndInsertProfileImages(
			Collection<DbProfileImage> profileImages) {
		deleteAndInsert(Heaps.daoSession.getDbProfileImageDao(), profileImages, false);
	}

    public static void deleteAndInsertGroupNotifications(Collection<DbGroupNotification> notifications) {
        // deleteAll is fixed to true, so after this call the notification table holds only the
        // given notifications.
        deleteAndInsert(Heaps.daoSession.getDbGroupNotificationDao(), notifications, true);
    }

}
