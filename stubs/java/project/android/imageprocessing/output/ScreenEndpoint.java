/*
 * Stand-in for the project.android.imageprocessing GL image library's ScreenEndpoint (a plain
 * Android renderer in place of OpenGL): shows the frames it gets on the pipeline's view.
 */
package project.android.imageprocessing.output;

import android.graphics.Bitmap;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FrameTarget;

public class ScreenEndpoint implements FrameTarget {

    private final FastImageProcessingPipeline mPipeline;

    public ScreenEndpoint(FastImageProcessingPipeline pipeline) {
        mPipeline = pipeline;
    }

    @Override
    public void newFrame(Bitmap frame) {
        mPipeline.showOnScreen(frame.copy(Bitmap.Config.ARGB_8888, false));
    }
}
