/*
 * Shows a photo from the "path" extra and lets the user swipe through a fixed list of GPU filters,
 * add a caption that can be dragged up or down, save the filtered result over the photo's file,
 * and pass it all on to SharePhotoActivity. onCreate builds a pipeline in which the image input
 * feeds a screen endpoint and a bitmap endpoint, and every filter feeds the same two. A swipe
 * detaches the filter in use from the input and attaches the next one. Rendered frames arrive in
 * FrameCallback, which keeps the latest one in currentBitmap and copies it into the visible
 * ImageView, while the pipeline's own view stays hidden. Saving and sharing read currentBitmap,
 * and a tap on the photo toggles the keyboard through the shared keyboard flag.
 */
package com.privelia.android.video2;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privelia.android.BaseActivity;
import com.privelia.android.R;
import com.privelia.android.fragments.photos.ImageProcessingFragment;
import com.privelia.android.photos.SharePhotoActivity;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.colour.AmatorkaFilter;
import project.android.imageprocessing.filter.colour.ContrastFilter;
import project.android.imageprocessing.filter.colour.GammaFilter;
import project.android.imageprocessing.filter.colour.GreyScaleFilter;
import project.android.imageprocessing.filter.colour.HazeFilter;
import project.android.imageprocessing.filter.colour.HueFilter;
import project.android.imageprocessing.filter.colour.SepiaFilter;
import project.android.imageprocessing.filter.colour.SoftEleganceFilter;
import project.android.imageprocessing.filter.processing.ErosionFilter;
import project.android.imageprocessing.filter.processing.OpeningFilter;
import project.android.imageprocessing.input.ImageResourceInput;
import project.android.imageprocessing.output.BitmapOutput;
import project.android.imageprocessing.output.ScreenEndpoint;

public class ImageProcessActivity extends BaseActivity implements OnFragmentInteractionListener, View.OnDragListener, View.OnTouchListener {
    /**
     * Rendering surface for the pipeline; it sits in container23, which is made invisible, so the
     * user sees the ImageView instead.
     */
    private FastImageProcessingView view;
    private FastImageProcessingPipeline pipeline;
    private ScreenEndpoint screen;
    private ImageResourceInput input;
    /**
     * Produces one Bitmap per render for FrameCallback; it is a target of the input and of each
     * filter.
     */
    BitmapOutput endpoint;
    /**
     * Filled once in onCreate with ten filters; the one at index i is in use when curFilter is i +
     * 1.
     */
    private List<BasicFilter> filters;
    /**
     * 0 means the input feeds the screen and bitmap output directly, with no filter; n from 1 on
     * means filters.get(n - 1).
     */
    private int curFilter;
    private long touchTime;
    /**
     * Latest frame from FrameCallback, replaced on every callback; saveBitmap and share read it.
     */
    public Bitmap currentBitmap;

    RelativeLayout rootLayout;
    private boolean usingCamera;
    EditText captionText;
    ImageView imageview;
    /**
     * Set by the save button before saving and sent on as the "save" extra, so it stays true even
     * if writing the file fails.
     */
    boolean isSaved=false;

    private void addFilter(BasicFilter filter){
        filters.add(filter);
    }

