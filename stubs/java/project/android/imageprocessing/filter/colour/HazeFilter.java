/*
 * Stand-in for the project.android.imageprocessing GL image library's HazeFilter: passes the image
 * through unchanged (its gradient is not a colour matrix).
 */
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class HazeFilter extends BasicFilter {

    public HazeFilter(float distance, float slope) {
        super(null);
    }
}
