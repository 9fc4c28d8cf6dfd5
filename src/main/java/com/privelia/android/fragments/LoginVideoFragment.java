/*
 * Shows the login screen's buttons over a background video and fades them in each time the
 * fragment resumes. Watch again hides the buttons, fades the video out and asks the hosting
 * SplashActivity to show the intro fragment, whose guide leads back here. Both the info icon and
 * the Facebook disclaimer open FacebookTermsActivity.
 */
package com.privelia.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.privelia.android.FacebookTermsActivity;
import com.privelia.android.R;
import com.privelia.android.SplashActivity;

public class LoginVideoFragment extends BaseVideoFragment {

    private View introButtons;

    public LoginVideoFragment(){
        super(R.raw.login_background, R.color.login_video_accent, R.color.colorPrimary);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_login, container, false);

        // Kept as a field because the Watch again handler hides it and onResume animates it.
        introButtons = view.findViewById(R.id.intro_buttons);
        view.findViewById(R.id.watch_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden first, so the buttons cannot be pressed again while the fade runs.
                introButtons.setVisibility(View.GONE);
                fadeOutAnimation(new Runnable() {
                    @Override
                    public void run() {
                        ((SplashActivity)getActivity()).showIntroFragment();
                    }
                });
            }
        });

        view.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FacebookTermsActivity.class));
            }
        });

        view.findViewById(R.id.facebook_disclaimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FacebookTermsActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fades alpha from 0 to 1 over 500 ms; the animation does not change visibility, so
        // buttons hidden by Watch again stay hidden.
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(500);
        introButtons.startAnimation(animation);
    }
}
