package com.privelia.android;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the chat, camera, sharing and photo-processing screens, which use the support toolbar
 * and fragment manager.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
