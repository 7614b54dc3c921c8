/*
 * Exercises the photo manager's three pages (profile, public, private) against the server, each
 * page a UserImagesFragment listing one collection. The user has two profile photos, two public
 * ones and one private one before the screen opens. The default profile photo is held apart from
 * the profile grid, so that page lists one photo. Adding goes through the camera or the gallery
 * and then the cropper. Long-pressing a thumbnail selects it for delete, move or set-as-default
 * from the toolbar menu. Each action is followed by waiting until the affected pages reload and by
 * checking the server's collections.
 */
package com.obroria.jelly.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.obroria.jelly.Await;
import com.obroria.jelly.R;
import com.obroria.jelly.utils.SessionManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Issue 11 job 3: the photo manager's three collections. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerActivityTest {

    @Test
    public void collectionsListTheirPhotosAndAddDeleteMoveAndSetDefaultReload() throws Exception {
        ProfileUsers.signUpToTabs();
        ProfileUsers.User me = ProfileUsers.sessionUser();
        // The photo uploaded at sign-up is the profile's default, read from the session.
        int firstPhoto = new SessionManager(RuntimeEnvironment.getApplication()).getProfile().getMediaId();
        int secondPhoto = me.upload("profile");
        me.upload("public");
        me.upload("public");
        me.upload("private");

        ActivityController<ImageManagerActivity> controller = Robolectric.buildActivity(ImageManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageManagerActivity.class)).setup();
        ImageManagerActivity manager = controller.get();
        ViewPager pager = manager.findViewById(R.id.viewpager);
        // Of the two profile photos, one is the default, so the profile page counts 1 while the
        // public page counts 2.
        Await.until("the profile and public photos", () -> count(manager, 0) == 1 && count(manager, 1) == 2);
        assertEquals(View.VISIBLE, manager.getUserImages()[0].getView().findViewById(R.id.defaultImageProfile).getVisibility());
        assertEquals(firstPhoto, (int) manager.getProfileMediaImage().getId());
        assertEquals("2 " + manager.getString(R.string.photos), manager.getTitle().toString());
        pager.setCurrentItem(2);
        // Waits for the private page only after selecting it.
        Await.until("the private photos", () -> count(manager, 2) == 1);

        // the camera writes into the app's provider file, which goes to the cropper
        pager.setCurrentItem(0);
        // The camera path needs the camera feature, the camera permission and an activity that
        // answers ACTION_IMAGE_CAPTURE in the default category; all three are set up here.
        shadowOf(manager.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(manager.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(manager.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // Drains the activities already started, so the next one read is the capture the menu item
        // starts.
        while (shadowOf(manager).getNextStartedActivityForResult() != null) {
            // the screens the sign-up started before
        }
        shadowOf(manager).clickMenuItem(R.id.addPhoto);
        ShadowActivity.IntentForResult capture = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is to be written to a file of the app's own provider authority.
        assertEquals("com.obroria.jelly.provider", photo.getAuthority());
        // Stopping the screen around the result mimics the camera app being in front while the
        // photo is taken.
        controller.pause().stop();
        shadowOf(manager).receiveResult(capture.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        ShadowActivity.IntentForResult cropCapture = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropCapture.requestCode);
        // The cropper is started on the same Uri the camera wrote to.
        assertEquals(photo, cropCapture.intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE"));

        // a photo from the gallery, cropped, goes to the public collection
        pager.setCurrentItem(1);
        shadowOf(manager).clickMenuItem(R.id.openGallery);
        ShadowActivity.IntentForResult chooser = shadowOf(manager).getNextStartedActivityForResult();
        // The gallery chooser is started with request code 200.
        assertEquals(200, chooser.requestCode);
        File picked = new File(manager.getCacheDir(), "picked.png");
        // A real 60 by 100 PNG is written, so the cropper can decode the picked file.
        ImageIO.write(new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(manager).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(manager);
        // The public page grows from 2 to 3 photos.
        Await.until("the gallery photo in the public collection", () -> count(manager, 1) == 3);

        // delete: a long press selects a photo, the menu deletes it
        int deleted = manager.getUserImages()[1].getAdapter().getItems().get(0).getId();
        cell(manager, 1, 0).findViewById(R.id.thumbnail).performLongClick();
        // The delete item only shows while a photo is selected.
        assertTrue(((Toolbar) manager.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(manager).clickMenuItem(R.id.delete);
        Await.until("the public list reloaded", () -> count(manager, 1) == 2);
        // Ids are compared as text because findValuesAsText returns strings.
        assertTrue(media(me, "public").findValuesAsText("id").stream().noneMatch(id -> id.equals(String.valueOf(deleted))));

        // move: the selected public photo goes to the private collection (the second choice)
        int moved = manager.getUserImages()[1].getAdapter().getItems().get(0).getId();
        cell(manager, 1, 0).findViewById(R.id.thumbnail).performLongClick();
        shadowOf(manager).clickMenuItem(R.id.moveTo);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the move dialog is the private collection.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Public drops from 2 to 1 and private grows from 1 to 2.
        Await.until("every list reloaded", () -> count(manager, 1) == 1 && count(manager, 2) == 2);
        assertTrue(media(me, "private").findValuesAsText("id").contains(String.valueOf(moved)));

        // set as default: the selected profile photo becomes the profile's picture
        pager.setCurrentItem(0);
        cell(manager, 0, 0).findViewById(R.id.thumbnail).performLongClick();
        shadowOf(manager).clickMenuItem(R.id.setDefault);
        // The second profile photo replaces the sign-up one as the default. The session, the
        // server and the screen must all agree on it.
        Await.until("the new default photo", () -> manager.getProfileMediaImage().getId() == secondPhoto);
        assertEquals(secondPhoto, me.call("profile", "get", ProfileUsers.M.createObjectNode()).get("mediaId").asInt());
        assertEquals(secondPhoto, (int) new SessionManager(manager).getProfile().getMediaId());
        // The screen sets an OK result so whoever started it knows the profile changed.
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        // The old default moves into the grid in place of the new one, so the page still counts 1.
        assertEquals(1, count(manager, 0));

        // recreated while the camera is in front, the screen still crops the camera's photo
        shadowOf(manager).clickMenuItem(R.id.addPhoto);
        ShadowActivity.IntentForResult recapture = shadowOf(manager).getNextStartedActivityForResult();
        // The result reaches a recreated instance, which must still know the camera's output Uri
        // to start the cropper on it.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(recapture.intent, Activity.RESULT_OK, null);
        assertEquals(recapture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE"));
    }

    /**
     * Answers -1 while the page has no adapter yet, so waiting loops keep polling instead of
     * failing on null or mistaking an unloaded page for an empty one.
     */
    private static int count(ImageManagerActivity manager, int page) {
        UserImagesFragment fragment = manager.getUserImages()[page];
        return fragment.getAdapter() == null ? -1 : fragment.getAdapter().getItemCount();
    }

    private static View cell(ImageManagerActivity manager, int page, int position) {
        // Runs pending layout first, because findViewHolderForAdapterPosition only finds rows that
        // are laid out and returns null otherwise.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = manager.getUserImages()[page].getView().findViewById(R.id.recycler_view);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The cropper started for the picked image hands its crop back. */
    private static void crop(ImageManagerActivity manager) {
        ShadowActivity.IntentForResult crop = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The real cropper runs with the Intent the manager built. The check expects it to have
        // set OK as soon as it is set up, and its result Intent is then handed to the manager.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(manager).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    /**
     * Lists one collection of the user's media straight from the server.
     */
    private static JsonNode media(ProfileUsers.User me, String collection) {
        return me.call("media", "get", ProfileUsers.M.createObjectNode().put("collectionType", collection));
    }
}
