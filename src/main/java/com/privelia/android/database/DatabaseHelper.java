/*
 * Keeps a local SQLite copy of groups, their member users and profile images, group events, public
 * events and the groups attending them, matches, chat messages and the media attached to messages,
 * through a SQLiteOpenHelper that getInstance shares. The newContentValues overloads flatten model
 * objects into rows, and the newX readers rebuild them from cursors by column position, with the
 * list readers closing the cursor. Inserts through queryInsert use CONFLICT_REPLACE, which turns
 * them into upserts on a primary or unique key. Writes that touch several tables run in
 * transactions, and these nest when one public method calls another. Reads that need related rows
 * make follow-up queries, so getGroupById loads public events, member ids, users and images in
 * separate steps. A schema change needs a new DATABASE_VERSION and a matching step in onUpgrade,
 * which ends by calling onCreate to add any table still missing.
 */
package com.privelia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.privelia.android.model.Event;
import com.privelia.android.model.Group;
import com.privelia.android.model.Match;
import com.privelia.android.model.Media;
import com.privelia.android.model.Message;
import com.privelia.android.model.Party;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.PublicEvent;
import com.privelia.android.model.Resource;
import com.privelia.android.model.User;
import com.privelia.android.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each helper caches the database it opens, so every call made on one instance uses one connection
 * and joins any transaction already begun on it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Padded with spaces on both sides so it can sit between "CREATE TABLE " and a table name; it
	 * lets every CREATE statement run again from onUpgrade without failing on tables that already
	 * exist.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static final String IF_NOT_EXISTS = " IF NOT EXISTS ";
	// Database Version
	private static final int DATABASE_VERSION = 29;
	// Database Name
	private static final String DATABASE_NAME = "contactsManager";
	// Table names
	public static final String TABLE_USER = "user_table";
	public static final String TABLE_GROUP = "group_table";
	public static final String TABLE_MATCH = "match_table";
	public static final String TABLE_GROUP2USER = "group2user_table";
	public static final String TABLE_MESSAGE = "message_table";
	public static final String TABLE_EVENT = "event_table";
	public static final String TABLE_PROFILE_IMAGE = "profile_image_table";
	public static final String TABLE_PUBLIC_EVENT = "public_event_table";
	/**
	 * The event column of this junction table is named KEY_PUBLIC_EVENT + "id", that is
	 * "public_eventid"; WHERE_PUBLIC_EVENT_ID and newContentValues(PublicEvent, String) build the
	 * same name.
	 */
	public static final String TABLE_GROUP_TO_PUBLIC_EVENT = "group_to_public_event_table";
	public static final String TABLE_MEDIA = "media_table";
	// Column names
	public static final String KEY_TITLE = "title";
	public static final String KEY_CAPTION = "caption";
	public static final String KEY_URL = "url";
	public static final String KEY_PREVIEW = "preview";
	public static final String KEY_CONTENT_TYPE = "contentType";
	public static final String KEY_TTL = "ttl";
	public static final String KEY_VIEW_TIME = "viewTime";
	public static final String KEY_CAPTION_Y = "captionY";
	public static final String KEY_ID = "id";
	public static final String KEY_FBID = "fb_id";
	public static final String KEY_FIRSTNAME = "first_name";
	public static final String KEY_LASTNAME = "last_name";
	public static final String KEY_VALUE = "value";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_MESSAGE_CHANNEL = "chat_message";
	public static final String KEY_FEEDBACK_CHANNEL = "chat_feedback";
	public static final String KEY_CHAT_CHANNEL = "chat_channel";
	public static final String KEY_MESSAGE_ID = "message_id";
	public static final String KEY_MATCHED_ON = "matched_on";
	public static final String KEY_CHATROOM_TYPE = "chatroom_type";
	public static final String KEY_CHATROOM_OWN_PARTY = "chatroom_own_party";
	public static final String KEY_OWN_GROUP_ID = "own_group_id";
	public static final String KEY_TAGS = "tags";
	/**
	 * The same column name holds the group id in the match table, the event table and both
	 * junction tables, so WHERE_GROUP_ID works on all of them.
	 */
	public static final String KEY_GROUP_ID = "matched_group_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_LOCATION_IDS = "location_ids";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_STATE = "state";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_TIME = "time";
	public static final String KEY_BIRTHDATE = "birthdate";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_PUBLIC_EVENT = "public_event";
	public static final String KEY_IS_PROFILE = "is_profile";
	public static final String KEY_IS_FROM_LIST = "is_from_list";
	public static final String GROUP_TYPE = "group_type";
	public static final String GROUP_TITLE = "title";
	public static final String GROUP_IMAGE = "images";
	public static final String KEY_PROMO_URL = "promo_url";
	public static final String KEY_BACKGROUND_URL = "background_url";
	public static final String KEY_SPINNER_URL = "spinner_url";
	public static final String KEY_COLOR_SCHEME = "color_scheme";
	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_END_DATE = "end_date";
	public static final String KEY_AVAILABILITY_START_DATE =
			"availability_start_date";
	public static final String KEY_AVAILABILITY_END_DATE = "availability_end_date";
	public static final String KEY_RADIUS = "radius";
	public static final String KEY_ASSIGN_ON_CREATE = "assign_on_create";
	public static final String KEY_WAS_SEEN = "was_seen";


	/**
	 * Suffix for a single bound equality; each WHERE_* string below is a column plus "=?" and
	 * takes its value from the query's selection arguments, so ids are never pasted into the SQL
	 * text.
	 */
	private static String EQUALS = "=?";
	private static String WHERE_ID = KEY_ID + EQUALS;
	private static String WHERE_USER_ID = KEY_USER_ID + EQUALS;
	private static String WHERE_GROUP_ID = KEY_GROUP_ID + EQUALS;
	private static String WHERE_PUBLIC_EVENT_ID =
			KEY_PUBLIC_EVENT + "id" + EQUALS;
	/**
	 * Created lazily in getInstance and kept for the life of the process.
	 */
	private static DatabaseHelper mInstance = null;

	/**
	 * On a freshly created database this column order fixes the cursor indices that getGroupById
	 * and getAllGroups read, id at 0 through latitude at 12, 13 columns in all. Readers split tags
	 * on commas, and images holds a single URL.
	 */
	public static final String CREATE_TABLE_GROUP =
			"CREATE TABLE " + IF_NOT_EXISTS + TABLE_GROUP + "(" +
			KEY_ID + " TEXT PRIMARY KEY UNIQUE," +
			KEY_DESCRIPTION + " TEXT," +
			KEY_LOCATION + " TEXT," +
			KEY_TAGS + " TEXT," +
			GROUP_TYPE + " TEXT," +
			GROUP_TITLE + " TEXT," +
			GROUP_IMAGE + " TEXT," +
			KEY_IS_FROM_LIST + " INTEGER," +
			KEY_LOCATION_IDS + " TEXT, " +
			KEY_STATE + " TEXT, " +
			KEY_COUNTRY + " TEXT, " +
			KEY_LONGITUDE + " TEXT, " +
			KEY_LATITUDE + " TEXT" +
			")";

	/**
	 * Seven columns in the order newUser reads them. fb_id is UNIQUE as well as id, so a REPLACE
	 * insert of a user whose fb_id matches another row removes that other row.
	 */
	public static final String CREATE_TABLE_USER = "CREATE TABLE " + IF_NOT_EXISTS + TABLE_USER + "(" +
			KEY_ID + " TEXT PRIMARY KEY UNIQUE," +
			KEY_FIRSTNAME + " TEXT," +
			KEY_LASTNAME + " TEXT," +
			KEY_BIRTHDATE + " TEXT," +
			KEY_DESCRIPTION + " TEXT," +
			KEY_GENDER + " TEXT," +
			KEY_FBID + " TEXT UNIQUE)";

	/**
	 * Each image belongs to a user through user_id; newProfileImage reads id, value and is_profile
	 * from columns 0 to 2, and getGroupById reads the owner from column 3.
	 */
	public static final String CREATE_TABLE_PROFILE_IMAGE = "CREATE TABLE " + IF_NOT_EXISTS + TABLE_PROFILE_IMAGE + "(" +
			KEY_ID + " TEXT PRIMARY KEY UNIQUE," +
			KEY_VALUE + " TEXT," +
			KEY_IS_PROFILE + " BOOLEAN," +
			KEY_USER_ID + " TEXT, " +
			"FOREIGN KEY (" + KEY_USER_ID + ") REFERENCES " + TABLE_USER + " (" + KEY_ID + ")" +
			")";

	/**
	 * user_id holds the sender id as an integer. On a database upgraded across version 28,
	 * chatroom_own_party and was_seen are appended by ALTER TABLE in the reverse of this order,
	 * which is why the readers look them up by name.
	 */
	public static final String CREATE_TABLE_MESSAGE = "CREATE TABLE " + IF_NOT_EXISTS + TABLE_MESSAGE + "(" +
			KEY_ID + " TEXT PRIMARY KEY UNIQUE," +
			KEY_VALUE + " TEXT," +
			KEY_TIME + " TEXT," +
			KEY_USER_ID + " INTEGER," +
			KEY_WAS_SEEN + " BOOLEAN, " +
			KEY_CHATROOM_OWN_PARTY + " INTEGER, " +
			"FOREIGN KEY (" + KEY_USER_ID + ") REFERENCES " + TABLE_USER + " (" + KEY_ID + ")" +
			")";

	/**
	 * value holds the event's date (see newContentValues(Event, String)); matched_group_id links
	 * the event to its group, and deleteGroup removes events through it.
	 */
	public static final String CREATE_TABLE_EVENT = "CREATE TABLE " + IF_NOT_EXISTS +
			TABLE_EVENT + "(" +
			KEY_ID + " TEXT PRIMARY KEY UNIQUE," +
			KEY_VALUE + " TEXT," +
			KEY_GROUP_ID + " TEXT, " +
			"FOREIGN KEY (" + KEY_GROUP_ID + ") REFERENCES " + TABLE_GROUP + " (" + KEY_ID + ")" +
			")";

	/**
	 * Keyed by chat_channel, so storing a match with a known channel replaces the earlier row.
	 * own_group_id records the group the match was stored for, and getAllMatches filters on it.
	 */
	public static final String CREATE_TABLE_MATCH = "CREATE TABLE " + IF_NOT_EXISTS + TABLE_MATCH + "(" +
			KEY_CHAT_CHANNEL + " TEXT PRIMARY KEY UNIQUE," +
			KEY_GROUP_ID + " TEXT," + // this is the group which match is created with
			KEY_MESSAGE_CHANNEL + " TEXT," +
			KEY_FEEDBACK_CHANNEL + " TEXT," +
			KEY_MESSAGE_ID + " TEXT," +
			KEY_MATCHED_ON + " TEXT," +
			KEY_CHATROOM_TYPE + " TEXT," +
			KEY_CHATROOM_OWN_PARTY + " TEXT," +
			KEY_OWN_GROUP_ID + " TEXT" +
			")";

	/**
	 * With an autoincrement id plus UNIQUE(group, user), a repeated pair written through
	 * queryInsert replaces the old row and gets a new id, while a plain insert of a repeated pair
	 * is rejected.
	 */
	public static final String CREATE_TABLE_GROUP2USER = "CREATE TABLE " + IF_NOT_EXISTS + TABLE_GROUP2USER + "(" +
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_GROUP_ID + " TEXT," +
			KEY_USER_ID + " TEXT," +
			"UNIQUE(" + KEY_GROUP_ID + "," + KEY_USER_ID + ") " +
			"FOREIGN KEY (" + KEY_GROUP_ID + ") REFERENCES " + TABLE_GROUP + " (" + KEY_ID + ")," +
			" FOREIGN KEY (" + KEY_USER_ID + ") REFERENCES " + TABLE_USER + " (" + KEY_ID + ")" +
			")";

	/**
	 * newPublicEvent reads these 15 columns by position, so reordering them here must be matched
	 * there and in newContentValues(PublicEvent).
	 */
	public static final String CREATE_TABLE_PUBLIC_EVENT = "CREATE TABLE " + IF_NOT_EXISTS + TABLE_PUBLIC_EVENT + "(" +
			KEY_ID + " TEXT PRIMARY KEY UNIQUE," +
			KEY_TITLE + " TEXT," +
			KEY_PROMO_URL + " TEXT," +     // image
			KEY_BACKGROUND_URL + " TEXT," + // image
			KEY_SPINNER_URL + " TEXT," +    // image
			KEY_COLOR_SCHEME + " TEXT," +
			KEY_LONGITUDE + " TEXT, " +
			KEY_LATITUDE + " TEXT, " +
			KEY_START_DATE + " TEXT," +
			KEY_END_DATE + " TEXT," +
			KEY_AVAILABILITY_START_DATE + " TEXT," +
			KEY_AVAILABILITY_END_DATE + " TEXT, " +
			KEY_RADIUS + " INT, " + 
			KEY_WAS_SEEN + " BOOLEAN, " +
			KEY_ASSIGN_ON_CREATE + " BOOLEAN" +
			")";

	/**
	 * Links groups to the public events they attend; UNIQUE on the pair keeps at most one row per
	 * group and event.
	 */
	public static final String CREATE_TABLE_GROUP_TO_PUBLIC_EVENT = "CREATE TABLE " + IF_NOT_EXISTS + TABLE_GROUP_TO_PUBLIC_EVENT + "(" +
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_GROUP_ID + " TEXT," +
			KEY_PUBLIC_EVENT + "id" + " TEXT," +
			"UNIQUE(" + KEY_GROUP_ID + "," + KEY_PUBLIC_EVENT + "id" + ") " +
			"FOREIGN KEY (" + KEY_GROUP_ID + ") REFERENCES " + TABLE_GROUP + " (" + KEY_ID + ")," +
			" FOREIGN KEY (" + KEY_PUBLIC_EVENT + "id" + ") REFERENCES " + TABLE_PUBLIC_EVENT + " (" + KEY_ID + ")" +
			")";

	/**
	 * The url is the primary key and id holds the owning message's id, so a message can have
	 * several media rows but a url belongs to one message only; storing the same url under another
	 * message moves it there by replacement. getMedia reads columns 1 to 7 by position.
	 */
	public static final String CREATE_TABLE_MEDIA ="CREATE TABLE " + IF_NOT_EXISTS + TABLE_MEDIA + "(" +
            KEY_ID + " TEXT, " +
            KEY_URL + " TEXT PRIMARY KEY UNIQUE," +
            KEY_CONTENT_TYPE + " TEXT," +
            KEY_PREVIEW + " TEXT," +
            KEY_CAPTION + " TEXT," +
            KEY_TTL + " INTEGER, " +
			KEY_VIEW_TIME + " INTEGER," +
			KEY_CAPTION_Y + " INTEGER" +
            ");";


	//------------------------------------------------------------------------------------------------
	//	CORE
	//------------------------------------------------------------------------------------------------

	private static <T> List<T> listOf(T... items) {
		// Fixed-size list view over the arguments, used to hand a single user to updateUsers and
		// deleteUsers.
		return Arrays.asList(items);
	}

	/**
	 * Collects each resource's id in list order; an empty list gives an empty array, which
	 * queryDeleteIn turns into a no-op.
	 */
	private static String[] ids(List<? extends Resource> resources) {
		String[] ids = new String[resources.size()];
		for (int i = 0; i < resources.size(); i++) {
			ids[i] = resources.get(i).id;
		}
		return ids;
	}

	/**
	 * Builds "key IN (?,?,...)" with one mark per id; the caller must bind exactly ids.size()
	 * values after any earlier parameters, as deleteNotRelevantToGroup and getGroupById do.
	 */
	private static String sqlIn(String key, Set<String> ids) {
		return key + " IN (" + placeholders(ids.size()) + ")";
	}

	/**
	 * For count 3 this gives "?,?,?": a comma goes before every mark except the first. A count of
	 * 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Reads column 0 of every row into a set, so duplicate values collapse, and closes the cursor,
	 * so callers need not close it.
	 */
	private static Set<String> ids(Cursor cursor) {
		Set<String> strings = new HashSet<>(cursor.getCount());
		while (cursor.moveToNext()) {
			strings.add(cursor.getString(0));
		}
		cursor.close();
		return strings;
	}

	/**
	 * Only joins the parts; values must be bound through rawQuery arguments that match the "?"
	 * marks in where.
	 */
	public static String sqlSelect(String what, String table, String where) {
		return "SELECT " + what + " FROM " + table + " WHERE " + where;
	}

	public static String sqlSelect(String table, String where) {
		return sqlSelect("*", table, where);
	}

	public static String sqlSelectIds(String table, String where) {
		return sqlSelect(KEY_ID, table, where);
	}

	/**
	 * Synchronized so concurrent first calls create a single helper; storing the application
	 * context keeps a short-lived context such as an activity from being held by the shared
	 * helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context ctx){
		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	private Context mContext;

	/**
	 * Opening is deferred: SQLiteOpenHelper creates or upgrades the file only on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Runs SELECT * FROM table WHERE where with values bound in order; the caller owns the
	 * returned cursor and must close it, which each newXs reader does.
	 */
	private Cursor querySelect(String table, String where, String... values) {
		return getReadableDatabase().rawQuery(sqlSelect(table, where), values);
	}

	/**
	 * CONFLICT_REPLACE deletes any row that clashes on the primary key or a UNIQUE column and then
	 * inserts the new one, so this is an upsert; it returns the new row id, or -1 when an error
	 * occurred.
	 */
	private long queryInsert(String table, ContentValues values) {
		return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the number of rows deleted; params bind the "?" marks in where in order.
	 */
	private int queryDelete(String table, String where, String... params) {
		return getWritableDatabase().delete(table, where, params);
	}

	/**
	 * Skips the query and returns 0 when ids is empty; a single id uses field=?, and more use an
	 * IN list, so ids {a, b, c} become "field IN (?,?,?) " bound to a, b and c.
	 */
	private int queryDeleteIn(String table, String field, String[] ids) {
		switch (ids.length) {
			case 0: return 0;
			case 1: return queryDelete(table, field + EQUALS, ids);
			default: return queryDelete(table, field + " IN (" + placeholders(ids.length) + ") ", ids);
		}
	}

	/**
	 * True when any row of the table has this id. Callers pass one id, which matches the single
	 * mark in WHERE_ID, and the cursor is closed before returning.
	 */
	private boolean queryExists(String table, String... keys) {
		Cursor cursor = getReadableDatabase().rawQuery(sqlSelectIds(table, WHERE_ID), keys);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	//------------------------------------------------------------------------------------------------
	//	MAIN
	//------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All tables are created in one transaction, so a failure leaves none of them behind;
		// because of IF NOT EXISTS, onUpgrade can call this method again to add only the tables
		// that are missing.
		db.beginTransaction();
		try {
			db.execSQL(CREATE_TABLE_GROUP);
			db.execSQL(CREATE_TABLE_PROFILE_IMAGE);
			db.execSQL(CREATE_TABLE_USER);
			db.execSQL(CREATE_TABLE_MESSAGE);
			db.execSQL(CREATE_TABLE_EVENT);
			db.execSQL(CREATE_TABLE_MATCH);
			db.execSQL(CREATE_TABLE_GROUP2USER);
			db.execSQL(CREATE_TABLE_PUBLIC_EVENT);
			db.execSQL(CREATE_TABLE_GROUP_TO_PUBLIC_EVENT);
            db.execSQL(CREATE_TABLE_MEDIA);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The blocks are cumulative, so a database at version 17 runs the steps for below 18, below
	 * 19, below 20, below 24, below 28 and below 29 in that order. Steps with several statements
	 * are wrapped in a transaction, so their columns are added together or not at all. A new
	 * DATABASE_VERSION needs its own block here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 16) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + GROUP_TYPE + " TEXT");
				db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + GROUP_TITLE + " TEXT");
				db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + GROUP_IMAGE + " TEXT");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 18) {
			db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + KEY_LOCATION_IDS + " TEXT");
		}
		if (oldVersion < 19) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + KEY_STATE + " TEXT");
				db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + KEY_COUNTRY + " TEXT");
				db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + KEY_LONGITUDE + " TEXT");
				db.execSQL("ALTER table " + TABLE_GROUP + " ADD " + KEY_LATITUDE + " TEXT");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 20) {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_TABLE_PUBLIC_EVENT);
				db.execSQL(CREATE_TABLE_GROUP_TO_PUBLIC_EVENT);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 24) {
			db.beginTransaction();
			try {
				// The match table is dropped and rebuilt, which discards stored matches. The
				// rebuilt table already has own_group_id, so the next step runs for exactly
				// version 24.
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_MATCH + "'");
				db.execSQL(CREATE_TABLE_MATCH);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Only version 24 gets own_group_id by ALTER TABLE, because versions below 24 got it from
		// the rebuild above and adding it twice would make ALTER TABLE fail on a duplicate column.
		if (oldVersion == 24) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER table " + TABLE_MATCH + " ADD " + KEY_OWN_GROUP_ID + " TEXT");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 28) {
			db.beginTransaction();
			try {
				// ALTER TABLE appends these columns after the existing ones in this order, which
				// is the reverse of CREATE_TABLE_MESSAGE, so the readers fetch them with
				// getColumnIndex.
				db.execSQL("ALTER table " + TABLE_MESSAGE + " ADD " + KEY_CHATROOM_OWN_PARTY + " TEXT");
				db.execSQL("ALTER table " + TABLE_MESSAGE + " ADD " + KEY_WAS_SEEN + " BOOLEAN");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 29) {
			db.beginTransaction();
			try {
				// The media table is replaced with the current schema, so media stored before
				// version 29 is discarded.
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_MEDIA + "'");
				db.execSQL(CREATE_TABLE_MEDIA);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Creates any table that is still missing; existing tables stay as they are because every
		// CREATE uses IF NOT EXISTS.
		onCreate(db);
	}

	//Clear the db
	public void clearDatabase() {
		// Removes every row from all ten tables in one transaction but keeps the schema, so the
		// database stays at the current version.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_GROUP, null, null);
			db.delete(TABLE_PROFILE_IMAGE, null, null);
			db.delete(TABLE_MESSAGE, null, null);
			db.delete(TABLE_USER, null, null);
			db.delete(TABLE_MATCH, null, null);
			db.delete(TABLE_EVENT, null, null);
			db.delete(TABLE_GROUP2USER, null, null);
			db.delete(TABLE_PUBLIC_EVENT, null, null);
			db.delete(TABLE_GROUP_TO_PUBLIC_EVENT, null, null);
			db.delete(TABLE_MEDIA, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	//------------------------------------------------------------------------------------------------
	//	PROFILE IMAGE
	//------------------------------------------------------------------------------------------------

	public void insertProfileImage(ProfileImage image, String user_id) {
		// Upsert keyed by the image id, or by its URL when the id is null (see
		// newContentValues(ProfileImage, String)), with the image tied to user_id.
		queryInsert(TABLE_PROFILE_IMAGE, newContentValues(image, user_id));
	}

	/**
	 * Null when no row has this id; otherwise the first image rebuilt from the result.
	 */
	public ProfileImage getProfileImageById(String id) {
		return firstOrNull(newProfileImages(querySelect(TABLE_PROFILE_IMAGE, WHERE_ID, id)));
	}

	/**
	 * Every image whose user_id matches, in the order SQLite returns them; an empty list when
	 * there are none.
	 */
	public ArrayList<ProfileImage> getUsersProfileImages(String userid) {
		return newProfileImages(querySelect(TABLE_PROFILE_IMAGE, WHERE_USER_ID, userid));
	}

	/**
	 * Same upsert as insertProfileImage, so the row with the same id is replaced.
	 */
	public void updateProfileImage(ProfileImage profileImage, String user_id) {
		insertProfileImage(profileImage, user_id);
	}

	public void deleteProfileImage(String imageid) {
		queryDelete(TABLE_PROFILE_IMAGE, WHERE_ID, imageid);
	}

	//------------------------------------------------------------------------------------------------
	//	EVENT
	//------------------------------------------------------------------------------------------------

	public void insertEvent(Event e, String groupid, SQLiteDatabase db) {
		// Upserts the event row by id under groupid. Writes go through getWritableDatabase(), the
		// helper's cached connection, so calls from insertEvents join its open transaction.
		queryInsert(TABLE_EVENT, newContentValues(e, groupid));
	}

	/**
	 * Upserts the public event by id and replaces all of its columns, was_seen included.
	 */
	public void insertPublicEvent(PublicEvent e, SQLiteDatabase db) {
		queryInsert(TABLE_PUBLIC_EVENT, newContentValues(e));
	}

	/**
	 * Marks the group as attending the event by upserting a junction row; repeating the call
	 * replaces the same pair instead of adding a second row.
	 */
	public void attendPublicEvent(PublicEvent e, String groupId, SQLiteDatabase db) {
		queryInsert(TABLE_GROUP_TO_PUBLIC_EVENT, newContentValues(e, groupId));
	}

	/**
	 * Arguments bind in the order of the where clause: eventId to public_eventid, then groupId to
	 * matched_group_id.
	 */
	public void leavePublicEvent(String eventId, String groupId, SQLiteDatabase db) {
		queryDelete(TABLE_GROUP_TO_PUBLIC_EVENT, WHERE_PUBLIC_EVENT_ID + " AND " + WHERE_GROUP_ID, eventId, groupId);
	}

	/**
	 * Every stored public event, whether or not any group attends it; newPublicEvents reads the
	 * cursor and closes it.
	 */
	public ArrayList<PublicEvent> getPublicEvents() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_PUBLIC_EVENT;
		Cursor cursor = db.rawQuery(selectQuery, null);

		return newPublicEvents(cursor);
	}

	public ArrayList<PublicEvent> getPublicEventsByGroupId(String groupId) {
		// a null id never matches any row
		if (groupId == null) {
			return new ArrayList<>();
		}
		// SELECT * puts the pe columns before the gp columns, so the first 15 columns belong to
		// the public event and newPublicEvent can read them by the same positions as for the plain
		// table.
		String selectQ = "SELECT * FROM " + TABLE_PUBLIC_EVENT + " pe " +
				"INNER JOIN " + TABLE_GROUP_TO_PUBLIC_EVENT + " gp " +
				"ON gp." + KEY_PUBLIC_EVENT + "id" + "=pe." + KEY_ID +
				" WHERE gp." + KEY_GROUP_ID + " = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQ, new String[]{groupId});

		return newPublicEvents(cursor);
	}

	/**
	 * Only a message id not yet stored is written, so the seen and own-party values of an existing
	 * row are kept. The first media item is stored beside it under the message id; message.media
	 * must hold at least one item, since the media ContentValues read index 0.
	 */
	public void insertMessage(Message message, int ownParty, boolean wasSeen) {
		if (!queryExists(TABLE_MESSAGE, message.id)) {
			queryInsert(TABLE_MESSAGE, newContentValues(message, ownParty, wasSeen));
			queryInsert(TABLE_MEDIA, newContentValues(message.media, message.id));
		}
	}

	/**
	 * Changes only was_seen on the row with the message's id; nothing changes when that id is not
	 * stored.
	 */
	public void setMessageSeen(Message message, boolean seen) {
		getReadableDatabase().update(TABLE_MESSAGE, newContentValues(seen), KEY_ID + EQUALS, new String[]{message.id});
	}

	/**
	 * Same upsert as insertEvent, replacing the row with this id.
	 */
	public void updateEvent(Event e, String groupid) {
		queryInsert(TABLE_EVENT, newContentValues(e, groupid));
	}

	public void deleteEvent(String id) {
		queryDelete(TABLE_EVENT, WHERE_ID, id);
	}


	//------------------------------------------------------------------------------------------------
	//	USER
	//------------------------------------------------------------------------------------------------

	public void insertUser(User user) {
		// Delegates to updateUsers, so the user's stored images are replaced by
		// user.profileImages.
		updateUsers(listOf(user));
	}

	/**
	 * All inserts run in one transaction: if any insert throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back every event of this call. An empty list commits
	 * nothing.
	 */
	public void insertEvents(ArrayList<Event> events, String groupId) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Event event : events) {
				insertEvent(event, groupId, db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same id lookup as queryExists, on the event table.
	 */
	public boolean checkIfEventExist(String id, SQLiteDatabase db) {
		return queryExists(TABLE_EVENT, id);
	}

	/**
	 * Looks up the id that SettingsManager holds for the current user; null when that user is not
	 * stored.
	 */
	public User getCurrentUser() {
		return getUserById(SettingsManager.getInstance().getCurrentUserServerId());
	}

	// Returns null if user does not exist
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public User getUserById(String id) {
		// newUsers gives the user an empty image list; it is replaced here by a separate query on
		// the profile image table.
		User user = firstOrNull(newUsers(querySelect(TABLE_USER, WHERE_ID, id)));
		if (user != null) {
			user.profileImages = getUsersProfileImages(id);
		}
		return user;
	}

	public void getAllUsers() {
			SQLiteDatabase database = this.getReadableDatabase();
			String selectQeury = "SELECT * FROM " + TABLE_USER + " users INNER JOIN " + TABLE_PROFILE_IMAGE + " photos ON photos." + KEY_USER_ID + "=users.id";
			Cursor cursor = database.rawQuery(selectQeury, null);
			ArrayList<ProfileImage> photos = new ArrayList<>();
			// 0 - id
			// 1 - first name
			// 2 - last name
			// 3 - date of birth
			// 4 - description
			// 5 - gender
			// 6 - fb id
			// 7 - photo id
			// 8 - photo value
			// 9 - photo state

			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String firstName = cursor.getString(1);
				String lastName = cursor.getString(2);
				String dateOfBirth = cursor.getString(3);
				String description = cursor.getString(4);
				String gender = cursor.getString(5);
				String fbId = cursor.getString(6);
				String photoId = cursor.getString(7);
				String photoValue = cursor.getString(8);
				boolean photoState = cursor.getInt(9) == 0 ? false : true;
				photos.add(new ProfileImage(photoId, photoValue, photoState));
				User user = new User(id, firstName, lastName, dateOfBirth, description, gender, fbId, null);
			}

			cursor.close();
	}

	public void updateUser(User user) {
		updateUsers(listOf(user));
	}

	/**
	 * Removes the user row and every image owned by that user.
	 */
	public void deleteUser(User user) {
		deleteUsers(listOf(user));
	}

	public boolean checkIfUserExist(String id) {
		return queryExists(TABLE_USER, id);
	}

	public boolean checkIfPhotoExist(String id) {
		return queryExists(TABLE_PROFILE_IMAGE, id);
	}

	public boolean checkIfGroupExist(String groupId) {
		return queryExists(TABLE_GROUP, groupId);
	}

	/**
	 * Parameters arrive as (groupId, userId) but are bound as userId then groupId, matching
	 * WHERE_USER_ID AND WHERE_GROUP_ID.
	 */
	public void deletetUser2GroupRelation(String groupId, String userId) {
		queryDelete(TABLE_GROUP2USER, WHERE_USER_ID + " AND " + WHERE_GROUP_ID, userId, groupId);
	}

	/**
	 * The ids are user ids: every image whose user_id is among them is deleted, not the images
	 * whose own ids match.
	 */
	private void deleteImages(String[] ids) {
		queryDeleteIn(TABLE_PROFILE_IMAGE, KEY_USER_ID, ids);
	}

	/**
	 * Images of all listed users are deleted first, then each user row is upserted and its current
	 * images reinserted, so an image missing from profileImages is gone afterwards. Everything
	 * runs in one transaction, nested in the caller's when called from insertGroup or updateGroup;
	 * u.profileImages must not be null.
	 */
	public void updateUsers(List<User> users) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			deleteImages(ids(users));
			for (User u : users) {
				queryInsert(TABLE_USER, newContentValues(u));
				for (ProfileImage image : u.profileImages) {
					queryInsert(TABLE_PROFILE_IMAGE, newContentValues(image, u.id));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Both deletes share one transaction; an empty list deletes nothing because queryDeleteIn
	 * returns early.
	 */
	public void deleteUsers(List<User> users) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String[] ids = ids(users);
			queryDeleteIn(TABLE_USER, KEY_ID, ids);
			deleteImages(ids);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	//------------------------------------------------------------------------------------------------
	//	MATCH
	//------------------------------------------------------------------------------------------------

	public void insertMatch(Match match, String groupId) {
		// Upserts one row keyed by the match's channel hash and records groupId as own_group_id,
		// which getAllMatches uses to find it for that group.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			queryInsert(TABLE_MATCH, newContentValues(match, groupId));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Selects messages stored with this party id in chatroom_own_party and, when onlyUnseen is
	 * set, with was_seen 0. Messages without media rows are left out, so each returned message has
	 * at least one media item.
	 */
	public ArrayList<Message> getMessages(Party party, boolean onlyUnseen) {
		ArrayList<Message> messages = new ArrayList<>();

		// With onlyUnseen true the clause reads "chatroom_own_party=? AND was_seen = 0", with the
		// party id bound as text.
		String where = KEY_CHATROOM_OWN_PARTY + EQUALS + (onlyUnseen ? " AND " + KEY_WAS_SEEN + " = 0" : "");
		Cursor cursor = querySelect(TABLE_MESSAGE, where, Integer.toString(party.partyId));

		// 0 - id
		// 1 - message content
		// 2 - time
		// 3 - user id which sent this message
		// 4 - was seen
		// 5 - if message was mine (from which party)

		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String messageContent = cursor.getString(1);
				String time = cursor.getString(2);
				int senderId = cursor.getInt(3);
				// was_seen and chatroom_own_party are found by name because their positions differ
				// between created and upgraded tables.
				boolean wasSeen = cursor.getInt(cursor.getColumnIndex(KEY_WAS_SEEN)) == 0 ? false : true;
				int ownParty = cursor.getInt(cursor.getColumnIndex(KEY_CHATROOM_OWN_PARTY));
				Message message = new Message(id, messageContent, time, senderId, ownParty, wasSeen);
				message.media = getMedia(message);
				if (message.media.size() > 0) {
					messages.add(message);
				}
			}
			cursor.close();
		}

		return messages;
	}

	/**
	 * Fetches every media row whose id column holds this message's id; each Media is built with a
	 * final false flag, and the list is empty when the message has no media.
	 */
	public ArrayList<Media> getMedia(Message message) {
		ArrayList<Media> mediaArray = new ArrayList<>();

		Cursor cursor = querySelect(TABLE_MEDIA, KEY_ID + EQUALS, message.id);

		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			while (cursor.moveToNext()) { // column 0 is the message id, which we already have
				String url = cursor.getString(1);
				String contentType = cursor.getString(2);
				String previewUrl = cursor.getString(3);
				String caption = cursor.getString(4);
				int ttl = cursor.getInt(5);
				int viewTime = cursor.getInt(6);
				int captionY = cursor.getInt(7);
				mediaArray.add(new Media(url, contentType, previewUrl, caption, ttl, viewTime, captionY, false));
			}
			cursor.close();
		}

		return mediaArray;
	}

	// get all matches for own groupId
	public ArrayList<Match> getAllMatches() {
		// Starts as null and stays null when the current group has no stored matches, so callers
		// must handle null as well as an empty list; skipping group_internal rows can also leave
		// the list empty.
		ArrayList<Match> matches = null;
		String ownGroupId = SettingsManager.getInstance().getCurrentGroup();
		Cursor cursor = querySelect(TABLE_MATCH, KEY_OWN_GROUP_ID + EQUALS, ownGroupId);
		// 0 - chat channel hash
		// 1 - id of matched group
		// 2 - message channel hash
		// 3 - feedback channel hash
		// 4 - id of latest message
		// 5 - matched on
		// 6 - type of chatroom
		// 7 - own party

		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			matches = new ArrayList<>();

			while (cursor.moveToNext()) {
				String type = cursor.getString(6);
				// equalsIgnoreCase is called on the stored type, so a row's chatroom_type must not
				// be null.
				if (!type.equalsIgnoreCase("group_internal")) {
					String hash = cursor.getString(0);
					String matchedGroupId = cursor.getString(1);
					String messageChannel = cursor.getString(2);
					String feedbackChannel = cursor.getString(3);
					String latestMessage = cursor.getString(4);
					String matchedOn = cursor.getString(5);
					String ownParty = cursor.getString(7);
					Group thisGroup = getGroupById(matchedGroupId);
					// The stored hash gets the "chatroom_" prefix back; the matched group comes
					// from getGroupById and is null when that group is not stored.
					Match match = new Match("chatroom_" + hash, messageChannel, feedbackChannel, matchedOn, type, ownParty, latestMessage, matchedGroupId, thisGroup);
					matches.add(match);
				}
			}
			cursor.close();
		}

		return matches;
	}

	// get one match by chat channel
	public Match getMatch(String chatchannel) {
		// Null when no row has this channel; otherwise the first row is read, and the given
		// channel with "chatroom_" in front becomes the match id.
		Match match;
		Cursor cursor = querySelect(TABLE_MATCH, KEY_CHAT_CHANNEL + EQUALS, chatchannel);

		if (cursor.getCount() == 0) {
			cursor.close();
			match = null;
		} else {
			cursor.moveToNext();
			String matchedGroupId = cursor.getString(1);
			String messageChannel = cursor.getString(2);
			String feedbackChannel = cursor.getString(3);
			String latestMessage = cursor.getString(4);
			String matchedOn = cursor.getString(5);
			String type = cursor.getString(6);
			String ownParty = cursor.getString(7);
			Group thisGroup = getGroupById(matchedGroupId);
			cursor.close();
			match = new Match("chatroom_" + chatchannel, messageChannel, feedbackChannel, matchedOn, type, ownParty, latestMessage, matchedGroupId, thisGroup);
		}

		return match;
	}


	//------------------------------------------------------------------------------------------------
	//	GROUP
	//------------------------------------------------------------------------------------------------

	public void insertGroup(Group group) {
		// The group row, its member users with their images and one junction row per member are
		// written in one transaction; updateUsers opens a nested transaction, and a failure inside
		// it rolls back the whole group insert. Junction rows for users who are no longer members
		// stay; updateGroup removes them.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			queryInsert(TABLE_GROUP, newContentValues(group));
			updateUsers(group.members);
			for (User u : group.members) {
				queryInsert(TABLE_GROUP2USER, newContentValues(group.id, u.id));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Like insertGroup, but it first removes junction rows for users of this group who are not in
	 * group.members, so the stored membership ends up equal to the list.
	 */
	public void updateGroup(Group group) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			queryInsert(TABLE_GROUP, newContentValues(group));

			String groupId = group.id;
			String[] groupIdArg = {groupId};
			// Runs before the member inserts, so the stale set is worked out from the old
			// membership; user rows and images of removed members stay in their tables.
			deleteNotRelevantToGroup(db, TABLE_GROUP2USER, KEY_USER_ID, groupIdArg, group.members);
			updateUsers(group.members);
			for (User u : group.members) {
				queryInsert(TABLE_GROUP2USER, newContentValues(group.id, u.id));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads every field value stored for the group, drops the ids of relevant, and deletes the
	 * rows for the rest. With stored users a, b and c and members a and c, {b} is left, so it
	 * deletes where matched_group_id=? AND user_id IN (?) with args [groupId, b]. A null relevant
	 * list deletes all of the group's rows.
	 */
	private void deleteNotRelevantToGroup(SQLiteDatabase db, String table, String field, String[] groupIdArg, List<? extends Resource> relevant) {
		Cursor others = db.query(table, new String[]{field}, WHERE_GROUP_ID, groupIdArg, null, null, null);
		Set<String> ids = ids(others);
		if (ids.isEmpty()) return;

		if (relevant != null) {
			for (Resource resource : relevant) {
				ids.remove(resource.id);
			}
		}
		if (ids.isEmpty()) return;

		// The group id goes first because WHERE_GROUP_ID comes before the IN list in the clause;
		// the set's ids then fill the IN marks.
		List<String> args = new ArrayList<>(Arrays.asList(groupIdArg));
		args.addAll(ids);
		db.delete(table, WHERE_GROUP_ID + " AND " + sqlIn(field, ids), args.toArray(new String[args.size()]));
	}

	/**
	 * Deletes by the id that SettingsManager holds as the current group.
	 */
	public void deleteCurrentGroup() {
		deleteGroup(SettingsManager.getInstance().getCurrentGroup());
	}

	public void deleteGroup(Group group) {
		deleteGroup(group.id);
	}

	/**
	 * Deletes the group row, its membership rows and its events together. User rows, profile
	 * images, matches and the group's public-event links stay in place.
	 */
	public void deleteGroup(String groupId) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			queryDelete(TABLE_GROUP, WHERE_ID, groupId);
			queryDelete(TABLE_GROUP2USER, WHERE_GROUP_ID, groupId);
			queryDelete(TABLE_EVENT, WHERE_GROUP_ID, groupId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Counts groups by loading their ids and reading the cursor size.
	 */
	public int getGroupCount() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT id FROM " + TABLE_GROUP, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public boolean isCurrentGroupExists() {
		return checkIfGroupExist(SettingsManager.getInstance().getCurrentGroup());
	}

	/**
	 * A plain insert, not an upsert: a pair already present breaks the UNIQUE constraint, and
	 * SQLiteDatabase.insert then returns -1 instead of throwing.
	 */
	public void insertGroup2UserRelation(String groupId, String userId) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_GROUP2USER, null, newContentValues(groupId, userId));
	}

	/**
	 * Writes only id, value, time and sender, with no media row; chatroom_own_party and was_seen
	 * stay NULL, so the party filter in getMessages never selects these rows. An id already stored
	 * makes the insert fail with -1.
	 */
	public void insertMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, message.id);
		values.put(KEY_VALUE, message.value);
		values.put(KEY_TIME, message.time);
		values.put(KEY_USER_ID, message.senderId);

		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_MESSAGE, null, values);
	}

	/**
	 * Returns the newest message sent by this user, or null when there is none. The stored user_id
	 * is parsed with Integer.parseInt, so it must hold a decimal integer.
	 */
	public Message getLatestMessageForUser(String userid) {
		boolean wasSeen;
		Message message = null;
		// The sort key uses characters 1-4, 6-7 and 9-10 of time, so it assumes a "YYYY-MM-DD..."
		// prefix. Messages from the same day are then ordered by the whole time string.
		String selectQuery = "SELECT * FROM " + TABLE_MESSAGE
				+ " WHERE " + KEY_USER_ID + "=?"
				// this removes all delimiters when ordering the date so ordering is right
				+ " ORDER BY substr(" + KEY_TIME + ",1,4)||substr(" + KEY_TIME + ",6,2)||substr(" + KEY_TIME + ",9,2) DESC, " + KEY_TIME + " DESC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, new String[]{userid});


		// moveToFirst is false on an empty result, which leaves message null; only the top row of
		// the sorted result is read.
		if (c.moveToFirst()) {
			String id = c.getString(0);
			String messageConent = c.getString(1);
			String time = c.getString(2);
			String messagerId = c.getString(3);
			wasSeen = c.getInt(c.getColumnIndex(KEY_WAS_SEEN)) == 0 ? false : true;
			int ownParty = c.getInt(c.getColumnIndex(KEY_CHATROOM_OWN_PARTY));

			message = new Message(id, messageConent, time, Integer.parseInt(messagerId), ownParty,
					wasSeen);
		}
		c.close();
		return message;
	}

	/**
	 * Null when the current group id from SettingsManager has no stored row.
	 */
	public Group getCurrentGroup() {
		return getGroupById(SettingsManager.getInstance().getCurrentGroup());
	}

	/**
	 * Builds the group in steps: the group row, its public events, the member ids from the
	 * junction table, the user rows for those ids and finally all of their profile images, grouped
	 * per user. Returns null when no group row has this id.
	 */
	public Group getGroupById(String id) {
		Group group;
		Cursor cursor = querySelect(TABLE_GROUP, WHERE_ID, id);
		// 0 - id
		// 1 - group description
		// 2 - group location
		// 3 - group tags
		// 4 - group type
		// 5 - title
		// 6 - images
		// 7 - is from list
		// 8 - Location ids
		// 9 - state
		// 10 - country
		// 11 - longitude
		// 12 - latitude

		if (cursor.getCount() == 0) {
			cursor.close();
			group = null;
		} else {
			cursor.moveToNext();
			String groupId = cursor.getString(0);
			String description = cursor.getString(1);
			String location = cursor.getString(2);
			String tags = cursor.getString(3);
			String type = cursor.getString(4);
			String title = cursor.getString(5);
			String images = cursor.getString(6);
			// newContentValues(Group) stores is_from_list as 1 or 0, so any nonzero value reads as
			// true.
			boolean isFromList = cursor.getInt(7) != 0;
			String state = cursor.getString(9);
			String country = cursor.getString(10);
			String longitude = cursor.getString(11);
			String latitude = cursor.getString(12);

			cursor.close();

			// Tags are split on commas into a mutable list, so "a,b" gives [a, b]; a NULL column
			// gives a null list rather than an empty one.
			ArrayList<String> tagsList = tags != null ? new ArrayList<>(Arrays.asList(tags.split(","))) : null;
			group = new Group(groupId, description, location, tagsList,
					null, null, null, null,
					type, title, images,
					state, country, longitude, latitude,
					getPublicEventsByGroupId(groupId)); // get the public events for this group
			group.isFromList = isFromList;

			// Selects user_id from the group-to-user table for this group; ids(...) reads and
			// closes that cursor, and duplicate ids collapse.
			String query = sqlSelect(KEY_USER_ID, TABLE_GROUP2USER, WHERE_GROUP_ID);
			SQLiteDatabase db = getReadableDatabase();

			// Get user ids in this group
			Set<String> userIds = ids(db.rawQuery(query, new String[]{id}));
			// The same set feeds both IN lists below, so the number of marks from sqlIn always
			// equals the number of bound ids.
			String[] userIdArgs = userIds.toArray(new String[userIds.size()]);
			// Now convert user ids to User objects
			String sql = sqlSelect(TABLE_USER, sqlIn(KEY_ID, userIds));
			group.members = newUsers(db.rawQuery(sql, userIdArgs));

			// Get Profile images for users
			sql = sqlSelect(TABLE_PROFILE_IMAGE, sqlIn(KEY_USER_ID, userIds));
			cursor = db.rawQuery(sql, userIdArgs);
			// Column 3 of a profile image row is its user_id, which keys the multimap; each image
			// row is read with newProfileImage.
			Multimap<String, ProfileImage> images2users =
					HashMultimap.create(userIds.size(), cursor.getCount());
			while (cursor.moveToNext()) { // For each image row
				// 3 - user id which is owner of the image
				images2users.put(cursor.getString(3), newProfileImage(cursor));
			}
			cursor.close();

			// Each member's images are added to the empty list newUser gave it; get on the
			// multimap returns an empty collection for a user without images, so that list stays
			// empty.
			for (User u : group.members) {
				u.profileImages.addAll(images2users.get(u.id));
			}
		}

		return group;
	}

	/**
	 * Linear scan that compares ids with equals; a null or empty list gives false. Each resource's
	 * id must be non-null.
	 */
	private boolean contains(ArrayList<? extends Resource> recourses, String id) {
		if (recourses == null || recourses.isEmpty()) return false;
		for (Resource res : recourses) {
			if (res.id.equals(id)) return true;
		}
		return false;
	}

	/**
	 * Builds every group and its members from one left-joined query (group, membership, user,
	 * profile image), which yields one row per image of each member and one row with NULL user
	 * columns for a group without members. Public events and each member's images are then loaded
	 * by separate queries per group and per user.
	 */
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public List<Group> getAllGroups() {
		String selectQuery = "SELECT * FROM " + TABLE_GROUP + " groupTable " +
				"LEFT JOIN " + TABLE_GROUP2USER + " AS juncTable " +
				"ON juncTable." + KEY_GROUP_ID + "=" + "groupTable." + KEY_ID +
				" LEFT JOIN " + TABLE_USER + " AS userTable " +
				"ON juncTable." + KEY_USER_ID + "=userTable." + KEY_ID +
				" LEFT JOIN " + TABLE_PROFILE_IMAGE + " profileTable " +
				"ON profileTable." + KEY_USER_ID + "=userTable." + KEY_ID + ";";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		ArrayList<Group> groups = new ArrayList<>();
		ArrayList<User> usersForThisGroup = new ArrayList<>();
		Group group = null;
		while (cursor.moveToNext()) {
			// A row opens a new Group when none exists yet or when its group id differs from the
			// last one added; rows of one group are merged only when they arrive one after
			// another, and usersForThisGroup is reset for each new group.
			if (cursor.getString(0) != null && !contains(groups, cursor.getString(0)) || groups.isEmpty() || !groups.get(groups.size() - 1).id.equals(cursor.getString(0))) {
				String id = cursor.getString(0);
				String description = cursor.getString(1);
				String location = cursor.getString(2);
				String tags = cursor.getString(3);
				String type = cursor.getString(4);
				String title = cursor.getString(5);
				String images = cursor.getString(6);
				String state = cursor.getString(9);
				String country = cursor.getString(10);
				String longitude = cursor.getString(11);
				String latitude = cursor.getString(12);

				ArrayList<String> tagsList = tags != null ? new ArrayList<>(Arrays.asList(tags.split(","))) : null;

				group = new Group(id, description, location, tagsList, null, null,
						null, null, type, title, images,
						state, country, longitude, latitude,
						getPublicEventsByGroupId(id)); // get the public events for this group
				group.members = new ArrayList<>();
				groups.add(group);
				usersForThisGroup.clear();
			}

			// With the schema from onCreate, the join puts the 13 group columns at 0 to 12, the 3
			// membership columns at 13 to 15 and the user columns at 16 to 22, so 16 is the user
			// id.
			String id = cursor.getString(16);
			// Skips rows whose user id is NULL, which is a group without members, and repeats of a
			// user already added, which occur once for each extra profile image of that user.
			if (id == null || !usersForThisGroup.isEmpty() && (usersForThisGroup.get(usersForThisGroup.size() - 1).id.equals(id) || contains(usersForThisGroup, id))) {
				continue;
			}
			String firstName = cursor.getString(17);
			String lastName = cursor.getString(18);
			String birthday = cursor.getString(19);
			String description2 = cursor.getString(20);
			String gender = cursor.getString(21);
			String fbId = cursor.getString(22);
			User tmpUser = new User(id, firstName, lastName, birthday, description2, gender, fbId, null);
			// Images come from their own query rather than from the joined columns 23 onward, so
			// each member is added once with all of its images.
			tmpUser.profileImages = getUsersProfileImages(id);
			usersForThisGroup.add(tmpUser);
			group.members.add(tmpUser);
		}
		cursor.close();
		return groups;
	}

	/**
	 * Holds only was_seen, as 1 or 0, for the update in setMessageSeen.
	 */
	public static ContentValues newContentValues(boolean wasSeen) {
		ContentValues values = new ContentValues();
		values.put(KEY_WAS_SEEN, wasSeen ? 1 : 0);
		return values;
	}

	/**
	 * Only the first media item is stored, so mediaArray must not be empty. The message id fills
	 * the id column, and the url is the key.
	 */
	public static ContentValues newContentValues(ArrayList<Media> mediaArray, String messageId) {
		Media media = mediaArray.get(0);
		ContentValues values = new ContentValues();
		values.put(KEY_ID, messageId);
		values.put(KEY_URL, media.url);
		values.put(KEY_CONTENT_TYPE, media.contentType);
		values.put(KEY_PREVIEW, media.preview);
		values.put(KEY_CAPTION, media.caption);
		values.put(KEY_TTL, media.ttl);
		values.put(KEY_VIEW_TIME, media.viewTime);
		values.put(KEY_CAPTION_Y, media.captionY);
		return values;
	}

	/**
	 * was_seen is stored as 1 or 0, and ownParty as the integer that getMessages reads back and
	 * filters on.
	 */
	public static ContentValues newContentValues(Message message, int ownParty, boolean wasSeen) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, message.id);
		values.put(KEY_VALUE, message.value);
		values.put(KEY_TIME, message.time);
		values.put(KEY_USER_ID, message.senderId);
		values.put(KEY_WAS_SEEN, wasSeen ? 1 : 0);
		values.put(KEY_CHATROOM_OWN_PARTY, ownParty);
		return values;
	}

	/**
	 * The id falls back to the image URL when profileImage.id is null; Guava's firstNonNull throws
	 * NullPointerException when both are null.
	 */
	public static ContentValues newContentValues(ProfileImage profileImage, String userId) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, MoreObjects.firstNonNull(profileImage.id, profileImage.getURL()));
		values.put(KEY_VALUE, profileImage.getURL());
		values.put(KEY_IS_PROFILE, profileImage.getIsProfile());
		values.put(KEY_USER_ID, userId);
		return values;
	}

	/**
	 * Covers all seven user columns, so a replace rewrites the whole row.
	 */
	public static ContentValues newContentValues(User user) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, user.id);
		values.put(KEY_FIRSTNAME, user.firstName);
		values.put(KEY_LASTNAME, user.lastName);
		values.put(KEY_BIRTHDATE, user.birthDate);
		values.put(KEY_GENDER, user.gender);
		values.put(KEY_FBID, user.fb_id);
		values.put(KEY_DESCRIPTION, user.description);
		return values;
	}

	/**
	 * The channel hash becomes the primary key; getAllMatches and getMatch add the "chatroom_"
	 * prefix when they read it back.
	 */
	public static ContentValues newContentValues(Match match, String ownGroupId) {
		ContentValues values = new ContentValues();
		values.put(KEY_CHAT_CHANNEL, match.getChannelHash());
		values.put(KEY_GROUP_ID, match.getMatchedGroupId());
		values.put(KEY_MESSAGE_CHANNEL, match.getMessageChannel());
		values.put(KEY_FEEDBACK_CHANNEL, match.getFeedbackChannel());
		// With no latest message, message_id gets an empty string rather than NULL.
		values.put(KEY_MESSAGE_ID, match.latestMessage != null ? match.latestMessage.id : "");
		values.put(KEY_MATCHED_ON, match.matchedOn);
		values.put(KEY_CHATROOM_TYPE, match.type);
		values.put(KEY_CHATROOM_OWN_PARTY, match.getGroupPartyId());
		values.put(KEY_OWN_GROUP_ID, ownGroupId);
		return values;
	}

	/**
	 * Writes every group column except tags and location_ids, so a replace leaves those two NULL.
	 */
	public static ContentValues newContentValues(Group group) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, group.id);
		values.put(KEY_DESCRIPTION, group.description);
		values.put(KEY_LOCATION, group.getLocation());
		values.put(KEY_STATE, group.state);
		values.put(KEY_COUNTRY, group.countryCode);
		values.put(KEY_LONGITUDE, group.longitude);
		values.put(KEY_LATITUDE, group.latitude);
		values.put(GROUP_TYPE, group.groupType);
		values.put(GROUP_TITLE, group.groupTitle);
		// Only the first image's URL is kept; a null or empty list stores an empty string.
		if (group.groupImage != null && !group.groupImage.isEmpty()) {
			values.put(GROUP_IMAGE, group.groupImage.get(0).getURL());
		} else {
			values.put(GROUP_IMAGE, "");
		}
		values.put(KEY_IS_FROM_LIST, group.isFromList ? 1 : 0);
		return values;
	}

	/**
	 * Shared by the group-to-user junction inserts; AUTOINCREMENT fills the id column.
	 */
	public static ContentValues newContentValues(String groupId, String userId) {
		ContentValues values = new ContentValues();
		values.put(KEY_GROUP_ID, groupId);
		values.put(KEY_USER_ID, userId);
		return values;
	}

	/**
	 * Row for the group-to-public-event junction; the event id goes into the "public_eventid"
	 * column.
	 */
	public static ContentValues newContentValues(PublicEvent event, String groupId) {
		ContentValues values = new ContentValues();
		values.put(KEY_PUBLIC_EVENT + "id", event.id);
		values.put(KEY_GROUP_ID, groupId);
		return values;
	}

	/**
	 * Puts all 15 public event columns, so a replace rewrites the whole row.
	 */
	public static ContentValues newContentValues(PublicEvent event) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, event.id);
		values.put(KEY_TITLE, event.title);
		values.put(KEY_PROMO_URL, event.promoImageURL);
		values.put(KEY_BACKGROUND_URL, event.backgroundImageURL);
		values.put(KEY_SPINNER_URL, event.spinnerImageURL);
		values.put(KEY_COLOR_SCHEME, event.colorScheme);
		values.put(KEY_LONGITUDE, event.longitude);
		values.put(KEY_LATITUDE, event.latitude);
		values.put(KEY_RADIUS, event.radius);
		values.put(KEY_START_DATE, event.startDate);
		values.put(KEY_END_DATE, event.endDate);
		values.put(KEY_AVAILABILITY_END_DATE, event.availabilityEndDate);
		values.put(KEY_AVAILABILITY_START_DATE, event.availabilityStartDate);
		values.put(KEY_ASSIGN_ON_CREATE, event.attendOnCreate);
		values.put(KEY_WAS_SEEN, event.wasSeen);
		return values;
	}

	/**
	 * The event's date goes into the value column; newEvent reads id and value back from columns 0
	 * and 1.
	 */
	public static ContentValues newContentValues(Event event, String groupId) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, event.id);
		values.put(KEY_VALUE, event.date);
		values.put(KEY_GROUP_ID, groupId);
		return values;
	}

	/**
	 * Reads id, value and is_profile from columns 0 to 2, so the cursor must start with the
	 * profile image table's columns; is_profile is true when nonzero.
	 */
	public static ProfileImage newProfileImage(Cursor cursor) {
		return new ProfileImage(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0);
	}

	/**
	 * Builds one image per row and closes the cursor; an empty cursor gives an empty list.
	 */
	public static ArrayList<ProfileImage> newProfileImages(Cursor cursor) {
		ArrayList<ProfileImage> images = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			images.add(newProfileImage(cursor));
		}
		cursor.close();
		return images;
	}

	/**
	 * Neither moves nor closes the cursor; newEvents drives it.
	 */
	public static Event newEvent(Cursor cursor) {
		return new Event(cursor.getString(0), cursor.getString(1));
	}

	public static PublicEvent newPublicEvent(Cursor cursor) {
		// Reads the 15 columns in CREATE_TABLE_PUBLIC_EVENT order. Radius is read as an int, and
		// the was_seen and assign_on_create flags are true when nonzero. attending is not stored.
		return new PublicEvent(
				cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4), cursor.getString(5),
				cursor.getString(6), cursor.getString(7), cursor.getString(8),
				cursor.getString(9), cursor.getString(10), cursor.getString(11),
				cursor.getInt(12), cursor.getInt(14) != 0, false, cursor.getInt(13) != 0);
	}

	public static ArrayList<Event> newEvents(Cursor cursor) {
		ArrayList<Event> events = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			events.add(newEvent(cursor));
		}
		cursor.close();
		return events;
	}

	/**
	 * Reads from the cursor's current position onward, so a fresh cursor yields every row; the
	 * cursor is closed afterwards.
	 */
	public static ArrayList<PublicEvent> newPublicEvents(Cursor cursor) {
		ArrayList<PublicEvent> events = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			events.add(newPublicEvent(cursor));
		}
		cursor.close();
		return events;
	}

	/**
	 * Reads the seven user columns in CREATE_TABLE_USER order from positions 0 to 6 and gives the
	 * user a new empty image list for callers to fill.
	 */
	public static User newUser(Cursor cursor) {
		return new User(cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
				new ArrayList<ProfileImage>());
	}

	public static ArrayList<User> newUsers(Cursor cursor) {
		ArrayList<User> users = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			users.add(newUser(cursor));
		}
		cursor.close();
		return users;
	}

	/**
	 * Null for a null or empty list, otherwise the element at index 0.
	 */
	public static <T> T firstOrNull(ArrayList<T> in) {
		return in == null || in.isEmpty() ? null : in.get(0);
	}
}
