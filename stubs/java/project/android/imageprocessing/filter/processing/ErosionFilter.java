/*
 * Stand-in for the project.android.imageprocessing GL image library's ErosionFilter: passes the
 * image through unchanged (no morphology outside OpenGL).
 */
package project.android.imageprocessing.filter.processing;

import project.android.imageprocessing.filter.BasicFilter;

public class ErosionFilter extends BasicFilter {

    public ErosionFilter(int radius) {
        super(null);
    }
}
