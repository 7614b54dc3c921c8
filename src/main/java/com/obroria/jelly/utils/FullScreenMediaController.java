/*
 * Extends MediaController with a full-screen button added when the controller is anchored. When
 * the host activity's "fullScreenInd" extra is "y", the activity is already full screen and the
 * button closes it. Otherwise the button opens FullScreenVideoActivity with the URL passed earlier
 * through setVideoUrl.
 */
package com.obroria.jelly.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.obroria.jelly.R;

public class FullScreenMediaController extends MediaController {

  private ImageButton fullScreen;
  private String isFullScreen;
  private String videoUrl;

  public FullScreenMediaController(Context context) {
    // false hides the fast-forward and rewind buttons.
    super(context,false);
  }
  @Override
  public void setAnchorView(View view) {
    super.setAnchorView(view);
    // The button is created inside setAnchorView, and the casts below require the context to be an
    // Activity.
    fullScreen = new ImageButton(super.getContext());
    LayoutParams layoutParams =
      new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.RIGHT;
    layoutParams.topMargin = 20;
    layoutParams.rightMargin = 20;
    addView(fullScreen, layoutParams);
    isFullScreen = ((Activity)getContext()).getIntent().getStringExtra("fullScreenInd");
    // Treating a missing extra as "" lets the checks below use equals without a null test.
    if(isFullScreen == null) {
      isFullScreen = "";
    }
    if("y".equals(isFullScreen)) {
      fullScreen.setImageResource(R.drawable.ic_fullscreen_exit_black_24dp);
    } else {
      fullScreen.setImageResource(R.drawable.ic_fullscreen_black_24dp);
    }
    fullScreen.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if("y".equals(isFullScreen)) {
          ((Activity) getContext()).finish();
        }else if(!videoUrl.isEmpty()){
          Intent intent = new Intent(getContext(),FullScreenVideoActivity.class);
          intent.putExtra("fullScreenInd","y");
          intent.putExtra("videoUrl",videoUrl);
          ((Activity)getContext()).startActivity(intent);
        }
      }
    });
  }

  public void setVideoUrl(String videoUrl) {
    this.videoUrl = videoUrl;
  }
}
