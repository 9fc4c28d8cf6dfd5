/*
 * Stand-in for the project.android.imageprocessing GL image library's OpeningFilter: passes the
 * image through unchanged (no morphology outside OpenGL).
 */
package project.android.imageprocessing.filter.processing;

import project.android.imageprocessing.filter.BasicFilter;

public class OpeningFilter extends BasicFilter {

    public OpeningFilter(int radius) {
        super(null);
    }
}
