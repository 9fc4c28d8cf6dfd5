/*
 * Stand-in for the project.android.imageprocessing GL image library's ImageResourceInput (a plain
 * Android renderer in place of OpenGL): loads the image file at the given path and sends it to its
 * targets on each render pass.
 */
package project.android.imageprocessing.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.FrameSource;

public class ImageResourceInput extends FrameSource {

    private final Bitmap mBitmap;

    public ImageResourceInput(FastImageProcessingView view, String path, Context context) {
        mBitmap = BitmapFactory.decodeFile(path);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** One render pass, run by the pipeline on its render thread. */
    public void render() {
        deliver(mBitmap);
    }
}
