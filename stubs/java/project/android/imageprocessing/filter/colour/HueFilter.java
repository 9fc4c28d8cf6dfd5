/*
 * Stand-in for the project.android.imageprocessing GL image library's HueFilter: a colour matrix
 * rotating the hue by the given angle in radians (the SVG feColorMatrix hueRotate matrix).
 */
package project.android.imageprocessing.filter.colour;

import android.graphics.ColorMatrix;

import project.android.imageprocessing.filter.BasicFilter;

public class HueFilter extends BasicFilter {

    public HueFilter(float hue) {
        super(rotation((float) Math.cos(hue), (float) Math.sin(hue)));
    }

    private static ColorMatrix rotation(float c, float s) {
        return new ColorMatrix(new float[] {
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f,
                0.072f - c * 0.072f + s * 0.928f, 0, 0,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f,
                0.072f - c * 0.072f - s * 0.283f, 0, 0,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f,
                0.072f + c * 0.928f + s * 0.072f, 0, 0,
                0, 0, 0, 1, 0});
    }
}
