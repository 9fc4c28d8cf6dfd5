/*
 * Stand-in for the project.android.imageprocessing GL image library's AmatorkaFilter: passes the
 * image through unchanged (it needs the library's lookup-table images).
 */
package project.android.imageprocessing.filter.colour;

import android.content.Context;

import project.android.imageprocessing.filter.BasicFilter;

public class AmatorkaFilter extends BasicFilter {

    public AmatorkaFilter(Context context) {
        super(null);
    }
}
