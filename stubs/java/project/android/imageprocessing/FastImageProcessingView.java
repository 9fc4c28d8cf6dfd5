/*
 * Stand-in for the project.android.imageprocessing GL image library's FastImageProcessingView (a
 * plain View in place of a GLSurfaceView): draws the last frame its pipeline's ScreenEndpoint
 * received, scaled to fit; requestRender asks the pipeline for a render pass.
 */
package project.android.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

public class FastImageProcessingView extends View {

    private FastImageProcessingPipeline mPipeline;
    private volatile Bitmap mFrame;

    public FastImageProcessingView(Context context) {
        super(context);
    }

    public void setPipeline(FastImageProcessingPipeline pipeline) {
        mPipeline = pipeline;
        pipeline.mView = this;
    }

    public void requestRender() {
        mPipeline.requestRender();
    }

    void setFrame(Bitmap frame) {
        mFrame = frame;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mFrame;
        if (frame != null) {
            float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
            float left = (getWidth() - frame.getWidth() * scale) / 2;
            float top = (getHeight() - frame.getHeight() * scale) / 2;
            canvas.drawBitmap(frame, null,
                    new RectF(left, top, left + frame.getWidth() * scale, top + frame.getHeight() * scale), null);
        }
    }
}
