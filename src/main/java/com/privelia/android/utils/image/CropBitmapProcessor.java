package com.privelia.android.utils.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * A bitmap processor to crop an image.
 */
public class CropBitmapProcessor implements BitmapProcessor {

    private final int xRation;
    private final int yRation;

    /**
     * Creates a new CropBitmapProcessor with a 1:1 ratio.
     */
    public CropBitmapProcessor() {
        this(1, 1);
    }

    /**
     * Creates a new CropBitmapProcessor with the given ratio.
     */
    public CropBitmapProcessor(int xRation, int yRation) {
        this.xRation = xRation;
        this.yRation = yRation;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        // Cross-multiplying compares width:height with xRation:yRation without integer division. A
        // bitmap already at the ratio is returned unchanged.
        if (bitmap.getWidth() * yRation != bitmap.getHeight() * xRation) {
            int size = Math.min(bitmap.getWidth() * yRation, bitmap.getHeight() * xRation);
            // The crop is centered. For example, 2:1 on 100x100 gives size=100, a 100x50 crop at
            // x=0, y=25.
            int x = (bitmap.getWidth() - size / yRation) / 2;
            int y = (bitmap.getHeight() - size / xRation) / 2;

            bitmap = Bitmap.createBitmap(bitmap, x, y, size / yRation, size / xRation);
        }

        return bitmap;
    }
}
