/*
 * Plays the intro guide video and offers an OK button that leads on to the login screen. The
 * button appears when the video is touched or 19 seconds after each resume, whichever comes first,
 * unless it has already been pressed. Pressing it hides the button, sets a flag that stops later
 * touches or timers from showing it again, fades the video out and then asks the hosting
 * SplashActivity to switch to the login fragment.
 */
package com.privelia.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privelia.android.R;
import com.privelia.android.SplashActivity;

public class GuideVideoFragment extends BaseVideoFragment {
    /**
     * Delay in milliseconds before the button is shown without a touch.
     */
    private static final int VIDEO_GUIDE_DURATION = 19000;

    private View okGotIt;
    private boolean doNotShowOkGotIt;
    public GuideVideoFragment(){
        super(R.raw.heaps_intro, R.color.colorPrimary, R.color.login_video_accent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_guide, container, false);
        okGotIt = view.findViewById(R.id.ok_got_it);
        okGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNotShowOkGotIt = true;
                okGotIt.setVisibility(View.GONE);
                fadeOutAnimation(new Runnable() {
                    @Override
                    public void run() {
                        ((SplashActivity)getActivity()).showLoginFragment();
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset for each new view, so a recreated view can show the button again.
        doNotShowOkGotIt = false;

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showOkGotIt();
                // Returning false leaves the touch for the video view's own handling.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts another delayed show; the flag, not removal of earlier runnables,
        // keeps the button hidden after a press.
        okGotIt.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOkGotIt();
            }
        }, VIDEO_GUIDE_DURATION);
    }

    private void showOkGotIt(){
        if(!doNotShowOkGotIt){
            okGotIt.setVisibility(View.VISIBLE);
        }
    }
}
