/*
 * Stand-in for the project.android.imageprocessing GL image library's BasicFilter (a plain Android
 * renderer in place of OpenGL): draws each frame it gets into its own output bitmap, through a
 * colour matrix when it has one, and sends that on to its targets. destroy releases the output.
 */
package project.android.imageprocessing.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import project.android.imageprocessing.FrameSource;
import project.android.imageprocessing.FrameTarget;

public class BasicFilter extends FrameSource implements FrameTarget {

    private final Paint mPaint = new Paint();
    private Bitmap mOutput;

    /** With a null matrix the filter passes the image through unchanged. */
    protected BasicFilter(ColorMatrix matrix) {
        if (matrix != null) {
            mPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
    }

    @Override
    public void newFrame(Bitmap frame) {
        if (mOutput == null || mOutput.getWidth() != frame.getWidth() || mOutput.getHeight() != frame.getHeight()) {
            mOutput = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        }
        new Canvas(mOutput).drawBitmap(frame, 0, 0, mPaint);
        deliver(mOutput);
    }

    public void destroy() {
        mOutput = null;
    }
}
