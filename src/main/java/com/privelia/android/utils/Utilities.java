/*
 * Static helpers for a group photo screen: date-string conversion, network and location checks,
 * screen metrics, image loading through the shared ImageLoader, and building a group's photo
 * mosaic as a RelativeLayout. createGroupImagePhoto sorts members by numeric id, sets flags per
 * mode, halves the tile size and hands each member in index order to createCenteredPhoto.
 * createCenteredPhoto places each tile from the static offsetLeft and offsetTop and loads its
 * picture through loadImageView. Those offsets are reset at the start of each build and advanced
 * per tile, so tiles must be created in order 0, 1, 2, and two builds must not interleave.
 * preloadGroupPhotos warms the cache with the same first four sorted members.
 */
package com.privelia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.common.base.Objects;
import com.privelia.android.Heaps;
import com.privelia.android.R;
import com.privelia.android.custom.FontTextView;
import com.privelia.android.model.Group;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utilities for Heaps
 */
public final class Utilities {

	/**
	 * Mode values for createGroupImagePhoto. GROUP_PHOTO_EDIT_MODE_GROUP falls through to the
	 * GROUP_PHOTO_MODE_GROUP settings and also adds a remove button to each tile.
	 */
	public static final int GROUP_PHOTO_MODE_CARD = 0;
	public static final int GROUP_PHOTO_MODE_GROUP = 1;
	public static final int GROUP_PHOTO_MODE_GROUP_WITHOUT_NAMES = 2;
	public static final int GROUP_PHOTO_EDIT_MODE_GROUP = 3;
	public static final int GROUP_PHOTO_MODE_EVENT = 4;

	/**
	 * Left margin of the tile being placed: 0 for even positions and the tile width for odd ones,
	 * as set by createCenteredPhoto.
	 */
	private static int offsetLeft;

	/**
	 * Top margin of the tile being placed; grows by the tile height each time a new row starts.
	 * Both offsets are static, so every caller shares them.
	 */
	private static int offsetTop;
	/**
	 * Image address for event mode; createGroupImagePhoto sets it from the group's first image and
	 * passes it to createCenteredPhoto.
	 */
	private static String URL;

	private Utilities() {}

	/**
	 * Joda pattern matching the text that stringFromFacebookDate produces, including the numeric
	 * zone offset.
	 */
	public static final DateTimeFormatter dateFormaterWithSecond = DateTimeFormat
			.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	public static final DateTimeFormatter dateFormaterWithoutSecond = DateTimeFormat
			.forPattern("yyyy-MM-dd");

