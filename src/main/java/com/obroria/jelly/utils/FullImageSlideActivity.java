/*
 * Shows images full screen in a ViewPager and picks its source from the launch intent. A chat
 * image key is resolved to a download URL through ProfileModel, a direct URL is shown at once, and
 * otherwise the profile's own images are requested through profile.getImage. The asynchronous
 * results come back through onAPIResponse. There, request code REQUEST_GET_DOWNLOAD_URL means a
 * single chat URL and any other code is parsed as a MediaModel array. Every path ends by installing
 * a ProfileImageAdapter on the pager.
 */
package com.obroria.jelly.utils;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ImageUrlsModel;
import com.obroria.jelly.model.MediaModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.profile.ProfileImageAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullImageSlideActivity extends BaseActivity {

  ViewPager viewPager;
  int profileId = 0;
  /**
   * Page to select once the media list loads; applied only in the MediaModel-array branch.
   */
  int imagePosition = 0;
  /**
   * Id of the image moved to the front of the list; boxed so it can be compared with equals
   * against MediaModel ids.
   */
  private Integer defaultImageId;
  ProfileModel profile;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    imagePosition = getIntent().getIntExtra("POSITION", 0);
    profileId = getIntent().getIntExtra("PROFILE_ID", 0);

    setContentView(R.layout.activity_full_image_slide);
    Toolbar toolbar  = findViewById(R.id.toolbar);

    mCurrentActivity.setSupportActionBar(toolbar);
    mCurrentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mCurrentActivity.setTitle("");

    viewPager =  findViewById(R.id.viewpager);
    SessionManager mSessionManager = new SessionManager(mCurrentActivity);
    profile  = mSessionManager.getProfile();
    // Falls back to the session profile's media id, so the profile must be loaded on the line
    // above first.
    defaultImageId = getIntent().getIntExtra("DEFAULT_IMAGE_ID", profile.getMediaId());

    String imageKey = getIntent().getStringExtra("IMAGE_KEY");
    String imageUrl = getIntent().getStringExtra("IMAGE_URL");

    // A chat image key wins over IMAGE_URL when both extras are present.
    if(imageKey != null) {
      String senderName = getIntent().getStringExtra("SENDER_NAME") == null ? "" : getIntent().getStringExtra("SENDER_NAME");
      mCurrentActivity.setTitle(senderName);
      ProfileModel profileModel = new ProfileModel();
      profileModel.setActivity(mCurrentActivity);
      // Request code REQUEST_GET_DOWNLOAD_URL is the value onAPIResponse checks to treat the reply
      // as a single URL map.
      profileModel.getChatDownloadUrl(Const.REQUEST_GET_DOWNLOAD_URL, imageKey);

    } else if(imageUrl == null) {
      // Its reply reaches onAPIResponse with a code other than REQUEST_GET_DOWNLOAD_URL and is
      // parsed as a MediaModel array.
      profile.getImage(getIntent().getStringExtra("IMAGE_TYPE"), profileId, 0);
    } else {
      MediaModel mediaModel = new MediaModel();
      ImageUrlsModel imageUrlsModel = new ImageUrlsModel();
      // The same URL goes into both sizes so the adapter finds it whichever size it reads.
      imageUrlsModel.setLarge(imageUrl);
      imageUrlsModel.setMedium(imageUrl);
      mediaModel.setUrls(imageUrlsModel);
      List<MediaModel> mediaList = new ArrayList<>();
      mediaList.add(mediaModel);
      ProfileImageAdapter profileImageAdapter = new ProfileImageAdapter(mCurrentActivity, mediaList, R.layout.item_full_image_slide);
      viewPager.setAdapter(profileImageAdapter);
    }
  }
  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }
  @Override
  public void onAPIResponse(int requestCode, String str) {
    try {
      ObjectMapper mapper = new ObjectMapper();
      if(requestCode == Const.REQUEST_GET_DOWNLOAD_URL) {
        // The reply is read as a flat string map, and only its "url" entry is used.
        Map<String, String> fileMap = mapper.readValue(str, new TypeReference<HashMap<String, String>>() {});
        MediaModel mediaModel = new MediaModel();
        ImageUrlsModel imageUrlsModel = new ImageUrlsModel();
        imageUrlsModel.setLarge(fileMap.get("url"));
        imageUrlsModel.setMedium(fileMap.get("url"));
        mediaModel.setUrls(imageUrlsModel);
        List<MediaModel> mediaList = new ArrayList<>();
        mediaList.add(mediaModel);
        ProfileImageAdapter profileImageAdapter = new ProfileImageAdapter(mCurrentActivity,mediaList,R.layout.item_full_image_slide);
        viewPager.setAdapter(profileImageAdapter);
      }else {
      MediaModel[] mediaModels = mapper.readValue(str, MediaModel[].class);
      if (mediaModels != null && mediaModels.length > 0) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
        // remove and add below would throw UnsupportedOperationException on it.
        List<MediaModel> mediaList = new ArrayList(Arrays.asList(mediaModels));
        // Move the default image to the front of the list
        for (MediaModel mediaModel : mediaList) {
          // The break is required: changing the list inside a for-each would throw
          // ConcurrentModificationException on the next step. Example: ids [5, 7, 9] with default
          // 9 become [9, 5, 7].
          if (defaultImageId.equals(mediaModel.getId())) {
            mediaList.remove(mediaModel);
            mediaList.add(0, mediaModel);
            break;
          }
        }
        ProfileImageAdapter imageShowAdapter = new ProfileImageAdapter(mCurrentActivity, mediaList, R.layout.item_full_image_slide);
        viewPager.setAdapter(imageShowAdapter);
        // imagePosition indexes the reordered list, so position 0 is the default image.
        viewPager.setCurrentItem(imagePosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled(int i, float v, int i1) {

          }

          @Override
          public void onPageSelected(int i) {
          }

          @Override
          public void onPageScrollStateChanged(int i) {

          }
        });
      }
    }

    } catch (IOException e) {
      // On a parse failure the pager keeps whatever adapter it had, and nothing is shown to the
      // user.
      Log.e(TAG,"Error while converting response");
    }

  }
}
