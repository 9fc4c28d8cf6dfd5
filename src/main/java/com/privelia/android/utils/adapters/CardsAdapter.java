/*
 * Supplies a stack of swipeable group cards. Each card shows a title, average age, active dot,
 * status, hello tag and a photo collage; event groups show a title, an event image and a collage.
 * setViewSize sets the card size, which getView needs before it sizes or animates anything. The
 * position 0 card lifts and grows slightly, then takes a larger layout and may show a hello
 * tooltip. heightPhotoOffset is shared state between bindings. getView recomputes it from the
 * title and status text, and addPhotos and addHelloButton subtract it from the card height.
 * setGroups, addGroups and remove maintain the list, and remove records the dismissed id that
 * getGroupIds appends.
 */
package com.privelia.android.utils.adapters;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.privelia.android.custom.TouchHighlightImageButton;
import com.privelia.android.model.Group;
import com.privelia.android.model.User;
import com.privelia.android.utils.TooltipWindow;
import com.privelia.android.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CardsAdapter extends BaseAdapter {

	private List<Group> groups;
	private Context mContext;
	/**
	 * Sizes stay 0 until setViewSize runs, and getView skips sizing and animation while they are
	 * 0.
	 */
	private int cardWidth = 0;
	private int cardHeight = 0;
	private int cardMargin = 0;
	/**
	 * Space above the photos. Only non-event bindings recompute it, so an event card uses the
	 * value that setViewSize or the previous non-event card left behind.
	 */
	private int heightPhotoOffset = 0;
	private float density;
	public static final int CARDS_TO_PRELOAD = 5;
	/**
	 * Overwritten on every bind with the flag of the group being bound.
	 */
	boolean hasHelloed = false;
	public static final int animationDuration = 200;

	/**
	 * Holds the id of the most recently dismissed group from the cards. It is
	 * included in the ids returned by getGroupIds().
	 */
	private String lastDismissedGroupId;

	public CardsAdapter(Context context){
		mContext = context;
		groups = new ArrayList<Group>();
		density = mContext.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Group getItem(int index) {
		return groups.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Group ids must be numeric strings, or parseLong throws.
		return Long.parseLong(groups.get(index).id);
	}

	/**
	 * Field rather than a local, so each bind overwrites it with the holder of the view being
	 * bound.
	 */
	ViewHolder viewHolder;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Group group = groups.get(position);
		hasHelloed = group.helloed;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			convertView = inflater.inflate(R.layout.swipeable_card, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.title = (TextView)convertView.findViewById(R.id.groupTitleText);
			viewHolder.years = (TextView)convertView.findViewById(R.id.yearsText);
			viewHolder.active = convertView.findViewById(R.id.group_active_dot);
			viewHolder.imagesContainer = (RelativeLayout)convertView.findViewById(R.id.imageContainer);
			viewHolder.eventImage = (ImageView)convertView.findViewById(R.id.eventImage);
			viewHolder.status = (TextView)convertView.findViewById(R.id.groupStatusText);
			viewHolder.hellotag = (TextView)convertView.findViewById(R.id.senthellotag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}


		if (cardHeight != 0 && cardWidth != 0) {

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardWidth, cardHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.topMargin = cardMargin + mContext.getResources().getDimensionPixelOffset(R.dimen.half_x);
			convertView.setLayoutParams(params);
			final View card = convertView;
			final ViewHolder holder = viewHolder;

			// Only the front card animates, and it does so on every rebind of position 0.
			if (position == 0) 
			{ 
				AnimatorSet animationSetInit = new AnimatorSet();  
				// The card moves up by cardMargin / 2.8, truncated: a 56 px margin gives -20 px.
				ObjectAnimator translationY = ObjectAnimator.ofFloat(card, "translationY", new float[] {(int) - (cardMargin / 2.8f)});

				translationY.setRepeatCount(0);
				translationY.setDuration(animationDuration);


				ObjectAnimator scaleX = ObjectAnimator.ofFloat(card, View.SCALE_X, new float[] {1f, 1.015f});
				ObjectAnimator scaleY = ObjectAnimator.ofFloat(card, View.SCALE_Y, new float[] {1f, 1.015f});
				scaleX.setRepeatCount(0);
				scaleY.setRepeatCount(0);
				scaleX.setDuration(animationDuration);
				scaleY.setDuration(animationDuration);

				animationSetInit.setDuration(animationDuration);
				animationSetInit.playTogether(translationY, scaleX, scaleY);                     
				animationSetInit.addListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation) {}

					@Override 
					public void onAnimationEnd(Animator animation) {
						// The final layout is 2% larger than the card size and has a smaller top
						// margin: a 500 x 700 card becomes 510 x 714, and a 56 px margin becomes
						// 22.
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(cardWidth * 1.02), (int)(cardHeight * 1.02));
						params.gravity = Gravity.CENTER_HORIZONTAL;
						params.topMargin = (int) (cardMargin / 2.5);
						card.setLayoutParams(params);
						card.requestLayout();
						card.invalidate();

						if (card.getParent() != null){
							card.getParent().requestLayout();

						}

						String message = "This group sent you a Hello." + "\n" + " Like them to start chatting.";
						final TooltipWindow tipWindow = new TooltipWindow(mContext,message);

						if (group.helloed) 
						{

							// Posted so that the tooltip is placed after the hello tag has been
							// laid out; the check stops a second tooltip from the same window.
							holder.hellotag.post(new Runnable() {
								public void run()  
								{
									if(!tipWindow.isTooltipShown())
										tipWindow.showToolTip(holder.hellotag);
								}
							});
						}
					}
				});

				animationSetInit.start();
			} 


		}
		// Event cards skip the age, hello and status handling and pass type 1, so they get no
		// hello buttons.
		if (group.groupType != null && group.groupType.equalsIgnoreCase("event")) {
			viewHolder.years.setVisibility(View.GONE);
			viewHolder.eventImage.setVisibility(View.VISIBLE);
			viewHolder.title.setText(group.getGroupTitle());
			addPhotos(viewHolder.imagesContainer, group.members, position, 1, group);
		} else {

			viewHolder.eventImage.setVisibility(View.GONE);


			viewHolder.title.setText(group.getGroupTitle());
			viewHolder.years.setText(Integer.toString(group.getGroupAvarageAge()));
			viewHolder.years.setVisibility((group.getGroupAvarageAge()>0) ? View.VISIBLE : View.GONE);

			viewHolder.active.setVisibility(group.periodActive ? View.VISIBLE : View.GONE);
			Log.d("average age",group.getGroupAvarageAge()+ "|");
			if (group.periodActive) {
				// The context must be a NewMainActivity whenever an active group is bound, or this
				// cast throws.
				NewMainActivity ac = (NewMainActivity) mContext;
				ac.setOn();
			}

			final float scale = mContext.getResources().getDisplayMetrics().density;
			// 44 dp in pixels, rounded: density 2 gives 88.
			int pixelValue = (int) (44 * scale + 0.5f);
			Rect bounds = new Rect();
			Paint textPaint = viewHolder.title.getPaint();
			textPaint.getTextBounds(group.getGroupTitle(), 0, group.getGroupTitle().length(), bounds);
			// The offset starts from the title's text height plus half_x. A hello tag adds 44 dp,
			// and a status adds its text height plus another half_x.
			heightPhotoOffset = bounds.height() + mContext.getResources().getDimensionPixelOffset(R.dimen.half_x);

			if (hasHelloed) 
			{
				heightPhotoOffset += pixelValue;
				viewHolder.hellotag.setVisibility(View.VISIBLE);
			} else {
				viewHolder.hellotag.setVisibility(View.GONE);
			}

			if (group.status==null) {
				viewHolder.status.setVisibility(View.GONE);
			} else {
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.status.setText(group.status.statusText);

				Paint titlePaint = viewHolder.title.getPaint();
				titlePaint.getTextBounds(group.status.statusText, 0, group.status.statusText.length(), bounds);
				heightPhotoOffset += bounds.height() + mContext.getResources().getDimensionPixelOffset(R.dimen.half_x);

			}

			addPhotos(viewHolder.imagesContainer, group.members, position, 0, group);
		}



		return convertView;
	}

	static class ViewHolder { 
		TextView title;
		TextView years;
		View active;
		RelativeLayout imagesContainer;
		ImageView eventImage;
		TextView status;
		TextView hellotag;

	}

	private void addPhotos(RelativeLayout container, List<User> users, int pos, int type, Group group) {

		int containerWidth = cardWidth;
		// A 700 px card with a 150 px offset leaves a 550 px photo area.
		int containerHeight = cardHeight - heightPhotoOffset;
		// A recycled card drops the photos and hello buttons of its earlier group. The layout's
		// eventImage, the first child, stays.
		container.removeViews(1, container.getChildCount() - 1);
		// Type 0 is a regular group (card mode plus hello buttons); any other value uses event
		// mode.
		if (type == 0) {
			View ph = Utilities.createGroupImagePhoto(mContext, containerWidth, containerHeight, users, Utilities.GROUP_PHOTO_MODE_CARD, group);
			container.addView(ph);
			addHelloButton(container,ph);
		} else {
			View ph = Utilities.createGroupImagePhoto(mContext, containerWidth, containerHeight, users, Utilities.GROUP_PHOTO_MODE_EVENT, group);
			container.addView(ph);
		}
	}
	
	/**
	 * Adds a small and a large hello button, each in its own wrapper and both invisible. Their ids
	 * let other code find and show them. The small one sits at a quarter of the card width and
	 * half the photo height. For a 600 px card with a 400 px photo area, that is (150, 200).
	 */
	public void addHelloButton(RelativeLayout container, View vp) 
	{    
		RelativeLayout container_hello_container = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams params_h_cont = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		TouchHighlightImageButton helloimage = new TouchHighlightImageButton(mContext);
		helloimage.setImageResource(R.drawable.hello); 
		helloimage.setId(R.id.hello_symbol_small);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.setMargins(cardWidth/4, (cardHeight-heightPhotoOffset)/2, 0, 0);
		helloimage.setLayoutParams(lp); 
		helloimage.setAdjustViewBounds(true);



		container_hello_container.addView(helloimage);
		container.addView(container_hello_container);

		RelativeLayout large_container_hello_container = new RelativeLayout(mContext);

		TouchHighlightImageButton largeHelloimage = new TouchHighlightImageButton(mContext);
		largeHelloimage.setImageResource(R.drawable.hello__);
		largeHelloimage.setId(R.id.hello_symbol_large);
		RelativeLayout.LayoutParams largeLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		largeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		largeLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The large button sits at an eighth of the width and 20 px higher: (75, 180) in the same
		// example.
		largeLp.setMargins(cardWidth/8, (cardHeight-heightPhotoOffset)/2 - 20, 0, 0);
		largeHelloimage.setLayoutParams(largeLp); 
		largeHelloimage.setAdjustViewBounds(true);


		large_container_hello_container.addView(largeHelloimage);
		container.addView(large_container_hello_container);

		helloimage.setVisibility(View.INVISIBLE);
		largeHelloimage.setVisibility(View.INVISIBLE);
	}

	public void addGroups(List<Group> listGroups) {
		groups.addAll(listGroups);
	}

	/**
	 * Ids are joined with commas in list order, and the last dismissed id comes last, for example
	 * "12,15,9".
	 */
	public String getGroupIds() {
		ArrayList<String> ids = new ArrayList<String>(groups.size());
		for (Group group : groups) {
			ids.add(group.id);
		}
		if (lastDismissedGroupId != null) {
			ids.add(lastDismissedGroupId);
		}
		return TextUtils.join(",", ids);
	}

	/**
	 * Uses the given list itself, so addGroups and remove change the caller's list. Only the first
	 * CARDS_TO_PRELOAD groups get their photos preloaded.
	 */
	public void setGroups(List<Group> listGroups) {
		groups = listGroups;
		notifyDataSetChanged();
		// preload photos
		int size = Math.min(CARDS_TO_PRELOAD, groups.size());
		for (int i = 0; i < size; i++) {
			Utilities.preloadGroupPhotos(groups.get(i));
		}
	}

	public void setViewSize(int width, int height, int margin, int heightPhotoOffset) {
		cardHeight = height;
		cardWidth = width;
		cardMargin = margin;
		this.heightPhotoOffset = heightPhotoOffset;
		notifyDataSetChanged();
	}

	/**
	 * A position at or past the end is ignored.
	 */
	public void remove(int pos) {
		int groupsSize = groups.size();
		if (groupsSize > pos) {
			lastDismissedGroupId = groups.remove(pos).id;

			// preload the card that has just moved into the preload range
			if (pos < CARDS_TO_PRELOAD && groupsSize > CARDS_TO_PRELOAD) {
				Utilities.preloadGroupPhotos(groups.get(CARDS_TO_PRELOAD - 1));
			}
			notifyDataSetChanged();
		} 
	}

	/**
	 * After this, getGroupIds lists only the groups still held.
	 */
	public void resetLastDismissed() {
		lastDismissedGroupId = null;
	}

	/**
	 * Widens the view by up to 5% and slides it from a 400 px top margin down to 0 inside a fixed
	 * 100 x 100 FrameLayout box. When it ends, the box is set again and the animation is cleared.
	 */
	public class ShowAnim extends Animation
	{
		public final View view;
		int targetHeight;


		AnimationListener listener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setLayoutParams(new FrameLayout.LayoutParams(100,100));
				view.requestLayout();
				view.clearAnimation();

			}
		};

		public ShowAnim(View view, int targetHeight) {
			this.view = view;
			this.targetHeight = targetHeight;
			setAnimationListener(listener);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			// At interpolatedTime 0.5 the X scale is 1.025 and the top margin is 200 px.
			view.setScaleX(((float) 1) + (float) (0.05)*interpolatedTime);
			view.setLayoutParams(new FrameLayout.LayoutParams(100,100));
			((FrameLayout.LayoutParams)view.getLayoutParams()).topMargin = (400-(int)(400 * interpolatedTime));
			view.invalidate();
			view.requestLayout();
		}


		@Override
		public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

		
	}
}
