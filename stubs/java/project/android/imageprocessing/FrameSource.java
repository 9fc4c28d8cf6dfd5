/*
 * Part of the stand-in for the project.android.imageprocessing GL image library (a plain Android
 * renderer in place of OpenGL): something that hands each frame it makes to its targets.
 */
package project.android.imageprocessing;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FrameSource {

    private final List<FrameTarget> mTargets = new CopyOnWriteArrayList<>();

    public void addTarget(FrameTarget target) {
        mTargets.add(target);
    }

    public void removeTarget(FrameTarget target) {
        mTargets.remove(target);
    }

    public List<FrameTarget> getTargets() {
        return mTargets;
    }

    protected void deliver(Bitmap frame) {
        for (FrameTarget target : mTargets) {
            target.newFrame(frame);
        }
    }
}
