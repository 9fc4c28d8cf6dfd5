/*
 * Plays a queue of story messages full screen, one at a time, each shown through the first entry
 * of its media list. JPEG images stay up for their view time, which a once-a-second Handler tick
 * counts down, and MP4 videos play through a local caching proxy until they end. showNext is the
 * single step that marks the shown message seen, takes the next one from the front of the list and
 * sets up either kind; the tick, taps, image preload callbacks and video completion all lead back
 * into it. The tick and showNext share currentCount, countUtilNext and totalCount, while isLoading
 * and isVidLoading hold the tick and taps off as long as media is still arriving. A downward fling
 * leaves the screen, and the activity finishes once the list is empty.
 */
package com.privelia.android.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.privelia.android.R;
import com.privelia.android.custom.CustomProgressBar;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.Media;
import com.privelia.android.model.Message;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CacheListener so that it can be registered with the proxy for each video URL.
 */
public class ViewPhotosActivity extends AppCompatActivity implements CacheListener {
    private ImageView imageView;
    private TextView countDownTextView;
    RelativeLayout video_layout;
    private TextView captionTextView;

    /**
     * Queue of messages still to show; showNext removes from index 0, so the message on screen is
     * no longer in it.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    /**
     * Message currently on screen; it is marked seen when showNext moves past it, or on a downward
     * fling over an image.
     */
    private Message previousMessage;

    private Handler timerHandler;
    private Runnable timerRunnable;

    private Integer partyId;

    private Tracker mTracker;

    private String userId = SettingsManager.getInstance().getCurrentUserServerId();

    /**
     * Seconds elapsed on the current item, that item's limit, and the seconds left over the whole
     * queue including the current item.
     */
    private int currentCount = 0;
    private int countUtilNext = 0;
    private int totalCount = 0;

    /**
     * isLoading is true while the next image is preloading or a video is preparing, and it blocks
     * taps; isVidLoading covers only video preparation and stops the tick from rescheduling
     * itself.
     */
    private boolean isLoading = false;
    boolean isVidLoading = false;

    @Override
    public void onResume() {
        super.onResume();
        // The countdown that onPause stopped starts again, unless it is waiting for a video to be
        // prepared or for a late image, whose callbacks restart it.
        if (!isVidLoading && !(isLoading && currentCount == countUtilNext)) {
            // Removing first keeps a single pending tick; with two queued, the count would drop by
            // two each second.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 1000);
        }
    }

