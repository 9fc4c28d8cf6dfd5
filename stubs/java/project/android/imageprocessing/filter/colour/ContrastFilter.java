/*
 * Stand-in for the project.android.imageprocessing GL image library's ContrastFilter: a colour
 * matrix scaling each channel's distance from mid-grey by the contrast.
 */
package project.android.imageprocessing.filter.colour;

import android.graphics.ColorMatrix;

import project.android.imageprocessing.filter.BasicFilter;

public class ContrastFilter extends BasicFilter {

    public ContrastFilter(float contrast) {
        super(new ColorMatrix(new float[] {
                contrast, 0, 0, 0, 128 * (1 - contrast),
                0, contrast, 0, 0, 128 * (1 - contrast),
                0, 0, contrast, 0, 128 * (1 - contrast),
                0, 0, 0, 1, 0}));
    }
}
