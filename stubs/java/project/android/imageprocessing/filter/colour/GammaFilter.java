/*
 * Stand-in for the project.android.imageprocessing GL image library's GammaFilter: passes the
 * image through unchanged (gamma is not a colour matrix).
 */
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class GammaFilter extends BasicFilter {

    public GammaFilter(float gamma) {
        super(null);
    }
}
