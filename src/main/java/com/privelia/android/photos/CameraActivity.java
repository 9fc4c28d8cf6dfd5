package com.privelia.android.photos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.privelia.android.BaseActivity;
import com.privelia.android.R;
import com.privelia.android.fragments.photos.ImageProcessingFragment;
import com.privelia.android.fragments.photos.NativeCameraFragment;
import com.privelia.android.model.Match;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;

public class CameraActivity extends BaseActivity implements OnFragmentInteractionListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The Match comes from the "parcelable" extra and stays null when there are no extras.
        Bundle b =getIntent().getExtras();
        Match match=null;
        if(b!=null){
            match = b.getParcelable("parcelable");
        }

        // The first fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, so adding it again would replace the restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, NativeCameraFragment.newInstance(match))
                    .commit();
        }
    }

    @Override
    public void onFragmentInteraction(int code, Bundle data) {

        Fragment fragment = null;

        // A taken photo swaps in image processing with the captured data. A processed photo hands
        // the output path and match to SharePhotoActivity, and this activity stays below it.
        switch (code) {
            case Constants.CAMERA_TAKE_PHOTO_FRAGMENT:
                fragment = ImageProcessingFragment.newInstance(data);
                showFragment(fragment, true, code);
                break;
            case Constants.CAMERA_PROCESS_FRAGMENT:
                Intent sharePhotoIntent = new Intent(this, SharePhotoActivity.class);
                sharePhotoIntent.putExtra("output", data.getString("output"));
                sharePhotoIntent.putExtra("parcelable", (Parcelable) data.getParcelable("parcelable"));
                sharePhotoIntent.putExtra("type", "image/jpeg");
                // onActivityResult forwards whatever result comes back.
                startActivityForResult(sharePhotoIntent, Constants.CAMERA_SHARE_FRAGMENT);
                break;
            default:
                showFragment(fragment, true, code);
                break;
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack, int tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment's camera result reaches it through super. The result code (the camera's or
        // the share screen's) is passed to this activity's caller. Only RESULT_OK closes the
        // camera, so backing out of the camera app or of sharing returns here.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