    /**
     * Writes the bitmap as JPEG at quality 85 to path, replacing the file there, then adds it to
     * the gallery. Before the first render callback there is no bitmap, and the file keeps the
     * photo as it is. Any other failure is only logged.
     */
    public void saveBitmap(Bitmap bitmap){

        if (bitmap == null) {
            return;
        }
        try {
            File file = new File (path);
            OutputStream fOut = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();

            // insertImage adds the written file to the MediaStore as a gallery entry; each save
            // adds another entry.
            MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(),file.getName(),file.getName());

            Toast.makeText(ImageProcessActivity.this, "Image saved", Toast.LENGTH_SHORT).show();


        }catch (Exception e){
            Log.d("File",""+e.getMessage());
        }



    }
    /**
     * Photo path from the "path" extra; it is read by the input, overwritten by saveBitmap and
     * forwarded as "output".
     */
    String path="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_image_process);
         imageview = (ImageView) findViewById(R.id.pimage);


        path = getIntent().getStringExtra("path");
        Bundle bnd = new Bundle();
        bnd.putString("output",path);
        ImageProcessingFragment newFragment= new ImageProcessingFragment();
        newFragment.setArguments(bnd);

        rootLayout = (RelativeLayout) findViewById(R.id.rl23);
        captionText = (EditText) findViewById(R.id.captionTextView23);
        captionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
                }
                return false;
            }
        });

        captionText.setAlpha(0);
        // The caption starts a drag when pressed, and the root layout takes the drag events, so
        // onDrag places the caption anywhere down the whole layout.
        captionText.setOnTouchListener(this);
        rootLayout.setOnDragListener(this);

         path =getIntent().getStringExtra("path");

        ImageView savebutton = (ImageView) findViewById(R.id.saveimage);
        savebutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                isSaved=true;
                saveBitmap(currentBitmap);
            }
        });

        ImageView cancel_button = (ImageView) findViewById(R.id.button_cancel2);
        cancel_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Hides the keyboard first when a tap left it open, then closes the screen.
                if(keyboard){

                    InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
                    keyboard=false;


                }

                finish();
            }
        });

        view = new FastImageProcessingView(this);
        pipeline = new FastImageProcessingPipeline();

        view.setPipeline(pipeline);
        usingCamera=false;
        // The input loads the photo at path; its bitmap is also put straight into the ImageView
        // further down, before any filtered frame arrives.
        input = new ImageResourceInput(view, path,this);

        // Each rendered frame comes back as a Bitmap through FrameCallback.
        endpoint = new BitmapOutput(new FrameCallback());

        filters = new ArrayList<BasicFilter>();
        // The order here is the swipe order: curFilter 1 is OpeningFilter(1) and curFilter 10 is
        // GammaFilter(1.75).
        addFilter(new OpeningFilter(1));
        addFilter(new ErosionFilter(1));
        addFilter(new SepiaFilter());
        addFilter(new HazeFilter(0.3f, 0.1f ));
        addFilter(new SoftEleganceFilter(this));
        addFilter(new AmatorkaFilter(this));
        addFilter(new HueFilter(0.5233334f));
        addFilter(new GreyScaleFilter());
        addFilter(new ContrastFilter(1.5f));
        addFilter(new GammaFilter( 1.75f ));

        screen = new ScreenEndpoint(pipeline);

        // At start the input has only these two targets, which is curFilter 0 with no filter;
        // filters are wired to both outputs now but only render once a swipe adds one as a target
        // of the input.
        input.addTarget(screen);
        input.addTarget(endpoint);
        for(BasicFilter filter : filters){
            filter.addTarget(screen);
            filter.addTarget(endpoint);
        }
        pipeline.addRootRenderer(input);
        // Starts with the unfiltered chain, which also begins the FrameCallback flow that fills
        // currentBitmap.
        pipeline.startRendering();

        // Horizontal flings on the ImageView change the filter through these overrides; taps go to
        // onSingleTapUp in the gesture listener.
        imageview.setOnTouchListener(new OnSwipeTouchListener(ImageProcessActivity.this){
            public void onSwipeTop() {

            }
            public void onSwipeRight() {
                // Past the last index this wraps to 0. With the 10 filters above, 10 goes to 0.
                int left = curFilter;
                curFilter++;
                if(curFilter < 0)
                    curFilter = 0;
                if(curFilter > filters.size())
                    curFilter = 0;
                // Rendering is paused while the filter left is detached from the input and the
                // selected one attached (none at 0; the input keeps the screen and the bitmap
                // endpoint), then a render is requested to show the new chain.
                pipeline.pauseRendering();
                touchTime = System.currentTimeMillis();
                if(left != 0){
                    input.removeTarget(filters.get(left - 1));
                    // The filter that was in use is queued with the pipeline through
                    // addFilterToDestroy once it is detached from the input.
                    pipeline.addFilterToDestroy(filters.get(left - 1));
                }
                if(curFilter != 0){
                    input.addTarget(filters.get(curFilter - 1));
                }
                pipeline.startRendering();
                view.requestRender();
            }
            public void onSwipeLeft() {
                int left = curFilter;
                curFilter--;
                // Stepping left from 0 gives -1, which wraps to the last index (10 with 10
                // filters).
                if(curFilter < 0)
                    if(curFilter==-1)
                        curFilter = filters.size();
                    else
                        curFilter = 0;
                if(curFilter > filters.size())
                    curFilter = 0;
                pipeline.pauseRendering();
                touchTime = System.currentTimeMillis();
                if(left != 0){
                    input.removeTarget(filters.get(left - 1));
                    pipeline.addFilterToDestroy(filters.get(left - 1));
                }
                if(curFilter != 0){
                    input.addTarget(filters.get(curFilter - 1));
                }
                pipeline.startRendering();
                view.requestRender();
            }
            public void onSwipeBottom() {

            }

        });

        // The pipeline view is attached but hidden; the photo on screen is the ImageView, first
        // showing the unfiltered input bitmap, then frames copied in by FrameCallback.
        FrameLayout container = (FrameLayout) findViewById(R.id.container23);
        container.addView(view);
        container.setVisibility(View.INVISIBLE);
        imageview.setImageBitmap(input.getBitmap());

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The ImageView is sized to the full display in pixels, e.g. 1080 by 1920.
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        imageview.getLayoutParams().height = height;
        imageview.getLayoutParams().width = width;

        imageview.requestLayout();

        findViewById(R.id.button_next22).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    share();
                }

            });
    }

    /**
     * Writes the current frame over path when a frame exists, then starts SharePhotoActivity with
     * the path, the incoming "parcelable" extra, the caption and its y as text, and finishes this
     * screen.
     */
    public void share(){

        saveBitmap(currentBitmap);
        Intent i = new Intent(ImageProcessActivity.this, SharePhotoActivity.class);
        i.putExtra("output",path);
        i.putExtra("parcelable", (Parcelable) getIntent().getParcelableExtra("parcelable"));
        i.putExtra("type", "image/jpeg");
        i.putExtra("caption",captionText.getText().toString());
        i.putExtra("save",isSaved);
        i.putExtra("position",""+captionText.getY());

        startActivityForResult(i, Constants.CAMERA_SHARE_FRAGMENT);
        finish();

    }

    /**
     * Same hand-off as share(), with the "parcelable" from the fragment's arguments, and without
     * saving first.
     */
    @Override
    public void onFragmentInteraction(int sender, Bundle args) {
        Intent i = new Intent(ImageProcessActivity.this, SharePhotoActivity.class);
        i.putExtra("output",path);
        i.putExtra("parcelable", (Parcelable) args.getParcelable("parcelable"));
        i.putExtra("type", "image/jpeg");
        i.putExtra("caption",captionText.getText().toString());
        i.putExtra("save",isSaved);
        i.putExtra("position",""+captionText.getY());

        startActivityForResult(i, Constants.CAMERA_SHARE_FRAGMENT);
        finish();
    }

    /**
     * Receives one bitmap per rendered frame, off the UI thread, hence runOnUiThread. frameCount
     * counts callbacks, and the ImageView updates only when frameCount equals the input's target
     * count minus one. With 3 targets, that is every second callback.
     */
    public class FrameCallback implements BitmapOutput.BitmapOutputCallback {

        @Override
        public void bitmapCreated(Bitmap bitmap) {

            // currentBitmap follows every frame, even those that do not update the ImageView.
            currentBitmap=bitmap;
            final Bitmap tempbitmap=bitmap;

            Log.d("Imagep","clicked "+frameCount+" : "+input.getTargets().size());
            // With no filter in use the input has 2 targets, so frameCount 1 matches and every
            // callback updates the view.
            if(frameCount==input.getTargets().size()-1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageview.setImageBitmap(tempbitmap);
                        // The reset runs later on the UI thread, so callbacks that arrive before
                        // it still see the old count and may post again.
                        frameCount=1;
                    }
                });

            }

            else
                frameCount++;
        }

    }

    int x=1;
    /**
     * Starts at 1, the value that matches an input with its two initial targets.
     */
    int frameCount=1;

    /**
     * Passes every touch to a GestureDetector; a horizontal fling calls onSwipeRight or
     * onSwipeLeft, which are empty here and overridden by the anonymous subclass in onCreate. The
     * inner listener also reads the activity's keyboard flag and caption.
     */
    public class OnSwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener (Context ctx){
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            private static final int SWIPE_DISTANCE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report taps and flings for the
                // same gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event){

                // The first tap reveals the caption, focuses it and forces the keyboard open; the
                // next tap only hides the keyboard.
                if(keyboard){

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
                    keyboard=false;

                }

                else {

                    captionText.setAlpha(1);

                    captionText.requestFocus();

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    keyboard=true;


                }

                return true;

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // A fling counts as a swipe only if it is more horizontal than vertical, covers
                // over 100 px and moves faster than 100 px/s; e.g. dx -150, dy 40 at -800 px/s
                // calls onSwipeLeft.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    result = true;
                }



                return result;
            }
        }

        public void onSwipeRight() {
        }

        public void onSwipeLeft() {

        }
    }


    /**
     * Shared by the tap handler and the cancel button: true after a tap has shown the keyboard.
     */
    boolean keyboard=false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                ClipData data = ClipData.newPlainText("some label", "");
                View.DragShadowBuilder mShadow = new View.DragShadowBuilder();
                v.startDrag(data, mShadow, null, 0);
                break;

            case MotionEvent.ACTION_UP:
                v.performClick();
            default:
                break;
        }
        return false;
    }

    /**
     * Events with a nonzero y give the caption new params that keep its size and set only the top
     * margin, e.g. y 512.9 gives 512 px. Returning true for ACTION_DRAG_STARTED keeps the layout
     * receiving the rest of the drag; unlisted actions return false.
     */
    @Override
public boolean onDrag(View v, DragEvent event)
{

    // Moves the caption vertically to follow the drag
    if(event.getY()!=0) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                captionText.getWidth(), captionText.getHeight());
        lp.setMargins(0, (int) event.getY(), 0, 0);
        captionText.setLayoutParams(lp);
        v.invalidate();
    }
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                Log.d("dragging",event.getX()+" - "+event.getY());
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                event.getClipData();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        captionText.getWidth(), captionText.getHeight());
                lp.setMargins(0, (int)event.getY(), 0, 0);

                v.invalidate();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                break;
            default:
                return false;
        }
    return true;
    }
}
