/*
 * Hosts three image collections (profile, public, private) as ViewPager tabs and lets the user add
 * photos by camera or gallery or act on selected images through the options menu. A new photo goes
 * from the camera or the picker to onActivityResult, then through the crop activity to
 * processImage, which uploads it with a request code chosen by the current tab. Selection lives in
 * each fragment's adapter, except the profile tab's header image (profileMediaImage), which is
 * tracked here and added into every count and position. Server replies return through
 * onAPIResponse: the set-default reply is handled here and every other reply goes to all three
 * fragments. currentPage indexes userImages everywhere, and the menu helpers need
 * onCreateOptionsMenu to have stored the menu first.
 */
package com.obroria.jelly.profile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.obroria.jelly.R;
import com.obroria.jelly.chat.TabsViewPagerAdapter;
import com.obroria.jelly.model.MediaModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.DialogList;
import com.obroria.jelly.utils.FullImageSlideActivity;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.interfaces.DialogListInterface;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageManagerActivity extends BaseActivity
        implements
        DialogListInterface {
    /**
     * Request code for the camera intent; onActivityResult matches it to start cropping the
     * captured file.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Holds the camera's output address, or a picked gallery image while read permission is
     * pending; kept across recreation through the saved state.
     */
    private Uri photoURI;
    /**
     * Absolute path of the last file made by createImageFile.
     */
    private String imageFilePath;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Default profile image shown apart from the adapter list on the profile tab; fetchSelectedIds
     * and openFullScreen count it as one extra item.
     */
    private MediaModel profileMediaImage;
    /**
     * These three views are handed in by a fragment through the setters below; resetEditionMode
     * uses imageCheck without a null check, so it must be set before any page change.
     */
    private ImageView imgeProfile;
    private ImageView selectImgeProfile;
    private FrameLayout imageCheck;
    private boolean editableImageProfile = false;
    /**
     * One fragment per tab: index 0 profile, 1 public, 2 private, matching ViewPager positions and
     * currentPage.
     */
    private UserImagesFragment userImages[] = new UserImagesFragment[3];
    private int currentPage;
    private Menu additionalOptionsMenu;
    private String selectedTab;
    private ProfileModel profile;
    /**
     * Collection keys built in step with the move dialog's labels, so the dialog's chosen position
     * indexes both lists.
     */
    private ArrayList<String> collectionToMove;
    /**
     * Set when a delete or move touches the profile's default media id.
     */
    private boolean defaultProfileImageChange = false;

    public ImageManagerActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may be in front while this activity is recreated; its photo address
        // comes back with the saved state.
        if (savedInstanceState != null) photoURI = savedInstanceState.getParcelable("PHOTO_URI");

        Intent intent = getIntent();
        // A "public" value makes onCreateOptionsMenu switch to the public tab.
        selectedTab = intent.getStringExtra("TAB");

        setContentView(R.layout.activity_image_manager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before setupViewPager, so userImages[0] is still null and the title is always
        // cleared here.
        this.setTotalPhotosTitle("", selectedTab);

        SessionManager session = new SessionManager(mCurrentActivity);
        this.profile = session.getProfile();

        viewPager = findViewById(R.id.viewpager);
        // The adapter must exist before setupWithViewPager so the tabs take their titles from it.
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // currentPage still holds the page being left, so this clears the selection and
                // menu actions of that old page.
                resetEditionMode();
                userImages[0].setFromPager(true);
                currentPage = position;

                // Called only after currentPage is updated, so the limit is checked for the newly
                // shown tab.
                checkPhotoLimit();

                int totalImages = userImages[position].getTotalImages();
                // Picks singular or plural, e.g. 1 gives "1 photo" and 3 gives "3 photos".
                setTitle(totalImages + " " + (totalImages == 1 ? mCurrentActivity.getString(R.string.photo) : mCurrentActivity.getString(R.string.photos)));

                // Adapters may not exist yet for pages never shown, hence the null check.
                for (int i = 0; i < userImages.length; i++) {
                    if (userImages[i].getAdapter() != null)
                        userImages[i].getAdapter().setEditionMode(false);
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("PHOTO_URI", photoURI);
    }

    public void setImgeProfile(ImageView imgeProfile) {
        this.imgeProfile = imgeProfile;
    }

    public void setSelectImgeProfile(ImageView selectImgeProfile) {
        this.selectImgeProfile = selectImgeProfile;
    }

    public void setImageCheck(FrameLayout imageCheck) {
        this.imageCheck = imageCheck;
    }

    public MediaModel getProfileMediaImage() {
        return profileMediaImage;
    }

    public void setProfileMediaImage(MediaModel media) {
        this.profileMediaImage = media;
    }

    public boolean isEditableImageProfile() {
        return editableImageProfile;
    }

    public void setEditableImageProfile(boolean editableImageProfile) {
        this.editableImageProfile = editableImageProfile;
    }

    public UserImagesFragment[] getUserImages() {
        return userImages;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void checkPhotoLimit() {
        // Add buttons are hidden only on the profile tab at or over Const.MAX_IMAGE_PROFILE; the
        // public and private tabs show them whenever this method runs.
        if (currentPage == 0 && userImages[currentPage].getTotalImages() >= Const.MAX_IMAGE_PROFILE) {
            btnAddPhotoHide();
        } else {
            btnAddPhotoShow();
        }
    }

    /**
     * Camera and gallery items are always hidden or shown together.
     */
    public void btnAddPhotoHide() {
        additionalOptionsMenu.findItem(R.id.addPhoto).setVisible(false);
        additionalOptionsMenu.findItem(R.id.openGallery).setVisible(false);
    }

    public void btnAddPhotoShow() {
        additionalOptionsMenu.findItem(R.id.addPhoto).setVisible(true);
        additionalOptionsMenu.findItem(R.id.openGallery).setVisible(true);
    }

    public boolean isDefaultProfileImageChange() {
        return defaultProfileImageChange;
    }

    public void setDefaultProfileImageChange(boolean defaultProfileImageChange) {
        this.defaultProfileImageChange = defaultProfileImageChange;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reaches fragments restored by the FragmentManager after recreation, which are not
        // the instances created in setupViewPager.
        if (fragment instanceof UserImagesFragment) {
            ((UserImagesFragment) fragment).setActivity(this);
        }
    }

    public ProfileModel getProfile() {
        return this.profile;
    }

    /**
     * Applies the title only when it concerns the visible tab: a different imageType from another
     * page is ignored, while a null imageType or a not-yet-created fragment always sets it.
     */
    public void setTotalPhotosTitle(String title, String imageType) {
        if (imageType != null &&
                userImages[currentPage] != null &&
                !imageType.equals(userImages[currentPage].getImageType())) {
            return;
        }

        this.setTitle(title);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The order of addFragment calls fixes tab positions 0 to 2, which must match the
        // userImages indexes and the type strings checked elsewhere.
        TabsViewPagerAdapter adapter = new TabsViewPagerAdapter(mCurrentActivity.getSupportFragmentManager());
        this.userImages[0] = new UserImagesFragment();
        this.userImages[0].setType("profile");
        this.userImages[1] = new UserImagesFragment();
        this.userImages[1].setType("public");
        this.userImages[2] = new UserImagesFragment();
        this.userImages[2].setType("private");

        adapter.addFragment(this.userImages[0], getString(R.string.profile));
        adapter.addFragment(this.userImages[1], getString(R.string.lb_public));
        adapter.addFragment(this.userImages[2], getString(R.string.lb_private));
        viewPager.setAdapter(adapter);
    }

    private void openGallery() {
        // Same limit check as openCamera; at the limit a toast replaces the chooser.
        if (this.userImages[currentPage].getImageType().equals("profile") &&
                this.userImages[currentPage].getTotalImages() >= Const.MAX_IMAGE_PROFILE) { // PROFILE COLLECTION EXCEEDED THE LIMIT
            Toast.makeText(this, R.string.exceeded_image_limit, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = CropImage.getPickImageChooserIntent(this, mCurrentActivity.getString(R.string.pick_image_intent_chooser_title), false, false);
            // The picked image returns to onActivityResult under PICK_IMAGE_CHOOSER_REQUEST_CODE.
            startActivityForResult(intent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }

    /**
     * Check if this device has a camera
     */
    private boolean checkCameraHardware() {
        return mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    protected void dispatchTakePictureIntent() {
        // No camera gives a toast; on Android M and later a denied permission is requested first,
        // and onRequestPermissionsResult calls openCamera once it is granted.
        if (this.checkCameraHardware()) {
            // Check camera permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, Const.REQUEST_CAMERA);
                } else {
                    openCamera();
                }
            } else {
                openCamera();
            }
        } else {
            Toast.makeText(mCurrentActivity, R.string.no_camera, Toast.LENGTH_LONG).show();
        }
    }

    private void openCamera() {
        if (this.userImages[currentPage].getImageType().equals("profile") &&
                this.userImages[currentPage].getTotalImages() >= Const.MAX_IMAGE_PROFILE) { // PROFILE COLLECTION EXCEEDED THE LIMIT
            Toast.makeText(this, R.string.exceeded_image_limit, Toast.LENGTH_LONG).show();
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(mCurrentActivity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("UNDEFINED TAG", "Error occurred while creating the File");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On Lollipop and later the camera app gets a FileProvider content URI
                        // under this authority instead of a raw file URI; the authority must match
                        // the provider declared for the app.
                        photoURI = FileProvider.getUriForFile(mCurrentActivity, "com.obroria.jelly.provider", photoFile);
                    } else {
                        photoURI = Uri.fromFile(photoFile);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The result comes back as REQUEST_IMAGE_CAPTURE, and photoURI must still hold
                    // this address then.
                    mCurrentActivity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    /**
     * The clicked view's parent carries the item position as its tag, -1 meaning the profile
     * header image. In edition mode the tap toggles selection; otherwise it opens the full-screen
     * slideshow.
     */
    public void openFullScreen(View view) {
        View vg = (View) view.getParent();
        int position = (Integer) vg.getTag();

        UserImagesFragment userImages = this.userImages[currentPage];
        List<MediaModel> images = userImages.getAdapter().getItems();
        int totalItems = images.size();

        if (userImages.getAdapter().isEditionMode()) {
            MediaModel media = null;
            if (userImages.getImageType().equals("profile")) {
                // On the profile tab the header image counts as one more item, e.g. 3 list images
                // give totalItems 4.
                totalItems++;
                if (position == -1)
                    media = this.profileMediaImage;
            }

            if (media == null)
                media = images.get(position);

            media.setSelected(!media.getSelected());
            setCheckedImageProfile();
            userImages.getAdapter().notifyDataSetChanged();

            // Refreshes the menu actions from the item total and the new selected count.
            this.enableAdditionalOptions(true, totalItems, fetchSelectedIds().size());
        } else {
            String currentType = userImages.getImageType();
            if (currentType.equals("profile")) {
                // The slideshow lists the header image first, so list positions shift by one: list
                // item 0 opens slide 1 and the header (-1) opens slide 0.
                position++;
            }

            Intent i = new Intent(this, FullImageSlideActivity.class);
            i.putExtra("IMAGE_TYPE", currentType);
            i.putExtra("POSITION", position);
            startActivity(i);
        }
    }

    public void setImageProfileEditable() {
        if (userImages[currentPage].getImageType().equals("profile")) {
            // `^= true` flips the flag and tests the new value: turning on shows the check
            // overlay, turning off hides it.
            if (editableImageProfile ^= true)
                imageCheck.setVisibility(View.VISIBLE);
            else
                imageCheck.setVisibility(View.GONE);
        }
    }

    public void setCheckedImageProfile() {
        // Acts only on the profile tab and only when the header image and its checkmark view are
        // both known.
        if (profileMediaImage != null && selectImgeProfile != null && userImages[currentPage].getImageType().equals("profile")) {
            if (this.profileMediaImage.getSelected()) {
                selectImgeProfile.setVisibility(View.VISIBLE);
            } else {
                selectImgeProfile.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_manager_menu, menu);
        // Stored before the tab switch below, because switching fires onPageSelected, whose
        // checkPhotoLimit reads this menu without a null check.
        this.additionalOptionsMenu = menu;

        if (this.selectedTab != null && this.selectedTab.equals("public")) {
            tabLayout.setScrollPosition(1, 0f, true);
            viewPager.setCurrentItem(1);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Computed once for the move, set-default and delete actions.
        List<Integer> selectedIds = fetchSelectedIds();
        switch (item.getItemId()) {
            case R.id.addPhoto:
                this.dispatchTakePictureIntent();
                break;

            case R.id.openGallery:
                this.openGallery();
                break;

            case R.id.moveTo:
                String title = getString(R.string.move_to);
                ArrayList<String> labels = new ArrayList<>();
                // Labels and keys are appended in pairs so the dialog position maps to a key.
                collectionToMove = new ArrayList<>();
                switch (this.userImages[currentPage].getImageType()) {
                    case "profile":
                        // Moving out of profile is offered only if at least one profile image
                        // would remain; e.g. 3 images with 3 selected offers no target and the
                        // dialog is empty.
                        if (userImages[currentPage].getTotalImages() - selectedIds.size() > 0) {
                            labels.add(getString(R.string.lb_public));
                            collectionToMove.add("public");
                            labels.add(getString(R.string.lb_private));
                            collectionToMove.add("private");
                        }
                        break;

                    case "public":
                        // Profile is offered as a target only if it stays within the limit: 4
                        // profile images plus 2 selected need a Const.MAX_IMAGE_PROFILE of at
                        // least 6.
                        if (this.userImages[0].getTotalImages() + selectedIds.size() <= Const.MAX_IMAGE_PROFILE) {
                            labels.add(getString(R.string.profile));
                            collectionToMove.add("profile");
                        }
                        labels.add(getString(R.string.lb_private));
                        collectionToMove.add("private");
                        break;

                    case "private":
                        if (this.userImages[0].getTotalImages() + selectedIds.size() <= Const.MAX_IMAGE_PROFILE) {
                            labels.add(getString(R.string.profile));
                            collectionToMove.add("profile");
                        }
                        labels.add(getString(R.string.lb_public));
                        collectionToMove.add("public");
                        break;
                }

                String[] items = new String[labels.size()];
                items = labels.toArray(items);
                // Every entry starts unselected.
                boolean[] initialSelection = new boolean[items.length];

                FragmentManager fragmentManager = getSupportFragmentManager();
                // The choice comes back through saveSelectedOptions with the chosen position.
                DialogList moveToDialog = DialogList.newInstance(this, title, items, initialSelection, true);
                moveToDialog.show(fragmentManager, "fragment_edit_name");
                break;

            case R.id.setDefault:
                // Only exactly one selected image can become the default; any other count does
                // nothing.
                if (selectedIds.size() == 1) {
                    this.profile.setMediaId(selectedIds.get(0));
                    // The reply is handled in onAPIResponse under
                    // REQUEST_PROFILE_SET_DEFAULT_IMAGE.
                    this.profile.upload(Const.REQUEST_PROFILE_SET_DEFAULT_IMAGE);
                    this.resetEditionMode();
                }
                break;

            case R.id.delete:
                for (Integer mediaId :
                        selectedIds) {
                    MediaModel mediaToDelete = new MediaModel();
                    mediaToDelete.setActivity(mCurrentActivity);
                    mediaToDelete.setId(mediaId);
                    // The request code depends on the current tab; on the profile tab, deleting
                    // the default media id also sets defaultProfileImageChange.
                    int typeOfDeletion = 0;
                    switch (this.userImages[currentPage].getImageType()) {
                        case "profile":
                            typeOfDeletion = Const.REQUEST_MEDIA_PROFILE_DELETE;
                            if (mediaToDelete.getId() == this.profile.getMediaId())
                                defaultProfileImageChange = true;
                            break;
                        case "public":
                            typeOfDeletion = Const.REQUEST_MEDIA_PUBLIC_DELETE;
                            break;
                        case "private":
                            typeOfDeletion = Const.REQUEST_MEDIA_PRIVATE_DELETE;
                            break;
                    }
                    // One delete request goes out per selected id, and resetEditionMode runs after
                    // each.
                    mediaToDelete.delete(typeOfDeletion);
                    this.resetEditionMode();
                }
                break;
            default:
                // Items not handled here, such as home, go to the base class.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Gathers the ids of selected adapter items, then appends the header image's id when it is
     * selected on the profile tab.
     */
    private List<Integer> fetchSelectedIds() {
        List<Integer> selectedIds = new ArrayList<>();

        List<MediaModel> medias = userImages[currentPage].getAdapter().getItems();
        for (MediaModel media :
                medias) {
            if (media.getSelected())
                selectedIds.add(media.getId());
        }

        if (userImages[currentPage].getImageType().equals("profile") &&
                profileMediaImage != null &&
                profileMediaImage.getSelected()) {
            selectedIds.add(profileMediaImage.getId());
        }

        return selectedIds;
    }

    public void enableAdditionalOptions(boolean enable, int totalItems, int selectedItems) {
        // Enabling with no items or no selection falls back to disabling; so does the profile tab
        // with every item selected, e.g. 4 items and 4 selected.
        if ((enable && totalItems == 0) ||
                enable && selectedItems == 0) {
            enableAdditionalOptions(false, 0, 0);
            return;
        } else if (enable && this.userImages[currentPage].getImageType().equals("profile") && totalItems == selectedItems) {
            enableAdditionalOptions(false, 0, 0);
            return;
        }

        if (additionalOptionsMenu != null) {
            // In edition mode the add buttons stay hidden whatever the limit; otherwise
            // checkPhotoLimit decides.
            if (this.userImages[currentPage].getAdapter().isEditionMode()) {
                additionalOptionsMenu.findItem(R.id.addPhoto).setVisible(false);
                additionalOptionsMenu.findItem(R.id.openGallery).setVisible(false);
            } else
                this.checkPhotoLimit();
            additionalOptionsMenu.findItem(R.id.delete).setVisible(enable);
            // Set-default is hidden when several images are selected or when a non-profile tab is
            // open and profile is full; otherwise it shows only when enabled and the header image,
            // already the default, is not selected.
            additionalOptionsMenu.findItem(R.id.setDefault).setVisible((enable && selectedItems > 1) || (enable && this.userImages[0].getTotalImages() >= Const.MAX_IMAGE_PROFILE && this.currentPage != 0) ? false : enable && (getProfileMediaImage() == null || !getProfileMediaImage().getSelected()));
            additionalOptionsMenu.findItem(R.id.moveTo).setVisible(enable);
        }
    }

    @Override
    public void saveSelectedOptions(boolean[] selectedItems, int position) {
        // Empty when moving out of profile offered no target; then nothing is moved.
        if (this.collectionToMove.size() > 0) {
            List<Integer> selectedIds = fetchSelectedIds();
            for (Integer mediaId :
                    selectedIds) {
                MediaModel mediaToMove = new MediaModel();
                mediaToMove.setActivity(mCurrentActivity);
                mediaToMove.setId(mediaId);
                // The dialog position selects the key appended alongside its label in
                // onOptionsItemSelected.
                mediaToMove.setCollectionType(this.collectionToMove.get(position));
                mediaToMove.move(Const.REQUEST_MEDIA_MOVE);
                // Moving the default image away marks that the profile's default changed.
                if (mediaToMove.getId() == this.profile.getMediaId())
                    defaultProfileImageChange = true;
            }
            this.resetEditionMode();
        }
    }

    /**
     * The adapter leaves edition mode before enableAdditionalOptions runs, so the add buttons
     * follow checkPhotoLimit instead of staying hidden.
     */
    private void resetEditionMode() {
        if (userImages[currentPage].getAdapter() != null)
            userImages[currentPage].getAdapter().setEditionMode(false);
        enableAdditionalOptions(false, 0, 0);
        if (this.getProfileMediaImage() != null)
            this.getProfileMediaImage().setSelected(false);
        editableImageProfile = false;
        imageCheck.setVisibility(View.GONE);
        setCheckedImageProfile();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onAPIResponse(int currentApi, String response) {
        if (currentApi == Const.REQUEST_PROFILE_SET_DEFAULT_IMAGE) {
            // A reply of "true", ignoring case and surrounding spaces, means the local profile,
            // which already holds the new media id, is saved as it is; any other reply is parsed
            // as a full profile.
            if (response.trim().toLowerCase().equals("true")) {
                this.profile.save();
                this.refreshImages();
            } else {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    ProfileModel profile = mapper.readValue(response, ProfileModel.class);
                    // Jackson builds a fresh object, so the activity reference is set again before
                    // saving.
                    profile.setActivity(mCurrentActivity);
                    this.profile = profile;
                    this.profile.save();
                    this.refreshImages();
                } catch (JsonProcessingException e) {
                    // A parse failure is only logged; the profile and images stay unchanged.
                    Log.e(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        } else {
            // Each fragment receives every other reply and decides whether it applies.
            for (int i = 0; i < this.userImages.length; i++)
                this.userImages[i].onAPIResponse(currentApi, response);
        }
    }

    private void refreshImages() {
        // The profile tab always gets an upload request code with a null response, and the current
        // tab gets one too when it is public or private.
        userImages[0].onAPIResponse(Const.REQUEST_PROFILE_UPLOAD_IMAGE_PROFILE, null);
        if (userImages[currentPage].getImageType().equals("public"))
            userImages[currentPage].onAPIResponse(Const.REQUEST_PROFILE_UPLOAD_IMAGE_PUBLIC, null);
        else if (userImages[currentPage].getImageType().equals("private"))
            userImages[currentPage].onAPIResponse(Const.REQUEST_PROFILE_UPLOAD_IMAGE_PRIVATE, null);
        // Tells the caller that the images changed.
        this.setResult(RESULT_OK);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // Files go to the app's own external pictures directory.
        File storageDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                mCurrentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) :
                getExternalFilesDir("Pictures");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        imageFilePath = image.getAbsolutePath();

        return image;
    }

    protected void processImage(Uri selectedImageUri) {
        // The request code follows the current tab; an unknown type leaves it at 0.
        int typeOfTransaction = 0;
        switch (this.userImages[currentPage].getImageType()) {
            case "profile":
                typeOfTransaction = Const.REQUEST_PROFILE_UPLOAD_IMAGE_PROFILE;
                break;
            case "public":
                typeOfTransaction = Const.REQUEST_PROFILE_UPLOAD_IMAGE_PUBLIC;
                break;
            case "private":
                typeOfTransaction = Const.REQUEST_PROFILE_UPLOAD_IMAGE_PRIVATE;
                break;
        }

        this.profile.uploadImage(typeOfTransaction,
                selectedImageUri,
                this.userImages[currentPage].getImageType(),
                false);
    }

    protected void startCropImageActivity(Uri imageUri) {
        // Crops to a fixed 3:4 ratio at no less than 640 by 640; the result returns under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri).setMinCropResultSize(640, 640).setAspectRatio(3, 4).setFixAspectRatio(true)
                .start(mCurrentActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // photoURI may have been restored in onCreate if the activity was recreated
                    // while the camera was open.
                    startCropImageActivity(photoURI);
                }
                break;
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = CropImage.getPickImageResultUri(mCurrentActivity, data);

                    // For API >= 23 we need to check specifically that we have permissions to read external storage.
                    if (CropImage.isReadExternalStoragePermissionsRequired(mCurrentActivity, imageUri)) {
                        // request permissions and handle the result in onRequestPermissionsResult()
                        photoURI = imageUri;
                        // The result arrives in onRequestPermissionsResult, which crops the uri
                        // stored just above.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                    } else {
                        // no permissions required or already granted, can start crop image activity
                        startCropImageActivity(imageUri);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Read before checking resultCode because the error branch needs it too; a
                // cancelled crop does nothing.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    // Get the uri of the cropped image
                    processImage(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Log.e(TAG, "Crop failed", result.getError());
                    Toast.makeText(this, R.string.error_general_try_again, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Const.REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting the permission resumes the flow that dispatchTakePictureIntent
                    // began.
                    openCamera();
                } else {
                    Toast.makeText(mCurrentActivity, R.string.no_camera_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE: {
                // Start cropping only if read permission was granted
                if (this.photoURI != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(this.photoURI);
                } else {
                    Toast.makeText(this, R.string.no_permission_granted, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

}
