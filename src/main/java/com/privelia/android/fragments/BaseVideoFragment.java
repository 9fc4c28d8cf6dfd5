package com.privelia.android.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.VideoView;

import com.privelia.android.R;

/**
 * A screen over a looping raw video (the VideoView of the subclass layout). The screen shows the
 * first colour while the video fades in, and the second while it fades out.
 */
public abstract class BaseVideoFragment extends Fragment {

    private static final int FADE_DURATION = 500;

    private final int videoRes;
    private final int fadeInColorRes;
    private final int fadeOutColorRes;

    protected VideoView videoView;

    public BaseVideoFragment(int videoRes, int fadeInColorRes, int fadeOutColorRes) {
        this.videoRes = videoRes;
        this.fadeInColorRes = fadeInColorRes;
        this.fadeOutColorRes = fadeOutColorRes;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(fadeInColorRes);
        videoView = (VideoView) view.findViewById(R.id.VideoView);
        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + videoRes));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.setAlpha(0f);
        videoView.animate().alpha(1f).setDuration(FADE_DURATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.start();
    }

    /**
     * Fades the video out to the second colour, then runs endAction.
     */
    public void fadeOutAnimation(Runnable endAction) {
        getView().setBackgroundResource(fadeOutColorRes);
        videoView.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(endAction);
    }
}
