/*
 * Hosts a ProfileFragment for the profile id passed in the intent, and forwards API responses and
 * activity results to it. The click handlers open FullImageSlideActivity at a position read from
 * the clicked view's parent tag. They also pass the image type, the profile id and the default
 * image's media id. setProfile must have been called before any image is opened, because that
 * media id is read from the profile.
 */
package com.obroria.jelly.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.FullImageSlideActivity;

public class UserProfileActivity extends BaseActivity {

    /**
     * Created together with the activity; every forwarded response and result goes to this one
     * instance.
     */
    private ProfileFragment profileFragment = new ProfileFragment();
    private FragmentManager fm = getSupportFragmentManager();
    private int profileId;
    private ProfileModel profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the intent carries no id.
        profileId = getIntent().getIntExtra("PROFILE_ID", 0);
        setContentView(R.layout.activity_user_profile);
        profileFragment.setProfileId(profileId);
        profileFragment.setActivity(mCurrentActivity);
        // Replace, so a fragment the system restored on recreation is not left under the new one.
        fm.beginTransaction().replace(R.id.frame_container, profileFragment).commit();
    }

    public void setProfile(ProfileModel profile) {
        this.profile = profile;
    }

    public void openProfileImages (final View view) {
        openFullScreen(view, "profile");
    }

    public void openPublicImages (final View view) {
        // The gallery tag holds a 1-based position as text; storing it minus one on the parent
        // gives the 0-based position that openFullScreen reads, so tag "3" opens position 2.
        int position = Integer.parseInt(view.getTag(R.id.image_gallery).toString());
        View parent = (View) view.getParent();
        parent.setTag(position - 1);
        openFullScreen(view, "public");
    }

    public void openFullScreen(final View view, String type) {
        // The parent's tag must be an Integer, because it is unboxed here.
        int position = (int) ((View) view.getParent()).getTag();
        Intent intent = new Intent(this, FullImageSlideActivity.class);
        intent.putExtra("IMAGE_TYPE", type);
        intent.putExtra("POSITION", position);
        intent.putExtra("PROFILE_ID", profileId);
        // profile must have been set through setProfile before this point.
        intent.putExtra("DEFAULT_IMAGE_ID", profile.getMediaId());
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onAPIResponse(int responseType, String response) {
        // Every response goes to the fragment unfiltered; the fragment decides by response type.
        profileFragment.onAPIResponse(responseType, response);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        profileFragment.onActivityResult(requestCode, resultCode, data);
    }



}
