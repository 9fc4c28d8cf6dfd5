/*
 * Lets the dropdown view be dragged upward by touch and, on release, calls
 * NewMainActivity.moveDropdown with true or false depending on how far it was dragged. The static
 * sliding flag tells click handlers that a drag happened.
 */
package com.privelia.android.fragments.group.edit;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privelia.android.NewMainActivity;

public class DropdownTouchListener implements View.OnTouchListener {

    public static boolean sliding = false;

    View slidingView;
    float initPos;
    private float dPos;
    int initHeight;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (params == null) {
            params = slidingView.getLayoutParams();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sliding = false;
                initHeight = slidingView.getHeight();
                initPos = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                dPos = (initPos - event.getRawY());
                // dPos is positive when the finger moves up. The view follows only upward moves,
                // or a downward move under 0.1 px. For example, from rawY 500 to 450, dPos is 50,
                // the view moves to y -50 and sliding becomes true.
                if (-dPos < 0.1f) {
                    slidingView.setY(-dPos);
                }
                if(dPos > 20){
                    sliding = true;
                }
                slidingView.requestLayout();
                break;
            case MotionEvent.ACTION_UP:
                // A drag of more than 200 px above the origin passes false; anything less passes
                // true.
                if (slidingView.getY() < -200) {
                    NewMainActivity.moveDropdown(false);
                } else {
                    NewMainActivity.moveDropdown(true);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the touched view still gets its own
        // touch handling.
        return false;
    }

    ViewGroup.LayoutParams params;


    public DropdownTouchListener(View v) {
        this.slidingView = v;

    }
}
