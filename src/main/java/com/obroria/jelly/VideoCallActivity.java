/*
 * Runs one audio or video call with another user over an OpenTok session, either placing it or
 * answering it. With no "sessionId" extra this device calls: after permissions it requests a
 * token, the response replaces the model and opens a session, local media is published on connect,
 * and once that stream exists the chat service invites the other user. With a session id it shows
 * the answer button and loads the caller's profile; answering requests a token and joins the same
 * session. The first remote stream marks the call answered. Announcements in the shared chat
 * record the outcome and close the screen on both sides.
 */
package com.obroria.jelly;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseError;
import com.obroria.jelly.chat.ChatService;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.firebase.FirebaseRequestModel;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.VideoCallModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.SessionManager;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class VideoCallActivity extends BaseActivity implements ChatService.ChatNotifier, Session.SessionListener, PublisherKit.PublisherListener {

    private static final int RC_VIDEO_APP_PERM = 124;
    private final String TAG = VideoCallActivity.class.getSimpleName();
    private CircleImageView profileImage;
    private TextView callingText;
    private FloatingActionButton cameraButton;
    private FloatingActionButton hangUpButton;
    private FloatingActionButton micButton;
    private FloatingActionButton answerButton;
    private Publisher mPublisher;
    @Nullable
    private Subscriber mSubscriber;
    private FrameLayout mPublisherViewContainer;
    private FrameLayout mSubscriberViewContainer;
    private String sessionId;
    private int profileId;
    private int subjectId;
    private String type;
    /**
     * Built in onCreate from both ids with the smaller one first, so the order of the two ids does
     * not matter: ids 7 and 3 give "3_7" either way round.
     */
    private String chatId = "";
    /**
     * The instance built in onCreate only carries the subject id and session id for the token
     * request; onAPIResponse replaces it with the parsed token response.
     */
    private VideoCallModel model;
    Session mSession;
    /**
     * Set only in onStreamReceived; it decides between the missed and answered announcements and
     * whether hanging up disconnects or just finishes.
     */
    private boolean answered = false;
    private boolean cameraMuted = false;
    private boolean micMuted = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * text updates it posts run on that thread.
     */
    final Handler textAnimationHandler = new Handler();
    /**
     * Filled in onResume and handed back to the chat service in onPause, so each listener set
     * started on resume is removed on the next pause.
     */
    private List<FirebaseRequestModel> firebaseRequestModelList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);

        profileImage  = findViewById(R.id.profile_image);
        callingText = findViewById(R.id.calling_text);
        cameraButton = findViewById(R.id.camera_button);
        hangUpButton = findViewById(R.id.hang_up_button);
        micButton = findViewById(R.id.mic_button);
        answerButton = findViewById(R.id.answer_button);
        mPublisherViewContainer = findViewById(R.id.publisher_container);
        mSubscriberViewContainer = findViewById(R.id.subscriber_container);

        Intent intent = getIntent();
        // A null session id means this device places the call; a non-null one means it joins a
        // session the caller already opened.
        sessionId = intent.getStringExtra("sessionId");
        // A missing extra gives 0 for either id.
        profileId = intent.getIntExtra("profileId", 0);
        subjectId = intent.getIntExtra("subjectId", 0);
        type = intent.getStringExtra("type");

        if(profileId < subjectId)
            chatId += profileId+"_"+subjectId;
        else
            chatId += subjectId+"_"+profileId;

        model = new VideoCallModel(subjectId, sessionId);
        model.setActivity(this);

        // The screen closes once the announcement is stored or its send has failed.
        hangUpButton.setOnClickListener(view -> {
            SessionManager sessionManager = new SessionManager(mCurrentActivity);
            ProfileModel profile = sessionManager.getProfile();

            // Before an answer the activity just finishes, and onDestroy disconnects a session
            // already opened. After an answer, disconnecting the session leads to onDisconnected,
            // which finishes the activity.
            if(!answered) {
                // Type "videocall" gives the video wording; any other type, including "audiocall",
                // gives the plain call wording.
                MainApplication.getInstance().getChatService().sendMessage(
                        chatId,
                        subjectId,
                        profile,
                        type.equals("videocall") ? "missed_videocall" : "missed_call",
                        "announcement",
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        new CallBack<Object, Object>() {
                            @Override
                            public void onError(Object o) {
                                mCurrentActivity.finish();
                            }

                            @Override
                            public void onSuccess(Object o) {
                                mCurrentActivity.finish();
                            }
                        });
            } else {
                MainApplication.getInstance().getChatService().sendMessage(
                        chatId,
                        subjectId,
                        profile,
                        type.equals("videocall") ? "answered_videocall" : "answered_call",
                        "announcement",
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        new CallBack<Object, Object>() {
                            @Override
                            public void onError(Object o) {
                                mSession.disconnect();
                            }

                            @Override
                            public void onSuccess(Object o) {
                                mSession.disconnect();
                            }
                        });
            }
        });
        answerButton.setOnClickListener(view -> answerCall());
        cameraButton.setOnClickListener(view -> {
            // mPublisher is assigned only in onConnected; the camera and mic buttons are made
            // visible in onStreamReceived, after the session has connected and published.
            if(!cameraMuted) {
                cameraButton.setImageResource(R.drawable.ic_videocam_off_36dp);
                cameraButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#AAAAAA")));
                mPublisher.setPublishVideo(false);
            } else {
                cameraButton.setImageResource(R.drawable.ic_videocam_36dp);
                cameraButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#00adef")));
                mPublisher.setPublishVideo(true);
            }
            // The flag flips after the branch, so it always records the state just applied.
            cameraMuted = !cameraMuted;
        });
        micButton.setOnClickListener(view -> {
            if(!micMuted) {
                micButton.setImageResource(R.drawable.ic_mic_off_36dp);
                micButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#AAAAAA")));
                mPublisher.setPublishAudio(false);
            } else {
                micButton.setImageResource(R.drawable.ic_mic_36dp);
                micButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#00adef")));
                mPublisher.setPublishAudio(true);
            }
            micMuted = !micMuted;
        });

        // Decides between placing and receiving the call, but only once the permissions are held.
        requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions see the result so it can call the method annotated with the
        // matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Reached again after a late grant, so the call starts only when all permissions are
            // present.
            if(sessionId == null)
                startCall();
            else
                receiveCall();
        } else {
            // On grant the annotation runs this method again; on denial nothing more happens here.
            EasyPermissions.requestPermissions(this, "This app needs access to your camera and mic to make video calls", RC_VIDEO_APP_PERM, perms);
        }
    }

    private void startCall() {
        // The token response arrives in onAPIResponse, which opens the session.
        animateCallingText(R.string.calling);
        model.generateVideoCallToken(Const.REQUEST_GENERATE_VIDEO_CALL_TOKEN);
    }

    /**
     * This cycles the suffix ".", "..", "..." once per second and then starts over, posting itself
     * again with no end. Only the removeCallbacksAndMessages calls in onStreamReceived and
     * onDestroy stop it. Each call adds another loop on the same handler.
     */
    private void animateCallingText(int stringId) {
        Runnable runnable = new Runnable() {
            // The counter lives in this runnable, so each run continues from the last: runs 1, 2
            // and 3 add one, two and three dots, and run 3 resets it to 0.
            int count = 0;
            @Override
            public void run() {
                count++;
                if(count == 1) {
                    callingText.setText(getString(stringId) + ".");
                } else if(count == 2){
                    callingText.setText(getString(stringId) + "..");
                } else if(count == 3){
                    callingText.setText(getString(stringId) + "...");
                }
                if(count == 3)
                    count = 0;

                textAnimationHandler.postDelayed(this, 1000);
            }
        };
        textAnimationHandler.postDelayed(runnable, 1000);
    }

    /**
     * Only shows the answer button and fetches the caller's profile; no session is joined until
     * answerCall.
     */
    private void receiveCall() {
        answerButton.setVisibility(View.VISIBLE);
        ProfileModel subjectModel = new ProfileModel();
        subjectModel.setActivity(mCurrentActivity);
        // The profile response comes back through onAPIResponse with REQUEST_PROFILE_GET.
        subjectModel.get(Const.REQUEST_PROFILE_GET, subjectId, false);
    }

    private void answerCall() {
        // One tap answers: the button stays disabled while the session connects.
        answerButton.setEnabled(false);
        animateCallingText(R.string.connecting);
        // Same token request as the outgoing path; the response opens the session with the session
        // id passed to the model in onCreate.
        model.generateVideoCallToken(Const.REQUEST_GENERATE_VIDEO_CALL_TOKEN);
    }

    /**
     * Shows the subject's medium-size picture; if any link of the media chain is null the current
     * image stays, and a failed load shows the app logo instead.
     */
    private void showProfileImage() {
        String picUrl = null;

        if(model.getSubject() != null) {
            ProfileModel subject = model.getSubject();
            if(subject != null) {
                if (subject.getMedia() != null && subject.getMedia().getUrls() != null && subject.getMedia().getUrls().getMedium() != null)
                    picUrl = subject.getMedia().getUrls().getMedium();
            }

            if(picUrl != null) {
                Glide.with(this)
                        .asBitmap()
                        .load(picUrl)
                        .error(R.drawable.logo_jelly_circle)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // Decodes the logo resource into a bitmap rather than using
                                // errorDrawable, so both outcomes set the view the same way.
                                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.logo_jelly_circle);

                                profileImage.setImageBitmap(icon);
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                profileImage.setImageBitmap(bitmap);
                            }
                        });
            }
        }
    }

    private void initializeSession() {
        // step 1: initialize an OpenTok Session object
        mSession = new Session.Builder(this, model.getApiKey(), model.getSessionId()).build();

        // step 2: set a SessionListener
        mSession.setSessionListener(this);

        // step 3: connect to a server
        mSession.connect(model.getToken());
    }

    @Override
    public void onAPIResponse(int requestCode, String response) {
        // Any other request code is ignored.
        switch (requestCode) {
            case Const.REQUEST_PROFILE_GET:
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Stores the caller's profile on the current model for showProfileImage.
                    model.setSubject(objectMapper.readValue(response, ProfileModel.class));
                    showProfileImage();
                } catch (IOException e) {
                    Log.e(TAG, "Error while converting subject profile response");
                }
                break;

            case Const.REQUEST_GENERATE_VIDEO_CALL_TOKEN:
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // The parsed response becomes the model, so getApiKey, getSessionId, getToken,
                    // getProfile and getSubject read from it from here on. On a parse failure only
                    // a log line is written; no session opens and the animation keeps running.
                    this.model = objectMapper.readValue(response, VideoCallModel.class);
                    Log.i(TAG, model.toJSONString());
                    showProfileImage();
                    initializeSession();
                } catch (IOException e) {
                    Log.e(TAG, "Error while converting generateVideoCallToken response");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        ProfileModel profile = sessionManager.getProfile();

        MainApplication.getInstance().getChatService().addChatNotifier(this);
        // Keeps the returned listeners so onPause can remove exactly these.
        firebaseRequestModelList = MainApplication.getInstance().getChatService().startChatListeners(profile.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.getInstance().getChatService().removeChatNotifier(this);
        MainApplication.getInstance().getChatService().removeFireBaseListeners(firebaseRequestModelList);
    }

    @Override
    public void notifyChatEvent(LastMessageModel chat, boolean isIncomingChat) {
        // Events with status "blocker" are dropped before any other check.
        if(chat.getStatus() != null && chat.getStatus().equals("blocker")) return;
        if("newMessage".equals(chat.getAction())) {

            if(chat.getType().equals("announcement")) {
                int senderId = chat.getSenderId() != null ? chat.getSenderId() : 0;
                SessionManager sessionManager = new SessionManager(mCurrentActivity);

                // Only call announcements from the other side, in this call's chat, end this
                // screen. Our own "answered"/"missed" messages never do, and neither do events
                // with no unread messages. A null sender counts as id 0.
                if (sessionManager.getProfile().getId() != senderId && chat.getId() == subjectId) {
                    if(chat.getUnreadMessages() > 0) {
                        if (chat.getText().equals("answered_videocall") || chat.getText().contains("answered_call")
                                || chat.getText().equals("missed_videocall") || chat.getText().contains("missed_call")) {
                            finish();
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifyDeletedChatEvent(LastMessageModel chat) {

    }

    @Override
    public void notifyChatError(DatabaseError databaseError) {

    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending post on this handler, ending all animation loops
        // started by animateCallingText.
        textAnimationHandler.removeCallbacksAndMessages(null);
        // A session still connected, such as a call given up before an answer, ends with the
        // screen.
        if (mSession != null)
            mSession.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnected(Session session) {
        // Publishes according to the call type: video fills the publisher container, audio has no
        // video track.
        Log.i(TAG, "Session Connected");
        if(type.equals("videocall")) {
            mPublisher = new Publisher.Builder(this).build();
            mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            mPublisherViewContainer.addView(mPublisher.getView());
            // Drawing the preview surface on top keeps it visible over the subscriber view.
            if (mPublisher.getView() instanceof GLSurfaceView) {
                ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
            }
        } else if(type.equals("audiocall")) {
            mPublisher = new Publisher.Builder(this).videoTrack(false).build();
        }

        mPublisher.setPublisherListener(this);
        // When the stream exists, onStreamCreated runs and, for an outgoing call, sends the
        // invitation.
        mSession.publish(mPublisher);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i(TAG, "Session Disconnected");
        // Every disconnect ends the screen, including the one the hang-up button triggers after an
        // answer.
        mCurrentActivity.finish();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.i(TAG, "Stream Received");

        // Any remote stream counts as an answer, for caller and callee alike.
        answered = true;

        // Only one remote stream is shown; others are ignored while a subscriber is held.
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(this, stream).build();
            mSubscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            mSession.subscribe(mSubscriber);
            mSubscriberViewContainer.addView(mSubscriber.getView());
        }

        // Stops the calling text, since the other side is now present.
        textAnimationHandler.removeCallbacksAndMessages(null);
        callingText.setVisibility(View.GONE);
        micButton.setVisibility(View.VISIBLE);
        answerButton.setVisibility(View.GONE);

        // The camera button and both video containers are shown only for video calls; audio calls
        // keep the profile image.
        if(type.equals("videocall")) {
            profileImage.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
            mPublisherViewContainer.setVisibility(View.VISIBLE);
            mSubscriberViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i(TAG, "Stream Dropped");

        // Clearing the subscriber lets the next arriving stream be subscribed; answered stays
        // true.
        if (mSubscriber != null) {
            mSubscriber = null;
            mSubscriberViewContainer.removeAllViews();
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        // Session errors are only logged; the screen stays open.
        Log.e(TAG, "Session error: " + opentokError.getMessage());
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.i(TAG, "Publisher onStreamCreated");
        // Only the caller invites, and only after its own stream is published, so the session it
        // names already carries media when the other side joins.
        if(sessionId == null)
            MainApplication.getInstance().getChatService().startCall(subjectId, model.getProfile(), type, model.getSessionId(), new CallBack<Object, Object>() {
                @Override
                public void onError(Object data) {

                }

                @Override
                public void onSuccess(Object data) {

                }
            });
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.i(TAG, "Publisher onStreamDestroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.e(TAG, "Publisher error: " + opentokError.getMessage());
    }
}
