/*
 * Stand-in for the project.android.imageprocessing GL image library's GreyScaleFilter: a colour
 * matrix with no saturation.
 */
package project.android.imageprocessing.filter.colour;

import android.graphics.ColorMatrix;

import project.android.imageprocessing.filter.BasicFilter;

public class GreyScaleFilter extends BasicFilter {

    public GreyScaleFilter() {
        super(grey());
    }

    private static ColorMatrix grey() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return matrix;
    }
}
