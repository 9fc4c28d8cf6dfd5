/*
 * Stand-in for the project.android.imageprocessing GL image library's FastImageProcessingPipeline
 * (a plain Android renderer in place of OpenGL): while rendering is on, each render pass runs on
 * a render thread, first releasing the filters queued for destruction, then sending the root
 * inputs' images down their targets.
 */
package project.android.imageprocessing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.ImageResourceInput;

public class FastImageProcessingPipeline {

    private static Handler sRenderThread;

    FastImageProcessingView mView;
    private final List<ImageResourceInput> mRoots = new CopyOnWriteArrayList<>();
    private final List<BasicFilter> mFiltersToDestroy = new ArrayList<>();
    private volatile boolean mRendering;
    private final AtomicBoolean mRenderRequested = new AtomicBoolean();
    private final Object mPass = new Object();

    private static synchronized Handler renderThread() {
        if (sRenderThread == null) {
            HandlerThread thread = new HandlerThread("FastImageProcessingPipeline");
            thread.start();
            sRenderThread = new Handler(thread.getLooper());
        }
        return sRenderThread;
    }

    public void addRootRenderer(ImageResourceInput input) {
        mRoots.add(input);
    }

    public void startRendering() {
        mRendering = true;
        requestRender();
    }

    /** Waits for a pass under way to end, so that the filter chain is changed between passes. */
    public void pauseRendering() {
        synchronized (mPass) {
            mRendering = false;
        }
    }

    public void addFilterToDestroy(BasicFilter filter) {
        synchronized (mFiltersToDestroy) {
            mFiltersToDestroy.add(filter);
        }
    }

    /** As on a GLSurfaceView, the requests made before a pass ends are served by that one pass. */
    void requestRender() {
        if (mRenderRequested.compareAndSet(false, true)) {
            renderThread().post(this::render);
        }
    }

    private void render() {
        synchronized (mPass) {
            if (mRendering) {
                synchronized (mFiltersToDestroy) {
                    for (BasicFilter filter : mFiltersToDestroy) {
                        filter.destroy();
                    }
                    mFiltersToDestroy.clear();
                }
                for (ImageResourceInput root : mRoots) {
                    root.render();
                }
            }
            mRenderRequested.set(false);
        }
    }

    /** Shows a frame that reached a ScreenEndpoint of this pipeline on its view. */
    public void showOnScreen(Bitmap frame) {
        if (mView != null) {
            mView.setFrame(frame);
        }
    }
}
