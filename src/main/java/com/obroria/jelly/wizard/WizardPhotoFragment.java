/*
 * Wizard step for the profile photo. A picture comes either from the camera, after hardware and
 * permission checks, written to a FileProvider URI in the app's pictures folder, or from
 * CropImage's picker. Either way, the image goes through CropImage with a fixed 3:4 ratio before
 * the cropped result is uploaded to the profile while a loading view shows. Activity results and
 * permission answers come back through the two callbacks below. photoURI carries the image across
 * the camera round trip or across a pending storage-permission request.
 */
package com.obroria.jelly.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.billy.android.loading.Gloading;
import com.obroria.jelly.R;
import com.obroria.jelly.utils.Const;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WizardPhotoFragment extends WizardFragment {

    /**
     * Loading view wrapped around the photo layout. It is created in onCreateView, so processImage
     * needs the view to exist.
     */
    private Gloading.Holder loadingHolder;

    /**
     * Holds either the camera's output URI or a picked image that is waiting for the storage
     * permission.
     */
    private Uri photoURI;

    private String imageFilePath;

    /**
     * Request code that identifies the camera capture in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * FEATURE_CAMERA reports a camera facing away from the screen.
     */
    private boolean checkCameraHardware() {
        if (this.wizardActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Without camera hardware, this only shows a toast. With hardware but no permission, it asks
     * first, and onRequestPermissionsResult opens the camera once the permission is granted.
     */
    protected void dispatchTakePictureIntent() {
        if(checkCameraHardware()) {
            if(ContextCompat.checkSelfPermission(wizardActivity,
                    android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
                // Asked through the fragment, so the answer arrives in this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                        Const.REQUEST_CAMERA);
            }else{
                openCamera();
            }
        } else {
            Toast.makeText(wizardActivity, R.string.no_camera, Toast.LENGTH_LONG).show();
        }
    }

    private void openCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(wizardActivity.getPackageManager()) != null) {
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
                // The authority must match a FileProvider declared in the app manifest, or this
                // call throws.
                photoURI = FileProvider.getUriForFile(wizardActivity,
                        "com.obroria.jelly.provider",
                        photoFile);
                // With EXTRA_OUTPUT, the camera writes the full image to photoURI and returns no
                // image data, which is why the capture branch below crops photoURI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Started from the activity, so its result is delivered to the activity's
                // onActivityResult.
                wizardActivity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * createTempFile inserts random digits between the prefix and the suffix, giving names like
     * "IMG_<yyyyMMdd_HHmmss>_<digits>.jpg". If the storage directory is null, the default temp
     * directory is used.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = wizardActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        imageFilePath = image.getAbsolutePath();
        return image;
    }

    protected void processImage(Uri imageUri){
        loadingHolder.showLoading();
        wizardActivity.getProfile().uploadImage(Const.REQUEST_PROFILE_UPLOAD_IMAGE_PROFILE,
                imageUri);
    }

    protected void startCropImageActivity(Uri imageUri) {
        // With a 640 x 640 minimum and a fixed 3:4 ratio, a crop at least 640 wide must also be at
        // least about 853 high.
        CropImage.activity(imageUri)
                .setActivityMenuIconColor(getResources().getColor(R.color.default_text))
                .setMinCropResultSize(640, 640)
                .setAspectRatio(3,4)
                .setFixAspectRatio(true)
                .start(wizardActivity);
    }

    @Override
    protected void setTitle() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_photo, container, false);
        View layoutPhoto = view.findViewById(R.id.menu_photo_layout);
        loadingHolder = Gloading.getDefault().wrap(layoutPhoto);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch(requestCode){
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    startCropImageActivity(photoURI);
                }
                break;
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned URI points at either the gallery pick or a camera shot taken
                    // from the chooser.
                    Uri imageUri = CropImage.getPickImageResultUri(wizardActivity, resultData);

                    // Reading the picked image may need the storage permission first
                    if (CropImage.isReadExternalStoragePermissionsRequired(wizardActivity, imageUri)) {
                        // request permissions and handle the result in onRequestPermissionsResult()
                        photoURI = imageUri;
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                    } else {
                        // no permissions required or already granted, can start crop image activity
                        startCropImageActivity(imageUri);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // A cancelled crop matches neither branch below and is ignored.
                CropImage.ActivityResult result = CropImage.getActivityResult(resultData);
                if (resultCode == Activity.RESULT_OK) {
                    processImage(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Log.e(TAG, "Crop failed", result.getError());
                    Toast.makeText(wizardActivity, R.string.error_general_try_again, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case Const.REQUEST_CAMERA:
                // A cancelled request returns an empty array and so falls through to the toast.
                if(grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openCamera();
                }else{
                    Toast.makeText(wizardActivity, R.string.no_camera_permission,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // photoURI was set by the picker branch before it asked for the permission.
                if (photoURI != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(photoURI);
                } else {
                    Toast.makeText(wizardActivity, R.string.no_permission_granted, Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    /**
     * The upload reply is not handled in this step.
     */
    @Override
    public void onAPIResponse(int apiId, String jsonResponse) {}
}
