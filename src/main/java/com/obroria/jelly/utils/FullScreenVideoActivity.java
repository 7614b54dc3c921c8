/*
 * Plays a chat video full screen with ExoPlayer. onCreate builds the player and plays the
 * "videoUrl" extra when given, else asks ProfileModel for a download URL for the VIDEO_KEY extra
 * under request code REQUEST_GET_DOWNLOAD_URL. onAPIResponse reads the "url" from that reply and
 * only then calls initializePlayer, which attaches the view, prepares the media source and wires
 * listeners for the progress bar and errors. onStop pauses the player, onStart plays it again and onDestroy
 * releases it.
 */
package com.obroria.jelly.utils;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class FullScreenVideoActivity extends BaseActivity {
  private SimpleExoPlayer player;
  private MaterialProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_full_screen_video);
    progressBar =  findViewById(R.id.progressBar);
    // Built here but not attached to the view or given a source until the URL arrives.
    player = new SimpleExoPlayer.Builder(this).build();
    String senderName = getIntent().getStringExtra("SENDER_NAME");
    Toolbar toolbar  = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show back button
    setTitle(senderName == null ? "" : senderName);
    String videoKey = getIntent().getStringExtra("VIDEO_KEY");
    // FullScreenMediaController passes the URL it plays inline, which needs no download URL.
    String videoUrl = getIntent().getStringExtra("videoUrl");
    if (videoUrl != null) {
      initializePlayer(videoUrl);
      return;
    }
    ProfileModel profileModel = new ProfileModel();
    profileModel.setActivity(mCurrentActivity);
    profileModel.getChatDownloadUrl(Const.REQUEST_GET_DOWNLOAD_URL, videoKey );
  }

  private void initializePlayer(String videoUrl) {
    // Playback starts on its own as soon as enough data is buffered, unless the URL arrived after onStop.
    player.setPlayWhenReady(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
    PlayerView playerView = findViewById(R.id.exoplayer);
    playerView.setPlayer(player);
    DefaultDataSourceFactory dataSourceFactory
      = new DefaultDataSourceFactory(this, getString(R.string.app_name));

    // A progressive source plays a single media file from the URL rather than an adaptive stream.
    ProgressiveMediaSource mediaSource
      = new ProgressiveMediaSource
      .Factory(dataSourceFactory)
      .createMediaSource(Uri.parse(videoUrl));

    player.prepare(mediaSource);
    player.addListener(new Player.EventListener() {
      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The bar is visible only while buffering; the idle, ready and ended states all hide it.
        if (playbackState == Player.STATE_BUFFERING) {
          progressBar.setVisibility(View.VISIBLE);
        } else {
          progressBar.setVisibility(View.GONE);
        }
      }
    });
    player.addListener(new Player.EventListener() {
      @Override
      public void onPlayerError(ExoPlaybackException error) {
        // The error is only reported with a toast; no retry is attempted.
        Toast.makeText(mCurrentActivity,R.string.error_playing_video,Toast.LENGTH_LONG).show();
      }
    });
  }
  @Override
  protected void onStart() {
    super.onStart();
    player.setPlayWhenReady(true);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Pauses while the activity is not visible; onStart plays it again.
    player.setPlayWhenReady(false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Frees the player's decoders and network resources once the activity is gone.
    player.release();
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
      if (requestCode == Const.REQUEST_GET_DOWNLOAD_URL) {
        // The reply is read as a flat string map, and only "url" is used.
        Map<String, String> fileMap = mapper.readValue(str, new TypeReference<HashMap<String, String>>() {});
        initializePlayer(fileMap.get("url"));
      }
    }catch (IOException e){
      // If parsing fails, initializePlayer never runs and the screen stays without video.
      Log.e(TAG,"Error while converting response");
    }
  }
}
