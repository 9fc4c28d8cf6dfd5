/*
 * Part of the stand-in for the project.android.imageprocessing GL image library (a plain Android
 * renderer in place of OpenGL): something that takes frames, called on the render thread.
 */
package project.android.imageprocessing;

import android.graphics.Bitmap;

public interface FrameTarget {
    void newFrame(Bitmap frame);
}
