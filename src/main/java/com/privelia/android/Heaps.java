/*
 * Application class that sets up shared state at startup: it stores the application context, opens
 * the database session, configures the universal image loader with default options and a disk
 * cache limit, and records which activity is resumed. It also holds static image display presets,
 * built from one base option set, and a static list of listeners that notifyDatabaseReload calls
 * after a database change. The static getters and daoSession are null until onCreate has run.
 */
package com.privelia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.privelia.android.dao.DaoSession;
import com.privelia.android.database.DaoOpenHelper;
import com.privelia.android.utils.data.DatabaseUpdatesListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Heaps extends Application {
    /**
     * 50 MiB, that is 52,428,800 bytes.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * Also the loader's default for loads made without explicit options (set in onCreate). Static
     * fields are initialized in textual order, so this must stay above every preset that clones
     * it, or those would read it before it is assigned.
     */
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_NO_FILE_CACHE = new DisplayImageOptions.Builder()
            .cloneFrom(DISPLAY_IMAGE_OPTIONS).cacheOnDisk(false).build();
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_CIRCLE = withDisplayer(new CircleBitmapDisplayer());
    /**
     * Darkens the circle, for a photo with a label over it. A post-processor, so the memory cache
     * keeps the untinted bitmap.
     */
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_CIRCLE_TINT = new DisplayImageOptions.Builder()
            .cloneFrom(DISPLAY_IMAGE_OPTIONS_CIRCLE).postProcessor(new BitmapProcessor() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    // A mutable copy is needed to draw on through a Canvas, and it leaves the
                    // passed bitmap unchanged.
                    Bitmap tinted = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    new Canvas(tinted).drawColor(0x80000000);
                    return tinted;
                }
            }).build();
    // Pieces of a round collage: each rounds the corners its name gives (Avatars lays them out).
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_ONE = corners(0.5f, true, true, true, true);
    /**
     * With share 1 each named corner's radius equals the bitmap's shorter side, while ONE uses
     * 0.5, which turns a square into a full circle: 100 by 100 gives radius 50.
     */
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_LEFT = corners(1, true, false, false, true);
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_RIGHT = corners(1, false, true, true, false);
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_LEFT_TOP = corners(1, true, false, false, false);
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_LEFT_BOTTOM = corners(1, false, false, false, true);
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_RIGHT_TOP = corners(1, false, true, false, false);
    public static final DisplayImageOptions DISPLAY_IMAGE_OPTIONS_RIGHT_BOTTOM = corners(1, false, false, true, false);

    public static DaoSession daoSession;
    private static Context sAppContext;
    /**
     * Copy-on-write, so notifyDatabaseReload iterates a snapshot and a listener may subscribe or
     * unsubscribe during a notification without a ConcurrentModificationException.
     */
    private static final List<DatabaseUpdatesListener> sListeners = new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        daoSession = DaoOpenHelper.createDaoMaster(this).newSession();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(DISPLAY_IMAGE_OPTIONS)
                .diskCacheSize(DISK_CACHE_SIZE)
                .build());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only if the pausing activity is still the recorded one, so a pause never
                // erases a different activity that has already been recorded as resumed.
                if (mCurrentActivity == activity) mCurrentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * The activity in the foreground, or null while none is resumed (the app is in the background).
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void subscribe(DatabaseUpdatesListener listener) {
        sListeners.add(listener);
    }

    public static void unsubscribe(DatabaseUpdatesListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Tells every subscriber except the sender that the database has changed.
     */
    public static void notifyDatabaseReload(Object sender) {
        for (DatabaseUpdatesListener listener : sListeners) {
            // Compared by identity; a null sender means every listener is told.
            if (listener != sender) listener.onReloadDataFromDatabase();
        }
    }

    public static DisplayImageOptions getDisplayImageOptionsRoundedSquare() {
        // 8 dp in pixels from the system display density: at density 2.0 the radius is 16 px. A
        // new options object is built on each call.
        return withDisplayer(new RoundedBitmapDisplayer(Math.round(8 * Resources.getSystem().getDisplayMetrics().density)));
    }

    private static DisplayImageOptions withDisplayer(BitmapDisplayer displayer) {
        return new DisplayImageOptions.Builder().cloneFrom(DISPLAY_IMAGE_OPTIONS).displayer(displayer).build();
    }

    /**
     * Options that round the given corners (top-left, top-right, bottom-right, bottom-left) by
     * share times the bitmap's shorter side.
     */
    private static DisplayImageOptions corners(final float share, final boolean... corners) {
        return withDisplayer(new BitmapDisplayer() {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                int width = bitmap.getWidth(), height = bitmap.getHeight();
                float[] radii = new float[8];
                for (int i = 0; i < radii.length; i++) {
                    // Eight entries, an x and a y radius per corner, so i / 2 picks the corner in
                    // the order top-left, top-right, bottom-right, bottom-left; for LEFT on a 100
                    // by 60 bitmap this gives {60, 60, 0, 0, 0, 0, 60, 60}. The corners array must
                    // hold at least four flags.
                    radii[i] = corners[i / 2] ? share * Math.min(width, height) : 0;
                }
                Path path = new Path();
                path.addRoundRect(new RectF(0, 0, width, height), radii, Path.Direction.CW);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The shader paints the bitmap itself inside the rounded path; the new ARGB_8888
                // bitmap keeps the cut-off corners transparent.
                paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                new Canvas(rounded).drawPath(path, paint);
                imageAware.setImageBitmap(rounded);
            }
        });
    }
}
