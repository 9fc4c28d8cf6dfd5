/*
 * Stand-in for the project.android.imageprocessing GL image library's SepiaFilter: a sepia colour
 * matrix.
 */
package project.android.imageprocessing.filter.colour;

import android.graphics.ColorMatrix;

import project.android.imageprocessing.filter.BasicFilter;

public class SepiaFilter extends BasicFilter {

    public SepiaFilter() {
        super(new ColorMatrix(new float[] {
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0}));
    }
}