    /**
     * Cache progress reports are ignored; the method exists for the registrations made in
     * onCreate.
     */
    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
    }

    /**
     * Created in onCreate and shared by the listener registrations, the video paths and onDestroy.
     */
    HttpProxyCacheServer proxy = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the per-video cache listener registration made in onCreate, and stops this
        // screen's proxy server.
        proxy.unregisterCacheListener(this);
        proxy.shutdown();
    }

    /**
     * Looked up by video URL when the first message shown is a video; get returns null for a URL
     * with no entry.
     */
    HashMap<String, Bitmap> preview = new HashMap();
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photos);
        video_layout = (RelativeLayout) findViewById(R.id.videolayout);
        videoView = (VideoView) findViewById(R.id.VideoView);
        video_layout.setVisibility(View.INVISIBLE);

        // The cache is capped at 1024 * 1024 * 1024 bytes, that is 1 GiB.
        try {
            proxy = new HttpProxyCacheServer.Builder(this)
                    .maxCacheSize(1024 * 1024 * 1024)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }


        imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a preload or a video preparation is running.
                if (!isLoading)
                    showNext();
            }
        });

        video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLoading) {
                    videoView.stopPlayback();
                    imageView.setVisibility(View.VISIBLE);
                    video_layout.setVisibility(View.INVISIBLE);
                    // The video's whole view time leaves the remaining total, the same as on
                    // completion, however much of it has played.
                    totalCount -= vidtime;
                    countDownTextView.setText(String.format("%d", totalCount));
                    showNext();
                }
            }
        });

        // Gesture detection
        final GestureDetector gestureDetector = new GestureDetector(this, new SwipeGestureDetector());
        progressbar = (ProgressBar) findViewById(R.id.progressBar);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Both views share one detector, so a fling is handled the same way over an image
                // or a video.
                return gestureDetector.onTouchEvent(event);

            }
        });

        video_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });

        countDownTextView = (TextView) findViewById(R.id.textView);

        GradientDrawable bgShape = (GradientDrawable) countDownTextView.getBackground();
        // Tints the countdown's background shape; that background must be a GradientDrawable, or
        // the cast fails.
        bgShape.setColor(getResources().getColor(R.color.count_down_color));

        captionTextView = (TextView) findViewById(R.id.captionTextView);

        mTracker = Tracker.getInstance(this);

        Bundle b = getIntent().getBundleExtra("bundle");
        messages = b.getParcelableArrayList("messages");
        partyId = b.getInt("parcelable");

        // Only the first media of each message counts, and every message needs at least one, or
        // get(0) throws. Example: view times 5, 3 and 10 give a starting total of 18.
        for (Message msg : messages) {
            if (msg.media.get(0).contentType.equals("video/mp4")) {
                proxy.registerCacheListener(this, msg.media.get(0).url);
            }


            totalCount += msg.media.get(0).viewTime;
        }

        timerHandler = new Handler();
        timerRunnable = new Runnable() {

            @Override
            public void run() {


                // Each tick adds a second. At the limit, a running preload stops the ticking and
                // leaves onLoadingComplete to advance and repost; otherwise showNext moves on and
                // resets currentCount to 0 before the text below is set.
                currentCount++;
                if (currentCount == countUtilNext) {
                    if (isLoading) {
                        timerHandler.removeCallbacks(timerRunnable);
                        return;
                    } else {
                        showNext();
                    }
                }

                // Example: images of 5 and 3 seconds start at a total of 8. The ticks show 7, 6, 5
                // and 4; at the fifth tick, showNext lowers the total to 3, and the text shows 3.
                countDownTextView.setText(String.format("%d", totalCount - currentCount));
                // While a video is preparing, the tick is not rescheduled; loadStart posts it
                // again once playback starts.
                if(!isVidLoading)
                timerHandler.postDelayed(this, 1000);

            }
        };
        // Posted before the first showNext, which removes it again if the first message is a
        // video.
        if(!isVidLoading)
        timerHandler.postDelayed(timerRunnable, 1000);

        showNext();
    }

    public void calculateVideoTime(Message msg) {


    }


    /**
     * Reads a frame from the video at the URI string, with empty request headers; a negative time
     * asks the retriever for any frame it considers representative. Returns null when reading
     * fails, and the retriever is released either way.
     */
    public static Bitmap getVideoFrame(Context context, Uri videoUri) {
        Bitmap bitmap = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoUri.toString(), new HashMap<String, String>());
            bitmap = retriever.getFrameAtTime(-1);
        } catch (Exception e) {
            Log.d("Error", e.toString());
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                Log.d("Error", ex.toString());
            }
        }

        return bitmap;
    }

    /**
     * Marks the message just shown as seen, then either finishes on an empty queue or takes the
     * front message and shows it as an image or a video. A message whose type is neither is
     * removed without being shown and leaves the screen as it was.
     */
    private void showNext() {

        if (previousMessage != null)
            DatabaseHelper.getInstance(this).setMessageSeen(previousMessage, true);

        if (messages.size() == 0) {
            timerHandler.removeCallbacks(timerRunnable);
            finish();
        } else {
            previousMessage = messages.remove(0);
            Media media = previousMessage.media.get(0);

            if (media.contentType.equalsIgnoreCase("image/jpeg")) {
                firstTime = true;
                currentPlayType = "image/jpeg";
                // The caption is hidden when empty; if captionY is 0, the layout params set for an
                // earlier caption stay in place.
                captionTextView.setVisibility(media.caption.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
                captionTextView.setText(media.caption);

                if (media.captionY != 0) {
                    // The cast applies to the density before the multiplication, so a density of
                    // 2.625 gives 2 * 32 = 64 pixels.
                    RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) Utilities.getDensity(this) * 32);
                    parms.setMargins(0, media.captionY, 0, 0);
                    captionTextView.setLayoutParams(parms);
                }

                currentCount = 0;
                // Subtracts the full limit of the item before, not the seconds it actually ran, so
                // a tap after 2 of 5 seconds still takes 5 off the total.
                totalCount -= countUtilNext;
                countUtilNext = media.viewTime;
                countDownTextView.setText(String.format("%d", totalCount));
                video_layout.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(media.url, imageView, options);

                // preloading the next image

                try {
                    // Preloading and the "Image seen" event happen only when a JPEG follows; on an
                    // empty queue, get(0) throws, and the catch below skips both.
                    if (messages.get(0).media.get(0).contentType.equalsIgnoreCase("image/jpeg")) {
                        if (messages.size() > 0)
                            ImageLoader.getInstance().loadImage(messages.get(0).media.get(0).url, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    // Setting this blocks taps and makes the tick stop at the
                                    // limit instead of advancing.
                                    isLoading = true;
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    // A failed preload skips straight on to the next message, and
                                    // its countdown starts, also when the timer ran out while this
                                    // image was loading.
                                    isLoading = false;
                                    showNext();
                                    timerHandler.removeCallbacks(timerRunnable);
                                    timerHandler.postDelayed(timerRunnable, 1000);
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    isLoading = false;

                                    // Advances and restarts the tick only when the tick already
                                    // stopped at the limit; otherwise the tick advances on its
                                    // own.
                                    if (currentCount == countUtilNext) {
                                        showNext();
                                        countDownTextView.setText(String.format("%d", totalCount - currentCount));
                                        timerHandler.postDelayed(timerRunnable, 1000);
                                    }

                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });

                        JSONObject eventProperties = new JSONObject();
                        try {
                            eventProperties.put("user", userId);
                            eventProperties.put("image", media.url);
                        } catch (JSONException e) {

                        }

                        mTracker.track("Image seen", eventProperties);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else if (media.contentType.equalsIgnoreCase("video/mp4")) {
                // Both flags stay set until onPrepared calls loadStart, holding off taps and the
                // tick.
                isLoading = true;
                isVidLoading=true;
                timerHandler.removeCallbacks(timerRunnable);
                // The image before is done with, also when it was skipped before its countdown
                // ended: the ticks during the video then never reach its limit.
                currentCount = 0;
                totalCount -= countUtilNext;
                countUtilNext = 0;
                currentPlayType = "video/mp4";
                captionTextView.setText(media.caption);
                // Playback reads from the proxy's URL for the media URL, so the data passes
                // through its cache.
                videoView.setVideoPath(proxy.getProxyUrl(media.url));
                // Kept so that completion or a tap can take the video's time off the total.
                vidtime = media.viewTime;
                video_layout.setVisibility(View.VISIBLE);

                imageView.setVisibility(View.INVISIBLE);
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        video_layout.setVisibility(View.INVISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        totalCount -= vidtime;
                        countDownTextView.setText(String.format("%d", totalCount));
                        showNext();
                    }
                });


                // The full-screen dialog with a preview bitmap is used only when a video is the
                // first message shown, because firstTime becomes true after any image or video;
                // later videos show the small spinner in place of the countdown.
                if (!firstTime) {
                    progressDialog = new CustomProgressBar(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen, preview.get(media.url));
                    progressDialog.show();
                } else {
                    countDownTextView.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);
                }

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (progressDialog != null) progressDialog.dismiss();
                        progressbar.setVisibility(View.GONE);
                        countDownTextView.setVisibility(View.VISIBLE);
                        loadStart(videoView);

                    }
                });

                firstTime = true;

            }

        }
    }

    int vidtime;
    CustomProgressBar progressDialog;

    /**
     * Called from onPrepared. Shows the video, clears both loading flags, starts playback and
     * reposts the tick that the video branch of showNext removed.
     */
    public void loadStart(VideoView videoView) {

        video_layout.setVisibility(View.VISIBLE);

        imageView.setVisibility(View.INVISIBLE);
        isLoading = false;
        isVidLoading=false;
        videoView.start();
        timerHandler.postDelayed(timerRunnable, 1000);

    }

    /**
     * The target size is the screen width by the screen height plus 38 percent, in integer
     * arithmetic; a 1920-pixel height gives 1920 + 72960 / 100 = 1920 + 729 = 2649.
     */
    private Bitmap resizeImage(String path) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        height += height * 38 / 100;
        int width = displaymetrics.widthPixels;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        bmOptions.inJustDecodeBounds = true;

        Bitmap bmp = BitmapFactory.decodeFile(path, bmOptions);

        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the tick while the screen is hidden; onResume posts it again.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.


        switch (item.getItemId()) {
            // The action bar home button closes the viewer.
            case android.R.id.home:
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Image display options: memory and disk caching, RGB_565 pixels at two bytes each with no
     * alpha, and EXACTLY scaling, followed by the rotation below.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .postProcessor(new BitmapProcessor() {
                public Bitmap process(Bitmap bmp) {

                    // Landscape images are rotated to portrait
                    if (bmp.getWidth() > bmp.getHeight()) {
                        Matrix mat = new Matrix();
                        mat.postRotate(90, bmp.getWidth() / 2, bmp.getHeight() / 2);

                        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, false);
                    }
                    return bmp;
                }


            })
            .build();


    /**
     * False until the first item has been set up; only the video branch of showNext reads it.
     */
    boolean firstTime = false;

    ProgressBar progressbar = null;

    String cachePath;
    /**
     * Type of the item on screen; the downward fling reads it to choose how to leave.
     */
    String currentPlayType;
    List<String> proxyurl = new ArrayList<>();

    /**
     * Maps a fling to one of four directions; only DOWN acts, and UP, LEFT and RIGHT are consumed
     * with no effect.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            Log.d("swipe", "Stopping");


            switch (getSlope(e1.getX(), e1.getY(), e2.getX(), e2.getY())) {

                case UP:
                    return true;

                case DOWN:
                    // A video is just stopped. An image is first marked seen, and the cancel is
                    // tracked with the number of messages still queued and the remaining seconds.
                    if (currentPlayType.equals("video/mp4")) {

                        videoView.stopPlayback();
                        imageView.setVisibility(View.VISIBLE);
                        video_layout.setVisibility(View.INVISIBLE);

                        finish();
                    } else if (currentPlayType.equals("image/jpeg")) {

                        if (previousMessage != null)
                            DatabaseHelper.getInstance(ViewPhotosActivity.this).setMessageSeen(previousMessage, true);

                        JSONObject eventProperties = new JSONObject();
                        try {
                            eventProperties.put("user", userId);
                            eventProperties.put("image left", messages.size());
                            eventProperties.put("total", totalCount);
                        } catch (JSONException e) {

                        }

                        mTracker.track("Cancelled watching story", eventProperties);

                        finish();
                    }
                    return true;

                case LEFT:
                    return true;

                case RIGHT:
                    return true;

            }
            // Reached only for UNDEFINED, leaving the fling unhandled.
            return false;

        }

        private Swipe getSlope(float x1, float y1, float x2, float y2) {
            // The y difference is start minus end because screen y grows downward, so an upward
            // move gives a positive angle: from (100, 500) to (100, 200), atan2(300, 0) is 90
            // degrees, UP, and the reverse gives -90, DOWN.
            Double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));

            // Up
            if (angle > 45 && angle <= 135)
                return Swipe.UP;

            // Left
            if (angle >= 135 && angle < 180 || angle < -135 && angle > -180)
                return Swipe.LEFT;

            // Down
            if (angle < -45 && angle >= -135)
                return Swipe.DOWN;

            // Right
            if (angle > -45 && angle <= 45)
                return Swipe.RIGHT;

            // Reached by angles that no test above matches, such as exactly -45, since DOWN needs
            // less than -45 and RIGHT needs more. An angle of 135 passes both the UP and LEFT
            // tests and is returned as UP, because UP is tested first.
            return Swipe.UNDEFINED;
        }
    }

    /**
     * UNDEFINED stands for angles that fall between the ranges in getSlope.
     */
    enum Swipe {
        UP, DOWN, LEFT, RIGHT, UNDEFINED
    }
}
