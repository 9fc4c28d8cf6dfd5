/*
 * Plays a recorded video full screen in a loop and lets the user type a caption over it, drag the
 * caption up or down, add the video to the gallery, and pass it on to SharePhotoActivity. onCreate
 * reads the "url" and "time" extras, starts playback and wires every listener. A touch on the
 * video alternates between revealing the caption with the keyboard and hiding the keyboard, and
 * the keyboard field carries that state between touches. Pressing the caption starts a drag whose
 * events reach the video view, and onDrag sets the caption's top margin from the drag's y. The
 * next button sends the caption, its y and the save flag to the share screen.
 */
package com.privelia.android.video;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.privelia.android.R;
import com.privelia.android.photos.SharePhotoActivity;

import java.io.File;
import java.text.SimpleDateFormat;

public class PlayandExport extends AppCompatActivity implements View.OnDragListener, View.OnTouchListener {
    /**
     * Path or URI string from the "url" extra; it is parsed for playback, wrapped as a File for
     * the media scan and forwarded unchanged as "url".
     */
    String outputFile;
    /**
     * Only logged and forwarded; ""+time turns a missing extra into the text "null" in the share
     * intent.
     */
    String time;
    /**
     * Set once the player is prepared, in milliseconds from VideoView.getDuration, and only
     * logged.
     */
    long duration;
      ImageButton cancel,next;
      EditText captionText;
        VideoView videoView;
        /**
         * True after a touch on the video has shown the keyboard, so the next touch hides it
         * instead.
         */
        boolean keyboard=false;
    /**
     * Set by the save button and sent on as the boolean "save" extra.
     */
    boolean isSaved=false;
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_playand_export);
            videoView = (VideoView) findViewById(R.id.VideoView);
        cancel= (ImageButton) findViewById(R.id.button_cancel2);
        next= (ImageButton) findViewById(R.id.button_next1);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // captionText is assigned further down in onCreate, which is fine because this
                    // only runs on a click after onCreate has returned.
                    imm.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
                    finish();

                }
            });

             captionText = (EditText) findViewById(R.id.captionTextView);
            captionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
                    }
                    // Returning false lets the editor go on with its default handling of the
                    // action.
                    return false;
                }
            });

        // Fully transparent but still laid out, so setAlpha(1) in the touch handler reveals it in
        // place.
        captionText.setAlpha(0);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        // Changes the height and width to the specified *pixels*
         params.width = metrics.widthPixels;
        // Both sizes come from the display metrics, e.g. 1080 by 1920 on a 1080x1920 screen.
        params.height = metrics.heightPixels;
        params.leftMargin = 0;
        videoView.setLayoutParams(params);
            outputFile=getIntent().getStringExtra("url");
            time=getIntent().getStringExtra("time");

            // Uri.parse takes either a plain path or a full URI string; a null extra throws here.
            Uri vidUri = Uri.parse(outputFile);

            videoView.setVideoURI(vidUri);
            videoView.setVisibility(View.VISIBLE);
            videoView.start();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                // Starting again on completion makes playback loop until the touch handler stops
                // it.
                videoView.start();

            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                duration=videoView.getDuration();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("messageinfo",time+" ");

                Intent i=new Intent(PlayandExport.this,SharePhotoActivity.class);
                i.putExtra("type","video/mp4");
                i.putExtra("url",outputFile);
                i.putExtra("time",""+time);
                i.putExtra("save",isSaved);
                i.putExtra("caption",captionText.getText().toString());
                // Sent as text, e.g. "412.0" for a caption dragged to y 412.
                i.putExtra("position",""+captionText.getY());
                Log.d("videoy",captionText.getY()+" - "+duration+" - "+captionText.getText());
                finish();
                startActivity(i);
            }
        });

        // Drags started from the caption are delivered here, so this activity's onDrag moves the
        // caption.
        videoView.setOnDragListener(this);
        captionText.setOnTouchListener(this);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // First touch reveals the caption, makes next visible, stops playback and forces
                // the keyboard open; the following touch only hides the keyboard.
                if(keyboard){

                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
                    keyboard=false;


                }

                else {

                    captionText.setAlpha(1);
                    next.setVisibility(View.VISIBLE);
                    videoView.stopPlayback();
                    captionText.requestFocus();

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    keyboard = true;

                }

                return false;
            }
        });

        ImageView saveimage = (ImageView) findViewById(R.id.saveimage2);
        saveimage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
                // The scanner broadcast points at the existing file, so the video shows in the
                // gallery without being copied or moved.
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                File f = new File(outputFile);
                isSaved=true;
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

                Toast.makeText(PlayandExport.this,"Video Saved To Gallery", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Pressing the caption starts a drag with an empty plain-text clip and a default shadow;
     * onDrag then moves the caption.
     */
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
 * Moves the caption on every drag event that reports a nonzero y, not only on drop, so it follows
 * the finger. Returning true for ACTION_DRAG_STARTED keeps the video view receiving the rest of
 * the drag; unlisted actions return false.
 */
@Override
public boolean onDrag(View v, DragEvent event)
{

    Log.d("dragging2",event.getX()+" - "+event.getY());

    // Moves the caption vertically to follow the drag
    if(event.getY()!=0) {
        // New params keep the caption's current width and height and set only the top margin; a
        // drag at y 300.7 gives a 300 px margin.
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
