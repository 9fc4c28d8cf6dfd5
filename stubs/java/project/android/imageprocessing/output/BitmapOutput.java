/*
 * Stand-in for the project.android.imageprocessing GL image library's BitmapOutput (a plain
 * Android renderer in place of OpenGL): hands a copy of each frame it gets to its callback, on the
 * render thread.
 */
package project.android.imageprocessing.output;

import android.graphics.Bitmap;

import project.android.imageprocessing.FrameTarget;

public class BitmapOutput implements FrameTarget {

    public interface BitmapOutputCallback {
        void bitmapCreated(Bitmap bitmap);
    }

    private final BitmapOutputCallback mCallback;

    public BitmapOutput(BitmapOutputCallback callback) {
        mCallback = callback;
    }

    @Override
    public void newFrame(Bitmap frame) {
        mCallback.bitmapCreated(frame.copy(Bitmap.Config.ARGB_8888, false));
    }
}