	/**
	 * Parses month/day/year text in the given locale, which yields midnight in the default time
	 * zone, then reformats it with a US-locale ISO-style pattern. For example "03/15/1990" on a
	 * UTC device becomes "1990-03-15T00:00:00+0000". Text that does not match the input pattern
	 * throws ParseException.
	 */
	public static String stringFromFacebookDate(String facebookDate, String locale) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyy", new Locale(locale));
		Date convertedDate = null;
		convertedDate = dateFormat.parse(facebookDate);

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
				Locale.US);
		return timeFormat.format(convertedDate);
	}
	
	/**
	 * Returns true only when a connectivity service exists, there is an active network, and that
	 * network reports connected and available. Every other case, including no active network,
	 * gives false.
	 */
	public static boolean isConnectionAvailable(Context context) {
		ConnectivityManager connectivityManager = ((ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE));
		if (connectivityManager != null) {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected() && netInfo.isConnectedOrConnecting()
				&& netInfo.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Orders users by id parsed as a long, ascending, so "9" sorts before "10" where string order
	 * would reverse them. An id that is not a decimal number throws NumberFormatException during
	 * sorting.
	 */
	private final static Comparator<User> USERS_SORT = new Comparator<User>() {
		@Override
		public int compare(User lhs, User rhs) {
			long aID = Long.parseLong(lhs.id);
			long bID = Long.parseLong(rhs.id);
			return aID > bID ? 1 : (aID == bID ? 0 : -1);
		}
	};

	/**
	 * Fills the supplied image views instead of building new ones, and returns containerLayout
	 * unchanged. layoutPicker 3 loads the first user through source 4, so URL is used when it is
	 * longer than five characters. Any other picker sorts users in place and loads the first users
	 * into imageViews as the switch picks. It then loads the first two users into imageViews[0]
	 * and [1] whenever there is more than one user.
	 */
	public static RelativeLayout newCreateGroupImagePhoto(ImageView[] imageViews, RelativeLayout containerLayout , RelativeLayout imageLayout ,Context mContext, int width,
			int height, List<User> users, int layoutPicker, String URL) {
		boolean shouldBeCropped; 
		boolean canShowUserName;
		offsetLeft = 0;
		offsetTop = 0;
		
		int usersCount = users.size();
		
		shouldBeCropped = true;
		canShowUserName = false;

		int photosToAdd = usersCount;
		boolean isLastPhoto2xHight = (photosToAdd % 2 != 0);

		boolean canTakeFromCache = true;

		if(layoutPicker == 3){
			newcreateCenteredPhoto(imageViews[0], imageLayout, mContext, width, 2*height, users.get(0), 0, usersCount, canTakeFromCache, 4, URL);
		}else{
			sortUsers(users);
			if(shouldBeCropped){
				photosToAdd = Math.min(canShowUserName ? 4 : 3, usersCount);
			}

			// -1 for both sizes means a square as wide as the screen.
			if(width == -1 && height == -1){
				width = getScreenWidth(mContext);
				height = getScreenWidth(mContext);
			}

			if (shouldBeCropped && photosToAdd != 2) {
				width = width / 2;
				height = height / 2;
			} else if(shouldBeCropped && photosToAdd == 2){
				width = width / 2;
			}else{
				width = width / 2;
				height = height / 2; 
			}
			switch (layoutPicker) {
			case 1:
				for ( int i= 0; i < 2; i++) {
					if(users.size() >1){
						newcreateCenteredPhoto(imageViews[i], imageLayout, mContext, width, 2*height, users.get(i), i, usersCount, canTakeFromCache, 1, URL);
					} else{
						System.out.println("////////////////////// Mindre end 1 user!: " + users.size());
					}
				}
				break;
			case 2:
				for ( int i= 0; i < 3; i++) {
					if(users.size() >1 && i < users.size()){
						newcreateCenteredPhoto(imageViews[i], imageLayout, mContext, width, 2*height, users.get(i), i, usersCount, canTakeFromCache, 1, URL);
					} else {
						System.out.println("////////////////////// Mindre end 1 user!: " + users.size());
					}
				}
				break;
			case 3:
				newcreateCenteredPhoto(imageViews[0], imageLayout, mContext, width, 2*height, users.get(0), 0, usersCount, canTakeFromCache, 1, URL);
				break;

			}
			for (int i = 0; i < 2; i++) {
				if(users.size() >1){
					newcreateCenteredPhoto(imageViews[i], imageLayout, mContext, width, 2*height, users.get(i), i, usersCount, canTakeFromCache, 1, URL);
				} else {
					System.out.println("////////////////////// Mindre end 1 user!: " + users.size());
				}
			}
		}
		return containerLayout;
	}

	/**
	 * source picks the image. Below 2 it uses the user's profile image. Above 3 it uses URL when that
	 * is longer than five characters. Otherwise it reads the profile image without a null check.
	 */
	private static RelativeLayout newcreateCenteredPhoto(ImageView image, RelativeLayout imageLayout,
			Context mContext, int width, int height, User user, int pos, int usersCount, boolean canTakeFromCache, int source,
			String URL) {

		if(source<2){
			for (int n = 0; n < 2; n++) {
				if (user.getProfileImage() != null) {
					loadImageView(user.getProfileImage().getURL(), image, canTakeFromCache);
				}
			}
		} else if( source >3 && URL.length() > 5) {
			
			loadImageView(URL, image, canTakeFromCache);
			
		} else {
			loadImageView(user.getProfileImage().getURL(), image, canTakeFromCache);
		}


		return imageLayout;
	}


	/**
	 * Builds a new RelativeLayout with one tile per shown member, laid out in a two-column grid
	 * through createCenteredPhoto's offsets, and sorts users in place. For example, card mode with
	 * 5 users shows min(4, 5) = 4 tiles, and the fourth has no name and gets the blur overlay
	 * reading "+2". With 3 shown users the second tile is double height, giving one tall tile on
	 * the right beside two stacked on the left.
	 */
	public static RelativeLayout createGroupImagePhoto(Context mContext, int width, int height,
													   List<User> users, int mode, final Group group) {
		boolean shouldBeCropped;
		boolean canShowLastUserName;
		boolean canShowUserName;
		boolean showBlur = false;
		boolean canDelete = false;
		boolean canUserCache = false;
		offsetLeft = 0;
		offsetTop = 0;
		final RelativeLayout mainLayout = new RelativeLayout(mContext);
		int usersCount = users.size();
		sortUsers(users);
		switch (mode) {
			case GROUP_PHOTO_MODE_CARD:
				shouldBeCropped = true;
				canShowUserName = true;
				canShowLastUserName = users.size() > 4 ? false : true;
				canUserCache = true;
				break;
			case GROUP_PHOTO_EDIT_MODE_GROUP:
				canDelete = true;
			case GROUP_PHOTO_MODE_GROUP:
				shouldBeCropped = false;
				canShowUserName = true;
				canShowLastUserName = true;
				break;
			case GROUP_PHOTO_MODE_GROUP_WITHOUT_NAMES:

				shouldBeCropped = true;
				canShowUserName = false;
				canShowLastUserName = true;
				canUserCache = true;
				mainLayout
						.setLayoutParams(
								new RelativeLayout.LayoutParams(width, height));
				break;
			case GROUP_PHOTO_MODE_EVENT:

				// Event mode needs the group's first image to exist and shows it as a single
				// full-size tile for users.get(0).
				URL = group.groupImage.get(0).getURL();
				shouldBeCropped = false;
				canShowUserName = false;
				canShowLastUserName = false;
				canUserCache = false;
				break;
			default:
				shouldBeCropped = false;
				canShowUserName = true;
				canShowLastUserName = true;
				break;
		}
		if (mode == GROUP_PHOTO_MODE_EVENT) {
			if (width == -1 && height == -1) {
				width = getScreenWidth(mContext);
				height = getScreenWidth(mContext);
			}

			View image = createCenteredPhoto(mContext, width, height, users.get(0), 0, canShowUserName, showBlur, canDelete, usersCount, true, URL);

			mainLayout.addView(image);
		} else {
			int photosToAdd = usersCount;

			// Cropped modes cap the tiles at four with names or three without; other modes show
			// every member.
			if (shouldBeCropped) {
				photosToAdd = Math.min(canShowUserName ? 4 : 3, usersCount);
			}

			boolean isLastPhoto2xHight = (photosToAdd % 2 != 0);

			// A card with more than four members keeps all tiles the same size because the last
			// slot becomes the "+N" overlay.
			if (mode == GROUP_PHOTO_MODE_CARD && usersCount > 4) {
				isLastPhoto2xHight = false;
			}

			if (width == -1 && height == -1) {
				width = getScreenWidth(mContext);
				height = getScreenWidth(mContext);
			}

			// Every branch halves the width into two columns. The height is halved too, except for
			// a cropped pair, which becomes two full-height halves. With -1 sizes on a 1080-pixel
			// screen, four tiles are 540 by 540 and two tiles are 540 by 1080.
			if (shouldBeCropped && photosToAdd != 2) {
				width = width / 2;
				height = height / 2;
			} else if (shouldBeCropped && photosToAdd == 2) {
				width = width / 2;
			} else {
				width = width / 2;
				height = height / 2;
			}

			for (int i = 0; i < photosToAdd; i++) {
				boolean canUserName = canShowUserName;
				// Only the last tile, and only when last names are hidden, loses its name and gets
				// the overlay.
				if (!canShowLastUserName && i == photosToAdd - 1) {
					canUserName = false;
					showBlur = true;
				}
				View image = null;
				// With an odd count, the second-to-last tile sits in the right column and is
				// doubled in height, so the last tile fills the left slot beside it.
				if (isLastPhoto2xHight && i + 2 == photosToAdd) {
					image = createCenteredPhoto(mContext, width, 2 * height,
							users.get(i), i, canUserName, showBlur, canDelete,
							usersCount, canUserCache, "");
				} else {
					image = createCenteredPhoto(mContext, width, height,
							users.get(i), i, canUserName, showBlur, canDelete,
							usersCount, canUserCache, "");
				}
				mainLayout.addView(image);
			}
		}
		return mainLayout;
	}



	/**
	 * Creates one tile: a RelativeLayout tagged with its User, sized width by height and placed at
	 * the current static offsets. It holds the picture plus, optionally, a name with shadow, a
	 * blur overlay or a remove button. Position 0 keeps the offsets the caller reset. Each odd
	 * position moves right by the width; each later even position returns left and moves down by
	 * this tile's height. Positions 0 to 3 therefore land at (0,0), (w,0), (0,h), (w,h).
	 */
	private static RelativeLayout createCenteredPhoto(Context mContext, int width, int height,
													  User user, int pos, boolean canUserName, boolean showBlur,
													  boolean canDelete, int usersCount,
													  boolean canTakeFromCache, String URL) {

		final RelativeLayout layout = new RelativeLayout(mContext);

		final ImageView image = new ImageView(mContext);
		image.setDuplicateParentStateEnabled(true);
		RelativeLayout.LayoutParams imageLayoutParams =
				new RelativeLayout.LayoutParams(width, height);

		layout.setTag(user);

		if (pos != 0) {
			if ((pos + 1) % 2 == 0) {
				offsetLeft = width;

			} else {
				offsetLeft = 0;
				offsetTop += height;
			}


		}
		image.setLayoutParams(imageLayoutParams);
		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(width, height);
		layoutParams.topMargin = offsetTop;
		layoutParams.leftMargin = offsetLeft;
		layout.setLayoutParams(layoutParams);


		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The placeholder is a background, so it shows behind the picture until loading finishes,
		// or for good when there is no picture.
		image.setBackgroundResource(R.drawable.profile_placeholder);

		// Grid tiles pass an empty URL and so load the member's profile image; a member without
		// one keeps only the placeholder.
		if(URL.length() >2){
			loadImageView(URL, image, true);
		}else {
			if (user.getProfileImage() != null) {
				loadImageView(user.getProfileImage().getURL(), image, canTakeFromCache);
			}
		}

		layout.addView(image);

		if (canUserName) {
			final FontTextView userName = new FontTextView(mContext);
			userName.setFont("Roboto-Regular");
			userName.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
			userName.setDuplicateParentStateEnabled(true);
			userName.setTextColor(Color.WHITE);

			RelativeLayout.LayoutParams userNameLayoutParams =
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
			userNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			userNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			int margin = (int) mContext.getResources().getDimension(R.dimen.half_small_margin);
			userNameLayoutParams.setMargins(margin, margin, margin, margin);
			userName.setLayoutParams(userNameLayoutParams);
			userName.setText(user.firstName);

			final ImageView overlay = new ImageView(mContext);
			overlay.setImageResource(R.drawable.groups_picture_shadow);
			RelativeLayout.LayoutParams lpOverlay =
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
			lpOverlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpOverlay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// The negative bottom margin lets the shadow reach below the tile edge by big_margin
			// plus two half_small_margin.
			lpOverlay.setMargins(0, 0, 0, -
					(int) mContext.getResources().getDimension(R.dimen.big_margin)
							- (int) mContext.getResources().getDimension(R.dimen.half_small_margin)
							- (int) mContext.getResources().getDimension(R.dimen.half_small_margin));
			overlay.setLayoutParams(lpOverlay);

			// The shadow is added before the name so the text draws on top of it.
			layout.addView(overlay);
			layout.addView(userName);
		} else if (showBlur) {
			addBlurImage(mContext, layout, width, height, usersCount);
		}

		if (canDelete) {
			final FontTextView removeButton = new FontTextView(mContext);
			removeButton.setFont("Roboto-Regular");

			RelativeLayout.LayoutParams removeButtonLayoutParams =
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
			removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			removeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int margin = (int) mContext.getResources().getDimension(R.dimen.half_small_margin);
			removeButtonLayoutParams.setMargins(margin, margin, margin, margin);
			removeButton.setLayoutParams(removeButtonLayoutParams);
			removeButton.setBackgroundResource(R.drawable.group_icon_remove);
			// The fixed id and the user id tag let whatever handles the tile find the button and
			// the member it removes.
			removeButton.setId(R.id.group_edit_crossbutton);

			layout.addView(removeButton);
			removeButton.setTag(user.id);

		}

		return layout;
	}

	public static void loadImageView(String URL, ImageView view) {
		loadImageView(URL, view, false);
	}

	/**
	 * When the cache is allowed, the first bitmap already in ImageLoader's memory cache for this
	 * address is set at once. Otherwise, or when nothing matches, ImageLoader loads and shows it
	 * asynchronously.
	 */
	public static void loadImageView(String URL, ImageView view, boolean canTakeFromCache) {

		if (!canTakeFromCache) {
			ImageLoader.getInstance().displayImage(URL, view);
		} else {
			List<Bitmap> imgsFromCache = MemoryCacheUtils.findCachedBitmapsForImageUri(URL, ImageLoader.getInstance().getMemoryCache());
			if (imgsFromCache.size() > 0) {
				view.setImageBitmap(imgsFromCache.get(0));
			} else{
				ImageLoader.getInstance().displayImage(URL, view);
			}
		}
	}

	public static void newLoadImageView(String URL, ImageView view) {

		ImageLoader.getInstance().displayImage(URL, view);

	}

	/**
	 * Copies the view's drawing cache into a new low-quality bitmap and returns null if that
	 * fails, for example when the cache is null. The drawing cache is switched off again in every
	 * case.
	 */
	private static Bitmap getBitmapFromLayout(View layout) {
		Bitmap bmp;
		layout.setDrawingCacheEnabled(true);
		layout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		try {
			bmp = Bitmap.createBitmap(layout.getDrawingCache());
		} catch (Exception e) {
			bmp = null;
		} finally {
			layout.setDrawingCacheEnabled(false);
		}
		return bmp;
	}

	/**
	 * The context must be an Activity or the cast throws ClassCastException; returns the display
	 * width in pixels.
	 */
	public static int getScreenWidth(Context mContext) {

		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public static int getScreenHeight(Context mContext) {

		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	/**
	 * A null context gives scale 1, so density-based sizes fall back to unscaled values.
	 */
	public static float getDensity(Context mContext){

		float scale;
		if(mContext == null){
			scale = 1;
		}else{
			scale = mContext.getResources().getDisplayMetrics().density;
		}

		return scale;
	}

	/**
	 * Covers the tile with a translucent overlay and centres a "+N" count above a localized label,
	 * where N is usersCount minus the three named tiles. StateListDrawable uses the first matching
	 * state, so the empty catch-all state must stay last or it would hide the pressed and focused
	 * looks.
	 */
	private static void addBlurImage(Context mContext, RelativeLayout layout, int width, int height, int usersCount) {

		ImageView view = new ImageView(mContext);
		final RelativeLayout.LayoutParams lpAlpha =
				new RelativeLayout.LayoutParams(width, height);
		view.setLayoutParams(lpAlpha);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed},
				mContext.getResources().getDrawable(R
						.color.transparent_60));
		states.addState(new int[] {android.R.attr.state_focused},
				mContext.getResources().getDrawable(R
						.color.transparent_60));
		states.addState(new int[]{},
				mContext.getResources().getDrawable(R
						.color.transparent_80));
		view.setImageDrawable(states);
		layout.addView(view);
		LinearLayout mStatementLayout = new LinearLayout(mContext);
		final RelativeLayout.LayoutParams lpState =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
		mStatementLayout.setLayoutParams(lpState);
		mStatementLayout.setGravity(Gravity.CENTER);
		mStatementLayout.setOrientation(LinearLayout.VERTICAL);

		final FontTextView moreCount = new FontTextView(mContext);
		moreCount.setFont("Roboto-Regular");

		moreCount.setGravity(Gravity.CENTER_HORIZONTAL);

		// The text size in sp scales with density but is capped: density 3 gives 39, which is
		// clamped to 28.
		moreCount.setTextSize(Math.min(13 * getDensity(mContext), 28));
		moreCount.setTextColor(Color.WHITE);
		moreCount.setText("+" + (usersCount - 3));

		mStatementLayout.addView(moreCount);


		final FontTextView moreLabel = new FontTextView(mContext);
		moreLabel.setFont("Roboto-Regular");

		moreLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		moreLabel.setAllCaps(true);

		moreLabel.setTextSize(Math.min(6 * getDensity(mContext), 14));
		moreLabel.setTextColor(Color.WHITE);
		moreLabel.setText(mContext.getResources()
				.getString(R.string.click_to_see_more));

		mStatementLayout.addView(moreLabel);


		layout.addView(mStatementLayout);
	}

	/**
	 * Scans the list for the member whose id equals the stored current user id; returns null when
	 * none matches or the list is empty.
	 */
	public static User findCurrentUser(List<User> users) {
		User result = null;
		final String currentUser = SettingsManager.getInstance().getCurrentUserServerId();
		for (User user : users) {
			if (user.id.equals(currentUser)) {
				result = user;
				break;
			}
		}
		return result;
	}

	/**
	 * Sorts the given list in place with USERS_SORT and returns that same list; lists of zero or
	 * one element are left untouched.
	 */
	public static List<User> sortUsers(List<User> users) {

		if(users.size() > 1){
			Collections.sort(users, USERS_SORT);
		}

		return users;
	}

	/**
	 * A provider query that throws counts as disabled; the result is true if either GPS or network
	 * location is on.
	 */
	public static boolean checkIfLocationsEnabled(final Context mContext) {

		LocationManager lm=null;
		boolean gps_enabled = false;
		boolean network_enabled = false;

		if(lm==null) lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try{ gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
		try{ network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

		return gps_enabled || network_enabled;
	}

	public static void preloadGroupPhotos(Group group) {
		preloadGroupPhotos(group, false);
	}



	/**
	 * Starts background loads so later tiles find their bitmaps in the memory cache. Event groups
	 * preload the first group image. Other groups sort members in place, as createGroupImagePhoto
	 * does, and take the profile images of up to the first four members, skipping members without
	 * one. The listener does nothing, so results only land in the cache; isFileCacheEnabled picks
	 * options with or without disk caching.
	 */
	public static void preloadGroupPhotos(Group group, boolean isFileCacheEnabled) {
		List<String> urlList = new LinkedList<>();
		if (Objects.equal("event", group.groupType)) {
			urlList.add(group.groupImage.get(0).getURL());
		} else {
			sortUsers(group.members);
			int userSize = Math.min(group.members.size(), 4);
			for (int i = 0; i < userSize; ++i) {
				ProfileImage image = group.members.get(i).getProfileImage();
				if (image != null) {
					urlList.add(image.getURL());
				}
			}
		}
		DisplayImageOptions options = isFileCacheEnabled ? Heaps.DISPLAY_IMAGE_OPTIONS : Heaps.DISPLAY_IMAGE_OPTIONS_NO_FILE_CACHE;
		for (String url : urlList) {
			ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener());
		}
	}

		/**
		 * Creates an empty .jpg file in the public pictures directory, named JPEG_ plus a
		 * second-resolution timestamp, an underscore and a random part. The random part keeps
		 * names unique within the same second. Throws IOException when the file cannot be created.
		 */
		public static File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir =
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES);
		return File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
	}

}
