/*
 * Shows the photo whose path is in the "output" argument through a GPU filter pipeline, and lets
 * the user step through filters by tapping the picture. The input feeds either the screen and a
 * bitmap output directly, when no filter is chosen, or exactly one filter, which in turn feeds
 * both. showFilter rewires this while rendering is paused. The bitmap output calls bitmapCreated
 * with each rendered picture, and Next saves the latest one before passing the arguments to the
 * host with Constants.CAMERA_PROCESS_FRAGMENT. The host must implement
 * OnFragmentInteractionListener.
 */
package com.privelia.android.fragments.photos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privelia.android.R;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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

/**
 * The filter step for the photo at the "output" argument: each tap on the picture moves to the next
 * filter (after the last one, back to none). Next writes the filtered picture over "output" and
 * calls the host with code 20 and the arguments ("output" and, when given, the Match "parcelable").
 */
public class ImageProcessingFragment extends Fragment implements BitmapOutput.BitmapOutputCallback {
    private OnFragmentInteractionListener mListener;
    private FastImageProcessingView mView;
    private FastImageProcessingPipeline mPipeline;
    private ImageResourceInput mInput;
    private ScreenEndpoint mScreen;
    private BitmapOutput mOutput;
    /** Index 0 is no filter: the input feeds the screen and the bitmap output directly. */
    private BasicFilter[] mFilters;
    /**
     * Index into mFilters of the active filter. It starts at 0, no filter, which matches the
     * wiring set up in onCreateView.
     */
    private int mCurFilter;
    /** The last rendered picture, set on the render thread. */
    private volatile Bitmap mCurrentBitmap;

    public static Fragment newInstance(Bundle args) {
        ImageProcessingFragment fragment = new ImageProcessingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host does not implement the listener.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_image_processing, container, false);
        mView = new FastImageProcessingView(getActivity());
        mPipeline = new FastImageProcessingPipeline();
        mView.setPipeline(mPipeline);
        // The "output" argument is both the source file read here and the file that save
        // overwrites.
        mInput = new ImageResourceInput(mView, getArguments().getString("output"), getActivity());
        mScreen = new ScreenEndpoint(mPipeline);
        mOutput = new BitmapOutput(this);
        // Slot 0 stays null because no filter object is needed there, so the loop below starts at
        // 1.
        mFilters = new BasicFilter[]{null, new OpeningFilter(1), new ErosionFilter(1), new SepiaFilter(),
                new HazeFilter(0.3f, 0.1f), new SoftEleganceFilter(getActivity()), new AmatorkaFilter(getActivity()),
                new HueFilter(0.5233334f), new GreyScaleFilter(), new ContrastFilter(1.5f), new GammaFilter(1.75f)};
        // Each filter is wired to both the screen and the bitmap output once, up front. Switching
        // filters then only changes which one the input feeds.
        for (int i = 1; i < mFilters.length; i++) {
            mFilters[i].addTarget(mScreen);
            mFilters[i].addTarget(mOutput);
        }
        // The input starts wired straight to both outputs, which is the index 0 state.
        mInput.addTarget(mScreen);
        mInput.addTarget(mOutput);
        mPipeline.addRootRenderer(mInput);
        mPipeline.startRendering();

        // Steps to the next index and wraps. With 11 entries, a tap at index 10 gives (10 + 1) %
        // 11 = 0, no filter.
        mView.setOnClickListener(v -> showFilter((mCurFilter + 1) % mFilters.length));
        root.addView(mView, 0);
        root.findViewById(R.id.image_processing_next).setOnClickListener(v -> {
            // save runs first, so the file is written before the host gets the arguments.
            save();
            mListener.onFragmentInteraction(Constants.CAMERA_PROCESS_FRAGMENT, getArguments());
        });
        return root;
    }

    private void showFilter(int index) {
        // Rendering is paused so that no frame is drawn while the input's targets are being
        // swapped.
        mPipeline.pauseRendering();
        if (mCurFilter == 0) {
            mInput.removeTarget(mScreen);
            mInput.removeTarget(mOutput);
        } else {
            // Unhooks the old filter from the input and hands it to the pipeline's
            // addFilterToDestroy. Its links to the screen and the bitmap output stay in place.
            mInput.removeTarget(mFilters[mCurFilter]);
            mPipeline.addFilterToDestroy(mFilters[mCurFilter]);
        }
        mCurFilter = index;
        // For example, going from index 0 to 1 removes the input's direct screen and output
        // targets and adds OpeningFilter, which already feeds both.
        if (index == 0) {
            mInput.addTarget(mScreen);
            mInput.addTarget(mOutput);
        } else {
            mInput.addTarget(mFilters[index]);
        }
        mPipeline.startRendering();
        // Asks the view for a frame so the new wiring is drawn.
        mView.requestRender();
    }

    /** Before the first render there is no picture yet, and the file keeps the photo as taken. */
    private void save() {
        // Read once into a local so that a newer bitmap from the render thread cannot change it
        // while it is being compressed.
        Bitmap bitmap = mCurrentBitmap;
        if (bitmap == null) {
            return;
        }
        // try-with-resources closes the stream even when compress or the write fails, and the file
        // at "output" is replaced.
        try (OutputStream out = new FileOutputStream(getArguments().getString("output"))) {
            // JPEG at quality 85 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            // A failed write is only logged, and the host is still called afterwards.
            Log.d("File", "" + e.getMessage());
        }
    }

    @Override
    public void bitmapCreated(Bitmap bitmap) {
        // Each rendered frame replaces the previous one, so save writes whatever the current
        // filter drew last.
        mCurrentBitmap = bitmap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pauses the render loop once the view is gone.
        mPipeline.pauseRendering();
    }
}
