package com.privelia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.privelia.android.fragments.GuideVideoFragment;
import com.privelia.android.fragments.LoginVideoFragment;
import com.privelia.android.fragments.SplashFragment;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.Constants;

/**
 * The launcher. With a Facebook session (active or cached) SplashFragment creates or
 * authenticates the user and routes; without one the intro video plays, then the login screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (savedInstanceState != null) {
            return;
        }
        // Asks the backend for its host (a changed host clears the local state and restarts this
        // screen).
        ConnectionManager.getInstance().configureHost(this, null, null, null, false, "GET", null, true);

        if (getIntent().getBooleanExtra(Constants.NEED_CLOSE_FACEBOOK_SESSION, false)) {
            Session session = Session.getActiveSession();
            if (session != null) {
                session.closeAndClearTokenInformation();
                Session.setActiveSession(null);
            }
            showLoginFragment();
        } else if (Session.getActiveSession() != null || Session.openActiveSessionFromCache(this) != null) {
            showFragment(new SplashFragment());
        } else {
            showIntroFragment();
        }
    }

    /**
     * Opens the Facebook session, with the login dialog when no token is cached, and routes again
     * through SplashFragment once it is open.
     */
    public void ensureOpenSession(Session session) {
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    showFragment(new SplashFragment());
                } else {
                    showLoginFragment();
                }
            }
        });
    }

    /**
     * The login button of fragment_intro_login (android:onClick="login").
     */
    public void login(View view) {
        ensureOpenSession(Session.getActiveSession());
    }

    public void showLoginFragment() {
        showFragment(new LoginVideoFragment());
    }

    public void showIntroFragment() {
        showFragment(new GuideVideoFragment());
    }

    private void showFragment(Fragment fragment) {
        // SplashFragment asks for the login screen from a delayed post, possibly after onPause.
        getSupportFragmentManager().beginTransaction().replace(R.id.splash_container, fragment)
                .commitAllowingStateLoss();
    }
}
