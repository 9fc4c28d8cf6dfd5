/*
 * Lets the user capture a photo or a video with an external camera app and forwards the saved file
 * to the next screen. onClick creates the target file first, keeps it in mFile and launches the
 * capture intent with that file as its output. onActivityResult relies on mFile still naming that
 * file: it deletes the file when the capture did not succeed, and otherwise starts the photo or
 * video screen with its path. The Match given to newInstance is kept in the arguments and passed
 * on with photos only.
 */
package com.privelia.android.fragments.photos;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privelia.android.R;
import com.privelia.android.model.Match;
import com.privelia.android.utils.Utilities;
import com.privelia.android.video.PlayandExport;
import com.privelia.android.video2.ImageProcessActivity;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo or records a video with the device's camera app into a new file, then hands the
 * file on: a photo to ImageProcessActivity (filters and caption), a video to PlayandExport.
 */
public class NativeCameraFragment extends Fragment implements View.OnClickListener {
    /**
     * onActivityResult treats any request code other than REQUEST_PHOTO as a video result.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_VIDEO = 2;

    /**
     * The file the camera app writes into; onClick sets it before the capture starts, and
     * onActivityResult reads it back.
     */
    private File mFile;

    public static Fragment newInstance(Match match) {
        NativeCameraFragment fragment = new NativeCameraFragment();
        Bundle args = new Bundle();
        // The key "parcelable" must match the one onActivityResult reads back for the photo
        // screen.
        args.putParcelable("parcelable", match);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_native_camera, container, false);
        view.findViewById(R.id.camera_photo_button).setOnClickListener(this);
        view.findViewById(R.id.camera_video_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than the photo button is handled as a video request.
        boolean photo = view.getId() == R.id.camera_photo_button;
        try {
            // Photos get a file from Utilities.createImageFile; videos get a new empty file in the
            // public Movies folder, named with the prefix "VID_" and the suffix ".mp4". If either
            // call throws, a toast is shown and no capture starts.
            mFile = photo ? Utilities.createImageFile() : File.createTempFile("VID_", ".mp4",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.loading_failed_message, Toast.LENGTH_LONG).show();
            return;
        }
        Intent capture = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write into mFile, so the result intent's data is never
        // read.
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        startActivityForResult(capture, photo ? REQUEST_PHOTO : REQUEST_VIDEO);
    }

    /**
     * The video's "time" is its length in whole seconds, rounded up (4.2 s gives "5"), which the
     * story viewer counts down.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a cancelled or failed capture, the empty file made in onClick is removed.
        if (resultCode != Activity.RESULT_OK) {
            mFile.delete();
            return;
        }
        Intent next;
        if (requestCode == REQUEST_PHOTO) {
            next = new Intent(getActivity(), ImageProcessActivity.class);
            next.putExtra("path", mFile.getAbsolutePath());
            next.putExtra("parcelable", (Parcelable) getArguments().getParcelable("parcelable"));
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mFile.getAbsolutePath());
            // The duration metadata is a string of milliseconds, which is parsed to a long.
            long millis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try {
                // A failure to release the retriever is only logged; the duration has already been
                // read.
                retriever.release();
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
            next = new Intent(getActivity(), PlayandExport.class);
            next.putExtra("url", mFile.getAbsolutePath());
            // Adding 999 before the integer division rounds up: 4000 ms gives "4", and 4001 ms
            // gives "5".
            next.putExtra("time", String.valueOf((millis + 999) / 1000));
        }
        startActivity(next);
    }
}
