/*
 * Shows one category of a user's photos, named by imageType ("profile", "public" or "private"), in
 * a three-column grid. For the profile category, the default image is shown in a separate view.
 * onCreateView asks the host ImageManagerActivity's ProfileModel for the category's images. The
 * reply comes through onAPIResponse, and setImages parses its JSON array, refills the shared
 * mediaList and refreshes the adapter. Upload, delete and move responses start a new load and set
 * the activity's result to OK. setType must be called before the view is created, because
 * imageType is read without a null check.
 */
package com.obroria.jelly.profile;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.R;
import com.obroria.jelly.model.MediaModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.online.GridSpacingOnlineItemDecoration;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserImagesFragment extends BaseFragment {

    private List<MediaModel> mediaList;
    private UserImageAdapter mAdapter;
    private RecyclerView recyclerView;
    private String imageType;
    private ProfileModel profile;

    /**
     * Number of images in the last non-empty response, counting the default profile image; it is
     * set to 0 when a response is empty.
     */
    private int totalImages;
    private ImageView defaultImageProfile;
    private ImageView selectDefaultImageProfile;
    private FrameLayout imageCheck;

    /**
     * While true, setImages does not push the photo-count title to the activity; it is set by
     * setFromPager or when state is restored.
     */
    private boolean fromPager = false;
    /**
     * isPause and isDestroy are checked in setImages, which skips loading the default profile
     * image while the fragment is paused or after onDestroy.
     */
    private boolean isPause = false;
    private boolean isDestroy = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // On recreation, the type is read back from the bundle written by onSaveInstanceState, and
        // fromPager is set so count titles are not pushed.
        if (savedInstanceState != null) {
            ///Restore the fragment's state here
            imageType = savedInstanceState.getString("IMAGE_TYPE");
            fromPager = true;
        }

        View rootView = inflater.inflate(R.layout.fragment_user_images, container, false);
        defaultImageProfile= rootView.findViewById(R.id.defaultImageProfile);
        defaultImageProfile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // On the profile page with an empty grid, the long press is consumed and nothing
                // is toggled.
                if(imageType.equals("profile")) {
                    if(getAdapter().getItemCount() == 0)
                        return true;
                }

                // The new mode is the opposite of the activity's current editable state. It is
                // applied to the default image's selected flag, to the activity and to the grid
                // adapter together, so all three agree.
                boolean isEditionMode = !((ImageManagerActivity)mCurrentActivity).isEditableImageProfile();
                ((ImageManagerActivity)mCurrentActivity).getProfileMediaImage().setSelected(isEditionMode);
                ((ImageManagerActivity)mCurrentActivity).setImageProfileEditable();
                ((ImageManagerActivity)mCurrentActivity).setCheckedImageProfile();
                UserImageAdapter adapter = getAdapter();
                adapter.setEditionMode(isEditionMode);
                int arrayItems = getAdapter().getItemCount();

                // The default profile image is not in the adapter's list, so it is added to the
                // count; three grid items give 4.
                if(imageType.equals("profile"))
                    arrayItems++;

                ((ImageManagerActivity)mCurrentActivity).enableAdditionalOptions(isEditionMode, arrayItems,  1);
                return true;
            }
        });

        selectDefaultImageProfile = rootView.findViewById(R.id.selected);
        imageCheck = rootView.findViewById(R.id.imageCheck);

        // Must run after the three views above are looked up; for the profile type it registers
        // them with the activity.
        initializeImageProfile();

        profile = ((ImageManagerActivity)mCurrentActivity).getProfile();
        // Requests this category's images; onAPIResponse matches the reply by response type.
        loadImages();

        recyclerView = rootView.findViewById(R.id.recycler_view);

        // The adapter holds this same list instance, so setImages refills it in place with clear
        // and addAll instead of replacing it.
        mediaList = new ArrayList<>();
        mAdapter = new UserImageAdapter(mCurrentActivity, mediaList);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        // The spacing uses the same column count of 3 as the layout manager, with 3dp converted to
        // pixels.
        recyclerView.addItemDecoration(new GridSpacingOnlineItemDecoration(3, dpToPx(3), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Nested scrolling is turned off so the grid scrolls with its enclosing container instead
        // of on its own.
        recyclerView.setNestedScrollingEnabled(false);

        return rootView;
    }

    /**
     * Only the type is saved; onCreateView fetches the images again after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Save the fragment's state here
        outState.putString("IMAGE_TYPE", imageType);
    }

    public void setType(String type){
        imageType = type;
    }

    public String getImageType(){
        return imageType;
    }

    public int getTotalImages() {
        return totalImages;
    }

    public void setFromPager(boolean fromPager) {
        this.fromPager = fromPager;
    }

    public void initializeImageProfile() {
        if (imageType.equals("profile")) {
            ((ImageManagerActivity) mCurrentActivity).setImageCheck(imageCheck);
            ((ImageManagerActivity) mCurrentActivity).setImgeProfile(defaultImageProfile);
            ((ImageManagerActivity) mCurrentActivity).setSelectImgeProfile(selectDefaultImageProfile);
        }
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // For example, 3dp on a screen with density 2.0 gives 6px; Math.round keeps the nearest
        // whole pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    private void loadImages() {

        profile = ((ImageManagerActivity)mCurrentActivity).getProfile();
        if (profile != null) {
            // Any type string other than these three requests nothing.
            switch (imageType) {
                case "profile":
                    profile.getImage("profile", 0, Const.REQUEST_PROFILE_TYPE_IMAGE_PROFILE);
                    break;
                case "public":
                    profile.getImage("public", 0, Const.REQUEST_PROFILE_TYPE_IMAGE_PUBLIC);
                    break;
                case "private":
                    profile.getImage("private", 0, Const.REQUEST_PROFILE_TYPE_IMAGE_PRIVATE);
                    break;
            }
        }
    }

    private void setImages(String strObj) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            MediaModel objs[] = mapper.readValue(strObj, MediaModel[].class);
            // A null or empty array, or no list yet, goes to the else branch, which empties the
            // grid.
            if (objs != null && objs.length > 0 && mediaList != null) {
                totalImages = objs.length;
                List<MediaModel> imageList = new ArrayList<>(Arrays.asList(objs));
                // The title uses the singular word only for exactly one photo, for example "1
                // photo" but "3 photos".
                if (!fromPager) {
                    ((ImageManagerActivity)mCurrentActivity).setTotalPhotosTitle(
                            objs.length + " " + (objs.length > 1
                                    ? mCurrentActivity.getString(R.string.photos)
                                    : mCurrentActivity.getString(R.string.photo)), imageType);
                    fromPager = false;
                }

                //check if default image exist in list
                if (imageType.equals("profile")
                        && !((ImageManagerActivity)mCurrentActivity).isDefaultProfileImageChange()) {
                    // With no pending default-image change, the item whose id equals the profile's
                    // mediaId is shown in the separate default view and removed from the grid
                    // list.
                    for (MediaModel item : imageList) {
                        if (profile != null && item != null && profile.getMediaId().equals(item.getId())) {
                            defaultImageProfile.setVisibility(View.VISIBLE);

                            // While paused or after destroy, nothing is loaded and the item is
                            // not removed from the list, so it stays in the grid.
                            if(!isPause && !isDestroy) {
                                Glide.with(mCurrentActivity)
                                        .load(item.getUrls().getMedium())
                                        .into(defaultImageProfile);

                                //get the parent who holds current item and the position
                                View parent = (View) defaultImageProfile.getParent();
                                // The tag -1 marks the default image as lying outside the grid's
                                // 0-based positions.
                                parent.setTag(-1);

                                ((ImageManagerActivity)mCurrentActivity).setProfileMediaImage(item);
                                // The loop breaks right after this remove, so the for-each
                                // iterator never advances over the changed list.
                                imageList.remove(item);
                            }
                            // Only the first item with a matching id is handled.
                            break;
                        }
                    }
                    ((ImageManagerActivity)mCurrentActivity).checkPhotoLimit();
                } else if(imageType.equals("profile") && ((ImageManagerActivity)mCurrentActivity).isDefaultProfileImageChange()) {
                    // After a default-image change, the profile is requested again instead of
                    // matching here, and the flag is cleared so the next image response takes the
                    // matching path.
                    profile.get(Const.REQUEST_PROFILE_SET_DEFAULT_IMAGE);
                    ((ImageManagerActivity)mCurrentActivity).setDefaultProfileImageChange(false);
                }
                // Refilled in place, because the adapter holds this same list instance.
                mediaList.clear();
                mediaList.addAll(imageList);
                mAdapter.notifyDataSetChanged();
            } else {
                ((ImageManagerActivity)mCurrentActivity).checkPhotoLimit();
                // The list is cleared and nothing is added, which leaves the grid empty.
                mediaList.clear();
                mediaList.addAll(new ArrayList<MediaModel>());
                mAdapter.notifyDataSetChanged();

                totalImages = 0;
                // Only the profile page resets its title, and it uses the plural word for zero ("0
                // photos").
                if (imageType.equals("profile") && !fromPager) {
                    ((ImageManagerActivity)mCurrentActivity).setTotalPhotosTitle(0 + " " + mCurrentActivity.getString(R.string.photos), imageType);
                }
            }
        } catch (IOException e) {
            // A parse failure is only logged; the grid keeps its previous content.
            Log.e(TAG, "Error while converting response");
        }
    }

    public UserImageAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onAPIResponse(int responseType, String response) {
        // Responses are ignored until onCreateView has read profile from the activity.
        if (profile != null) {

            // Only the image-list reply for this page's own type is applied, so a reply for
            // another category leaves this list untouched.
            if (("profile".equals(imageType) && responseType == Const.REQUEST_PROFILE_TYPE_IMAGE_PROFILE)
                    || ("public".equals(imageType) && responseType == Const.REQUEST_PROFILE_TYPE_IMAGE_PUBLIC)
                    || ("private".equals(imageType) && responseType == Const.REQUEST_PROFILE_TYPE_IMAGE_PRIVATE))
                setImages(response);

            // A move response reloads whatever the type, while upload and delete responses reload
            // only the page of the matching type.
            if (("profile".equals(imageType) && (responseType == Const.REQUEST_PROFILE_UPLOAD_IMAGE_PROFILE || responseType == Const.REQUEST_MEDIA_PROFILE_DELETE))
                    || ("public".equals(imageType) && (responseType == Const.REQUEST_PROFILE_UPLOAD_IMAGE_PUBLIC || responseType == Const.REQUEST_MEDIA_PUBLIC_DELETE))
                    || ("private".equals(imageType) && (responseType == Const.REQUEST_PROFILE_UPLOAD_IMAGE_PRIVATE || responseType == Const.REQUEST_MEDIA_PRIVATE_DELETE))
                    || (responseType == Const.REQUEST_MEDIA_MOVE)) {
                loadImages();
                // Sets RESULT_OK after any of these changes, so whoever started the activity
                // receives that result.
                mCurrentActivity.setResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroy = true;
    }
}
