/*
 * Runs a one-to-one chat screen between the signed-in profile and one friend, using a chat id
 * built from both ids. Startup requests the friend's profile, and that API response starts a
 * chain: read the own chat record, check the bubble-colour perk, load the first page of messages,
 * then attach a live listener that appends new messages. Every change to messagesList goes through
 * a JSON deep copy and updateMessageListDisplayProperties before it reaches the adapter, which
 * adds date-section rows and per-sender grouping levels. Outgoing media goes through pick or
 * capture, an optional crop, path resolution, thumbnail scaling, an upload-URL request, an HTTP
 * PUT and finally sendMessage. onActivityResult and onAPIResponse are the two dispatch points,
 * keyed by request codes and response codes, that resume each of these multi-step flows.
 */
package com.obroria.jelly.chat;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.billy.android.loading.Gloading;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseError;
import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.MapsActivity;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.VideoCallActivity;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.firebase.FirebaseChildCallBack;
import com.obroria.jelly.firebase.FirebaseRequestModel;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.CatalogModel;
import com.obroria.jelly.model.GiftModel;
import com.obroria.jelly.model.Interest;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.MessageModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.Functions;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.SettingsManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements three callback roles. ChatService.ChatNotifier delivers chat-level events such as
 * receipts, deletions and incoming calls. PickiTCallbacks returns the file path resolved for
 * mediaUri. GiftsAdapter.GiftClickListener sends a gift when one is tapped. Results of
 * ProfileModel and CatalogModel requests come back through the overridden onAPIResponse, keyed by
 * the number passed with each request.
 */
public class ConversationActivity extends BaseActivity implements ChatService.ChatNotifier,
        PickiTCallbacks, GiftsAdapter.GiftClickListener {

    /**
     * Attachment menu view; openCameraMenu toggles it and previewMedia hides it once a file has
     * been chosen.
     */
    private View cameraMenu;
    private SettingsManager settingsManager;
    private PickiT pickiT;
    /**
     * Type sent with the next sendMessage call. It is "text" by default, "image" or "video" once
     * upload starts, "location" after a map result and "gift" on a gift tap. clearMediaPreview,
     * after a successful send or from the close button, resets it to "text".
     */
    private String currentMessageType;
    /**
     * Location string returned by MapsActivity. While it is non-null the send button stays
     * visible, and it is passed to every sendMessage call until clearMediaPreview sets it back to
     * null.
     */
    private String shareLocation;
    /**
     * JPEG bytes of the picked image scaled to fit 1280 pixels. upload fills them before
     * requesting an upload URL, and uploadJPGToS3 uses them as the PUT body.
     */
    private byte[] scaledBytes;
    /**
     * Base64 JPEG thumbnail that fits 300 pixels, built in upload and sent with image and video
     * messages once the file upload returns 200.
     */
    private String thumbBase64;
    /**
     * Local file that PickiT resolves from mediaUri; used for the video size check, Glide scaling
     * and the video upload body.
     */
    private File mediaFile;
    /**
     * Media currently staged for sending. When it is non-null, the send button starts the upload
     * flow instead of sending text.
     */
    private Uri mediaUri;

    private TextView nameAge;
    private EmojiEditText msgInputText;
    private EmojiPopup emojiPopup;
    private FloatingActionButton msgSendButton;
    private LinearLayout mainLayout;
    private Gloading.Holder loadingHolder;
    private MaterialProgressBar progressBar;
    private MaterialCardView basicProfileInfo;
    private ImageView imageProfile;
    private ImageView chatImageProfile;
    private ChipGroup interestGroup;
    private ImageView imgPreview;
    private FloatingActionButton btnPlayPreview;
    private FrameLayout videoPreviewContainer;
    private FloatingActionButton btnClosePreview;
    /**
     * Preview player. It is rebuilt for each new video and released on pause, when the preview is
     * cleared, and before a replacement is built.
     */
    private SimpleExoPlayer videoPreview;
    private Toolbar toolbar;

    /* Activity fields */
    public Integer profileId;
    /**
     * Friend id from the FRIEND_ID extra, or 0 when the extra is missing. Chat events are filtered
     * by it, and calls, likes and blocks are addressed to it.
     */
    public Integer friendId;
    /**
     * Conversation key shared by both users; onCreate builds it with the smaller id first, so both
     * sides derive the same string.
     */
    private String chatId;
    /**
     * True until the first page request succeeds. While it is true, retrievePage scrolls to the
     * end and starts the live listener; afterwards onResume restarts that listener itself.
     */
    private boolean initialLoad;
    private RecyclerView giftsRecyclerView;

    /* Activity permission request codes */
    private static final int SETTINGS_CROP_REQUEST_CODE = 101;
    /**
     * Request codes that come back to onActivityResult after the user has visited the app settings
     * screen for a permanently denied permission; each one re-checks the permissions and resumes
     * the matching action.
     */
    private static final int SETTINGS_PHOTO_REQUEST_CODE = 102;
    private static final int SETTINGS_VIDEO_REQUEST_CODE = 103;
    private static final int SETTINGS_VIDEO_CALL_REQUEST_CODE = 104;
    private static final int SETTINGS_AUDIO_CALL_REQUEST_CODE = 105;

    /* Activity media capture request codes */
    private static final int PHOTO_CAPTURE_REQUEST_CODE = 106;
    private static final int VIDEO_CAPTURE_REQUEST_CODE = 107;
    private static final int OPEN_MAP_REQUEST_CODE = 108;

    /* Activity gifts request codes */
    private static final int PURCHASE_GIFT_REQUEST_CODE = 109;

    /* Activity video and audio call request codes */
    private static final int PURCHASE_VIDEO_CALL_REQUEST_CODE = 110;
    private static final int PURCHASE_AUDIO_CALL_REQUEST_CODE = 111;

    /* Firebase fields */
    private List<FirebaseRequestModel> firebaseRequestModelList;

    /* Ui fields */
    private RecyclerView recyclerView;
    /**
     * Receives the processed list (date rows plus grouping levels) through submitList, and
     * separately holds the receipt dates and bubble colours.
     */
    private ConversationAdapter adapter;
    /**
     * Kept as a field because the adapter data observer reads its bottomReached flag and
     * retrievePage calls noMoreResults on it.
     */
    private ChatScrollListener chatScrollListener;

    /* Object fields */
    private ObjectMapper objectMapper;
    /**
     * Raw messages, oldest first, without the date-section rows. Index 0 supplies the paging key
     * for older pages, and the last element supplies the start key for the live listener.
     */
    private List<MessageModel> messagesList;
    /**
     * Holds the delayed "show loading" runnables. Removing its callbacks on success means the
     * loading view never appears for a request that finishes within 500 ms.
     */
    private Handler loadingHandler = new Handler();

    /* Deletion date */
    private Long deletionDate;

    /* dialog */
    private CatalogModel selectedReportReason = null;

    /* match */
    private boolean isMatch = false;

    /**
     * Drives paging toward older messages and tracks whether the list sits at its bottom. Its
     * decisions depend on initialScroll, noResults and the current scroll extent.
     */
    class ChatScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Stays true until the first SCROLL_STATE_IDLE, so the programmatic scroll to the end
         * after the first load cannot trigger a page request while it passes the top.
         */
        private boolean initialScroll = true;
        private boolean noResults = false;
        private boolean bottomReached = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                initialScroll = false;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            bottomReached = false;
            // At the top (the list cannot scroll up) after the first idle state, it requests the
            // page before the oldest loaded message. Otherwise, at the bottom it sets
            // bottomReached, which was cleared just above, so every other position leaves it
            // false.
            if (!initialScroll && !recyclerView.canScrollVertically(-1) && !noResults) {
                retrievePage(messagesList.get(0).getId(), deletionDate);
            } else if (!recyclerView.canScrollVertically(1)) {
                Log.d("onLoadMore", "bottom reached");
                bottomReached = true;
            }
        }

        /**
         * Once called, the top-of-list branch in onScrolled never fires again for this listener,
         * so an empty page stops all further paging.
         */
        void noMoreResults() {
            Log.d("onLoadMore", "no more results");
            this.noResults = true;
        }

        boolean hasBottomReached() {
            return bottomReached;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty so that the += below builds the key from the two ids alone.
        chatId = "";
        initialLoad = true;
        messagesList = new ArrayList<>();
        objectMapper = new ObjectMapper();
        firebaseRequestModelList = new ArrayList<>();
        pickiT = new PickiT(this, this);
        settingsManager = new SettingsManager(mCurrentActivity);
        currentMessageType = "text";
        profileId = new SessionManager(mCurrentActivity).getProfile().getId();
        friendId = getIntent().getIntExtra("FRIEND_ID", 0);
        // The friend's pending notification lines are read now, so the next message starts a new list.
        getSharedPreferences("JellyNotifications", MODE_PRIVATE).edit().remove(Integer.toString(friendId)).apply();

        // Puts the smaller id first: with profileId 42 and friendId 7 the key is "7_42", and the
        // friend's device, with the ids swapped, computes the same string.
        if (profileId < friendId) {
            chatId += profileId + "_" + friendId;
        } else {
            chatId += friendId + "_" + profileId;
        }
        setContentView(R.layout.activity_conversation);

        final View rootView = findViewById(R.id.conversation_view);

        nameAge = findViewById(R.id.name_age);

        msgInputText = findViewById(R.id.chat_input_msg);

        imageProfile = findViewById(R.id.image_profile);

        chatImageProfile = findViewById(R.id.chat_image_profile);

        imgPreview = findViewById(R.id.imgPreview);

        basicProfileInfo = findViewById(R.id.basic_profile_info);

        interestGroup = findViewById(R.id.interestGroup);

        msgSendButton = findViewById(R.id.chat_send_msg);

        btnPlayPreview = findViewById(R.id.btnPlayPreview);

        btnClosePreview = findViewById(R.id.btnClosePreview);

        cameraMenu = findViewById(R.id.camera_menu);

        progressBar = findViewById(R.id.progressBar);

        videoPreviewContainer = findViewById(R.id.videoPreviewContainer);

        toolbar = findViewById(R.id.toolbar);

        mainLayout = findViewById(R.id.mainLayout);

        recyclerView = findViewById(R.id.chat_recycler_view);

        giftsRecyclerView = findViewById(R.id.gifts_recycler_view);

        setSupportActionBar(toolbar);

        // enable back button on actionbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new ConversationAdapter(this, friendId);
        recyclerView.setAdapter(adapter);

        // Wraps mainLayout so showLoading and showLoadSuccess can swap a loading view over the
        // chat content.
        loadingHolder = Gloading.getDefault().wrap(mainLayout);

        chatScrollListener = new ChatScrollListener();
        recyclerView.addOnScrollListener(chatScrollListener);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Auto-scrolls to the newest item on insertions only when the user was already at the
            // bottom, so reading older messages is not interrupted.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                if (chatScrollListener.hasBottomReached()) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount());
                }
            }
        });

        // Re-evaluates the send button after each edit, so it appears as soon as there is text and
        // hides again when the text is cleared with no media or location staged.
        msgInputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButtonVisibility();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        msgSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the two profiles are not yet matched, every tap also sends a like. Its 2090
                // response arrives in onAPIResponse and feeds updateChatInterface with the parsed
                // boolean.
                if (!isMatch) {
                    ProfileModel profileModel = new ProfileModel();
                    profileModel.setActivity(ConversationActivity.this);
                    profileModel.like(Const.REQUEST_LIKE, friendId);
                }

                // With no media staged, text or a location is sent directly. A staged file must
                // first go through upload, which ends in sendMessage once the PUT succeeds.
                if (mediaUri == null) {
                    // do not send empty message, or if its not a location message
                    if (!currentMessageType.equals("location") && msgInputText.getText().toString().isEmpty())
                        return;

                    sendMessage(null, null, null, null);
                } else {
                    // upload media file
                    upload();
                }
            }
        });

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                Log.d("onLoadMore", "KeyboardVisibilityEvent=" + isOpen);
                if (isOpen) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount());
                }
            }
        });

        // Binds the emoji popup to the input field; openEmojiKeyboard toggles it and onDestroy
        // dismisses it if still showing.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                .setIconColor(getResources().getColor(R.color.disable))
                .build(msgInputText);

        // A horizontal GridLayoutManager with span count 2 lays the gifts out in two rows that
        // scroll sideways.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        giftsRecyclerView.setLayoutManager(gridLayoutManager);
        // Loads the gift list up front, so its adapter is ready before showGifts makes the row
        // visible.
        retrieveGifts();

        // get basic info of friend
        ProfileModel profileModel = new ProfileModel();
        profileModel.setActivity(mCurrentActivity);
        // Response code 2000 comes back in onAPIResponse, which fills the header and starts the
        // chain that finally loads the first message page.
        profileModel.get(Const.REQUEST_PROFILE_GET, friendId, false);

        // clear the cached message keys
        MainApplication.getInstance().getChatService().clearMessageKeyCache();

        // check subscription for video call
        MainApplication.getInstance().checkSubscriptionPerk("videoCall", new CallBack<Boolean, Object>() {
            @Override
            public void onSuccess(Boolean enabled) {
                // Only makes the call buttons visible; a false result or an error leaves them as
                // the layout set them.
                if (enabled) {
                    rootView.findViewById(R.id.videoCallBtn).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.audioCallBtn).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Object parameter) {
            }
        });

        // check subscription for gifts
        MainApplication.getInstance().checkSubscriptionPerk("gifts", new CallBack<Boolean, Object>() {
            @Override
            public void onSuccess(Boolean enabled) {
                // Same pattern for the gifts button; openGifts still checks the subscription
                // separately when the button is tapped.
                if (enabled) {
                    rootView.findViewById(R.id.giftsBtn).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Object parameter) {
            }
        });
    }

    /**
     * Shows the button when there is text, staged media or a location. INVISIBLE rather than GONE
     * keeps its space in the layout.
     */
    private void updateSendButtonVisibility() {
        if (msgInputText.getText().length() <= 0 && mediaUri == null && shareLocation == null) {
            msgSendButton.setVisibility(View.INVISIBLE);
        } else {
            msgSendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends one message built from the current input text, currentMessageType and shareLocation,
     * plus the optional upload results. Text and location messages pass all four arguments as
     * null; media and gifts pass the URL and key.
     */
    private void sendMessage(final String thumbBase64, final String key, final String imageURL, final String giftName) {
        // Shows the loading view only if sending takes longer than 500 ms; the success callback
        // removes this pending runnable.
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingHolder.showLoading();
            }
        }, 500);

        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        ProfileModel currentProfile = sessionManager.getProfile();

        // The text and message type are read at call time, so the input must not be cleared until
        // the success callback has run.
        MainApplication.getInstance().getChatService().sendMessage(
                chatId,
                friendId,
                currentProfile,
                msgInputText.getText().toString(),
                currentMessageType,
                thumbBase64,
                key,
                imageURL,
                shareLocation,
                giftName,
                new CallBack<Object, Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        // Reset happens only on success: the staged media, text and type are
                        // cleared, the delayed loader is cancelled and the content view is
                        // restored.
                        clearMediaPreview(null);
                        msgInputText.setText("");
                        currentMessageType = "text";
                        loadingHandler.removeCallbacksAndMessages(null);
                        loadingHolder.showLoadSuccess();
                    }

                    @Override
                    public void onError(Object parameter) {
                        // The input is kept for another try; staged media is unlocked.
                        loadingHandler.removeCallbacksAndMessages(null);
                        loadingHolder.showLoadSuccess();
                        unlockMediaControls();
                    }
                });
    }

    /**
     * Copies the list by serialising it to JSON and reading it back, which yields new MessageModel
     * instances. updateMessageListDisplayProperties can then change levels and date flags without
     * touching objects inside the list already held by the adapter. Returns null if Jackson fails.
     */
    private List<MessageModel> deepCopyMessageList() {
        try {
            String json = objectMapper.writeValueAsString(messagesList);
            return objectMapper.readValue(json, new TypeReference<ArrayList<MessageModel>>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the header label for a message's day: the today string, the yesterday string, or a
     * formatted date. A null message gives null.
     */
    private String getDateSection(MessageModel message) {
        if (message == null)
            return null;

        // date section
        String dateSection;

        if (DateUtils.isToday(message.getSendingDate())) {
            dateSection = getResources().getString(R.string.today);
        } else {
            // Adding one day moves a message sent yesterday into today, so isToday on the shifted
            // time identifies yesterday. For example, a message sent at 23:00 yesterday becomes
            // 23:00 today.
            if (DateUtils.isToday(message.getSendingDate() + DateUtils.DAY_IN_MILLIS)) {
                dateSection = getResources().getString(R.string.last_active_yesterday);
            } else {
                // Older days use the full month name, two-digit day and year, for example "March
                // 05, 2021", following the device locale's month names.
                dateSection = DateFormat.format("MMMM dd, yyyy", message.getSendingDate()).toString();
            }
        }

        return dateSection;
    }

    /**
     * Builds the displayed list: it inserts an announcement row whenever the day label changes,
     * and it marks each message's level (0 starts a same-sender run, 1 is inside it, 2 ends it).
     * It also moves the showDate flag to the newest message of each sender. Example, all today: A
     * (own, t1), B (own, t2), C (friend, t3) gives [today row, A level 0, B level 2, C level 2]. C
     * starting a friend run closes B, and the final step closes C. Input objects are modified in
     * place.
     */
    private List<MessageModel> updateMessageListDisplayProperties(List<MessageModel> messageModelList) {
        // new list
        List<MessageModel> updatedList = new ArrayList<>();

        if (messageModelList.size() > 0) {
            // last sent message
            MessageModel profileLastMessage = messageModelList.get(0);
            // last sent message
            MessageModel friendLastMessage = messageModelList.get(0);

            // current section
            String currentSection = null;

            // current group
            MessageModel profileCurrentGroup = null;
            MessageModel friendCurrentGroup = null;

            for (int i = 0; i < messageModelList.size(); ++i) {
                MessageModel message = messageModelList.get(i);

                String dateSection = getDateSection(message);

                // add to add to list new date section msg
                if (currentSection == null || !currentSection.equals(dateSection)) {
                    // The synthetic row uses the sending time as its id and the section label as
                    // its text, with type "announcement" and level 2. Starting a new day also
                    // closes the previous message's run and resets both group trackers.
                    MessageModel dateSectionMessage = new MessageModel(
                            "" + message.getSendingDate(),
                            message.getSenderId(),
                            dateSection,
                            "announcement",
                            message.getSendingDate(),
                            2);

                    updatedList.add(dateSectionMessage);
                    if (i > 0) {
                        MessageModel previousMessage = messageModelList.get(i - 1);
                        previousMessage.setLevel(2);
                    }
                    currentSection = dateSection;
                    profileCurrentGroup = null;
                    friendCurrentGroup = null;
                }

                // set level for announcements
                if (message.getType().equals("announcement")) {
                    message.setLevel(2);
                    if (i > 0) {
                        MessageModel previousMessage = messageModelList.get(i - 1);
                        previousMessage.setLevel(2);
                    }

                    profileCurrentGroup = null;
                    friendCurrentGroup = null;
                    updatedList.add(message);
                    continue;
                }

                // set level: 0 starts a group, 1 is inside it, 2 ends it
                if (message.getSenderId().equals(profileId)) {
                    // A newer own message takes over the date flag from the previous latest one.
                    // It is set to level 2 here, but the group logic just below overwrites that
                    // level.
                    if (message.getSendingDate() > profileLastMessage.getSendingDate()) {
                        profileLastMessage.setShowDate(false);
                        message.setShowDate(true);
                        message.setLevel(2);
                        profileLastMessage = message;
                    }

                    // A null own group means the previous row was a friend message, an
                    // announcement or a new day. This message therefore opens a run, and the
                    // message before it is closed with level 2.
                    if (profileCurrentGroup == null) {
                        message.setLevel(0);
                        if (i > 0) {
                            MessageModel previousMessage = messageModelList.get(i - 1);
                            previousMessage.setLevel(2);
                        }
                        profileCurrentGroup = message;
                        friendCurrentGroup = null;
                    } else {
                        // Inside a run, only the very last element of the input is closed here;
                        // middle messages get 1 and are closed later when the run breaks.
                        if (i + 1 == messageModelList.size()) {
                            message.setLevel(2);
                        } else {
                            message.setLevel(1);
                        }
                    }
                } else {
                    if (message.getSendingDate() > friendLastMessage.getSendingDate()) {
                        friendLastMessage.setShowDate(false);
                        message.setShowDate(true);
                        message.setLevel(2);
                        friendLastMessage = message;
                    }

                    // Mirror of the own-message branch for the friend's messages, with the two
                    // group trackers swapped.
                    if (friendCurrentGroup == null) {
                        message.setLevel(0);
                        if (i > 0) {
                            MessageModel previousMessage = messageModelList.get(i - 1);
                            previousMessage.setLevel(2);
                        }
                        friendCurrentGroup = message;
                        profileCurrentGroup = null;
                    } else {
                        if (i + 1 == messageModelList.size()) {
                            message.setLevel(2);
                        } else {
                            message.setLevel(1);
                        }
                    }
                }

                updatedList.add(message);
            }

            // The final message always ends its run, which also covers a single-message list where
            // no later step would set level 2.
            MessageModel lastMessage = messageModelList.get(messageModelList.size() - 1);
            lastMessage.setLevel(2);
        }

        return updatedList;
    }

    /**
     * Looks up a string resource by name, for example a catalog code. getIdentifier returns 0 for
     * an unknown name, and getString then throws Resources.NotFoundException.
     */
    private String getStringByIdName(Context ctx, String id) {
        Resources res = ctx.getResources();

        return res.getString(res.getIdentifier(id, "string", ctx.getPackageName()));
    }

    /**
     * Adds one chip for each catalog interest whose bit is set in the friend's interest value for
     * the same group. Example: a group value of 6 (binary 110) and an item id of 2 gives 6 & 2 =
     * 2, so a chip is shown; an item id of 1 gives 0, so none is shown. The chip group is emptied
     * first, so repeated profile responses do not stack chips.
     */
    private void createInterestChips(CatalogListModel catalogues, ProfileModel profileModel) {
        List<CatalogModel> interestList = catalogues.get("interest");
        if (interestList == null || interestList.size() <= 0) return;

        List<Interest> profileInterests = profileModel.getInterests();
        interestGroup.removeAllViews();
        for (CatalogModel interestItem : interestList) {
            interestItem.setActivity(mCurrentActivity);
            for (Interest profileInterestItem : profileInterests) {
                // Skips the friend's entries for other groups. Once the matching group is found,
                // the inner loop ends after that single entry, whether or not a chip was added.
                if (profileInterestItem.getGroupId() != interestItem.getGroup_id()) continue;
                if ((profileInterestItem.getValue() & interestItem.getId()) <= 0) break;

                Chip chip = new Chip(mCurrentActivity);
                chip.setText(getStringByIdName(mCurrentActivity, interestItem.getCode()));
                chip.setChipBackgroundColorResource(R.color.white);
                chip.setChipStrokeColorResource(R.color.gray_light);
                chip.setChipStrokeWidth(2f);
                chip.setEnsureMinTouchTargetSize(false);
                interestGroup.addView(chip);

                break;
            }
        }
    }

    /**
     * Tints the preset icon and label views named "img_<code>" and "txt_<code>" for each
     * extra-preference catalog item. Example: a friend value of 5 (binary 101) highlights the item
     * with id 4 (5 & 4 = 4) and greys the one with id 2 (5 & 2 = 0).
     */
    private void setExtraPreferences(CatalogListModel catalogues, ProfileModel profileModel) {
        List<CatalogModel> extraPreferenceList = catalogues.get("extra_preference");
        // no extra preference item
        if (extraPreferenceList == null || extraPreferenceList.size() <= 0) return;
        for (CatalogModel extraPreferenceItem : extraPreferenceList) {
            extraPreferenceItem.setActivity(mCurrentActivity);
            int iconId = getResources().getIdentifier("img_" + extraPreferenceItem.getCode(), "id", mCurrentActivity.getPackageName());
            int labelId = getResources().getIdentifier("txt_" + extraPreferenceItem.getCode(), "id", mCurrentActivity.getPackageName());
            // getIdentifier returns 0 when no view has that name, so catalog codes without a
            // matching view are skipped.
            if (iconId <= 0 || labelId <= 0) continue;
            ImageView imageView = findViewById(iconId);
            TextView textView = findViewById(labelId);
            // no extra preference
            if (profileModel.getExtraPreference() == null || (extraPreferenceItem.getId() & profileModel.getExtraPreference().shortValue()) <= 0) {
                imageView.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.gray_light), PorterDuff.Mode.SRC_IN);
                textView.setTextColor(getResources().getColor(R.color.gray_light));
            } else {
                imageView.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    /**
     * Requests the page before the given key; the first call passes null. Results must be older
     * than everything loaded so far, because they are inserted at the front of messagesList.
     */
    private void retrievePage(String key, final Long deletionDate) {
        Log.d("onLoadMore", "retrieve page with key: " + key);

        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingHolder.showLoading();
            }
        }, 500);

        MainApplication.getInstance().getChatService().readMessagesByPage(chatId, key, deletionDate, new CallBack<List<MessageModel>, Object>() {
            @Override
            public void onSuccess(List<MessageModel> result) {
                // The older page is prepended to a fresh deep copy, then the whole list is
                // reprocessed, because adding rows at the front can change section headers and the
                // levels of neighbouring messages.
                if (!result.isEmpty()) {
                    messagesList = deepCopyMessageList();
                    messagesList.addAll(0, result);
                    List<MessageModel> updatedList = updateMessageListDisplayProperties(messagesList);
                    adapter.submitList(updatedList);
                    basicProfileInfo.setVisibility(View.GONE);
                } else {
                    // An empty page marks the end of history, so further scrolls to the top stop
                    // requesting pages.
                    chatScrollListener.noMoreResults();
                }
                // Runs once: jumps to the newest item and attaches the live listener from the
                // newest loaded id. With no messages at all, the key is null.
                if (initialLoad) {
                    initialLoad = false;
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);

                    startListeningMessages(messagesList.size() > 0 ? messagesList.get(messagesList.size() - 1).getId() : null);
                }

                loadingHandler.removeCallbacksAndMessages(null);
                loadingHolder.showLoadSuccess();
            }

            @Override
            public void onError(Object error) {
                loadingHandler.removeCallbacksAndMessages(null);
                loadingHolder.showLoadSuccess();
                Toast.makeText(mCurrentActivity, R.string.error_general, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Attaches a child listener for messages after the given key and stores its registration in
     * firebaseRequestModelList, so that onPause can remove it with the other listeners.
     */
    private void startListeningMessages(String key) {
        Log.d("onLoadMore", "startListeningMessages:key= " + key);
        firebaseRequestModelList.add(MainApplication.getInstance().getChatService().readMessagesByChildEvent(chatId, key, deletionDate, new FirebaseChildCallBack<MessageModel, Object>() {
            @Override
            public void onChildAdded(MessageModel result) {
                // A null model is ignored; each other new message is appended to a fresh copy and
                // the full list is reprocessed, so section and level changes reach the adapter.
                if (result == null) {
                    return;
                }

                messagesList = deepCopyMessageList();
                messagesList.add(result);

                List<MessageModel> updatedList = updateMessageListDisplayProperties(messagesList);
                adapter.submitList(updatedList);
                basicProfileInfo.setVisibility(View.GONE);

                Log.d("onLoadMore", "new message: " + messagesList.get(messagesList.size() - 1));
            }

            @Override
            public void onChildChanged(MessageModel result) {

            }

            @Override
            public void onChildRemoved(MessageModel result) {

            }

            @Override
            public void onChildMoved(MessageModel result) {

            }

            @Override
            public void onCancelled(Object error) {

            }
        }));
    }


    /**
     * Marks this friend's chat as active and registers the activity for chat events. On every
     * resume after the first load it re-attaches the live listener from the newest message,
     * because onPause removed it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.getInstance().getChatService().setActiveChat(friendId);
        MainApplication.getInstance().getChatService().addChatNotifier(this);
        // Replaces the list with the service's chat listeners; on the first resume the message
        // listener is added to this list later, when the first page arrives.
        firebaseRequestModelList = MainApplication.getInstance().getChatService().startChatListeners(profileId);
        if (!initialLoad) {
            String lastMessageId = messagesList.size() > 0 ? messagesList.get(messagesList.size() - 1).getId() : null;
            startListeningMessages(lastMessageId);
        }
    }

    /**
     * Undoes onResume in reverse: releases the preview player, detaches all stored listeners,
     * unregisters the notifier and clears the active chat.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (videoPreview != null) {
            videoPreview.release();
        }
        MainApplication.getInstance().getChatService().removeFireBaseListeners(firebaseRequestModelList);
        MainApplication.getInstance().getChatService().removeChatNotifier(this);
        MainApplication.getInstance().getChatService().setActiveChat(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }

        // delete all temporary external private files
        deleteExternalStoragePrivateFiles();

        // A configuration change such as rotation keeps PickiT's temporary file, so a staged
        // attachment survives recreation; a real exit deletes it.
        if (!isChangingConfigurations())
            pickiT.deleteTemporaryFile();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch, key or gesture on this screen refreshes the user's online presence.
        MainApplication.getInstance().getChatService().updateLastOnlinePresence(profileId);
    }

    @Override
    public void notifyChatEvent(LastMessageModel lastMessage, boolean isAddFirstTime) {
        if (lastMessage.getId().equals(friendId)) {
            adapter.setReceivingDate(lastMessage.getReceivingDate());
            adapter.setReadingDate(lastMessage.getReadingDate());

            adapter.notifyDataSetChanged();
        }

        if (lastMessage.getType() != null) {
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();

            // open incoming calls started less than a minute ago
            if ((lastMessage.getType().equals("videocall") || lastMessage.getType().equals("audiocall")) && lastMessage.getSessionId() != null && now - lastMessage.getSendingDate() < 60000L) {
                // For example, a call message sent 45,000 ms ago passes the 60,000 ms window and
                // opens VideoCallActivity with that session, while one sent 61,000 ms ago is
                // ignored.
                Intent callIntent = new Intent(this, VideoCallActivity.class);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra("profileId", profileId);
                callIntent.putExtra("subjectId", lastMessage.getId());
                callIntent.putExtra("type", lastMessage.getType());
                callIntent.putExtra("sessionId", lastMessage.getSessionId());
                startActivity(callIntent);
            }
        }
    }

    @Override
    public void notifyDeletedChatEvent(LastMessageModel lastMessage) {
        // Stores the friend's chat deletion time; later page reads and listeners pass it to the
        // service, while requests already running keep the old value.
        if (lastMessage.getId().equals(friendId)) {
            deletionDate = lastMessage.getDeletionDate();
        }
    }

    @Override
    public void notifyChatError(DatabaseError databaseError) {

    }

    public void openEmojiKeyboard(View view) {
        emojiPopup.toggle();
    }

    /**
     * Toggles the attachment menu and scrolls to the end, so the newest messages stay visible as
     * the input area changes height.
     */
    public void openCameraMenu(View view) {
        if (cameraMenu.getVisibility() == View.VISIBLE) {
            cameraMenu.setVisibility(View.GONE);
        } else {
            cameraMenu.setVisibility(View.VISIBLE);
        }
        recyclerView.smoothScrollToPosition(adapter.getItemCount());
    }

    /**
     * Opens an image chooser without camera or document sources. The literal request code 200 is
     * handled first in onActivityResult and does not clash with the 101–111 constants.
     */
    public void openGallery(View view) {
        startActivityForResult(CropImage.getPickImageChooserIntent(
                mCurrentActivity,
                mCurrentActivity.getString(R.string.pick_image_intent_chooser_title),
                /* includeCamera = */ false,
                /* includeDocuments = */ false), 200);
    }

    private void startCropImageActivity(Uri uri) {
        // A padding ratio of 0 starts the crop window over the whole image, and the 640×640
        // minimum stops smaller crops. The result returns under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri).setInitialCropWindowPaddingRatio(0f).setMinCropResultSize(640, 640).start(mCurrentActivity);
    }

    /**
     * Asks for read-storage access before cropping the picked mediaUri. A grant starts the crop; a
     * permanent denial opens the settings dialog, which returns as SETTINGS_CROP_REQUEST_CODE; any
     * other denial shows a dialog whose "yes" runs this check again.
     */
    private void checkExternalStoragePermission() {
        Dexter.withContext(mCurrentActivity)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startCropImageActivity(mediaUri);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            settingsManager.showDialog(
                                    SETTINGS_CROP_REQUEST_CODE,
                                    R.string.permission_denied_title,
                                    R.string.permission_storage_settings);
                        } else {
                            new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(R.string.permission_denied_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkExternalStoragePermission();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(mCurrentActivity, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing without showing a custom rationale lets the system permission
                        // prompt appear right away.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Shows the no-camera toast when no camera is present, but goes on to the permission check in
     * either case.
     */
    public void takePhoto(View view) {
        if (!checkCameraHardware()) {
            Toast.makeText(mCurrentActivity, R.string.no_camera, Toast.LENGTH_LONG).show();
        }

        checkCameraPermissions(PHOTO_CAPTURE_REQUEST_CODE, SETTINGS_PHOTO_REQUEST_CODE);
    }

    public void takeVideo(View view) {
        if (!checkCameraHardware()) {
            Toast.makeText(mCurrentActivity, R.string.no_camera, Toast.LENGTH_LONG).show();
        }

        checkCameraPermissions(VIDEO_CAPTURE_REQUEST_CODE, SETTINGS_VIDEO_REQUEST_CODE);
    }

    private boolean checkCameraHardware() {
        if (mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            return true;
        else
            return false;
    }

    /**
     * Requests camera and write-storage access, then launches the capture for the given request
     * code. A permanent denial routes through the settings dialog with settingsRequestCode;
     * onSameThread delivers the listener callbacks on the calling thread.
     */
    private void checkCameraPermissions(final int mediaCaptureRequestCode, final int settingsRequestCode) {
        Dexter.withContext(mCurrentActivity)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            openCameraIntent(mediaCaptureRequestCode);
                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            settingsManager.showDialog(settingsRequestCode, R.string.permission_denied_title, R.string.permission_camera_settings);
                        } else {
                            new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(R.string.permission_denied_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkCameraPermissions(mediaCaptureRequestCode, settingsRequestCode);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(mCurrentActivity, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Builds an image or video capture intent from the request code and launches it only when some
     * app can handle it. Otherwise nothing happens and no result arrives.
     */
    private void openCameraIntent(int mediaCaptureRequestCode) {
        Intent intent = new Intent(mediaCaptureRequestCode == ConversationActivity.PHOTO_CAPTURE_REQUEST_CODE ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);

        if (intent.resolveActivity(mCurrentActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File mediaFile = null;

            if (mediaCaptureRequestCode == ConversationActivity.PHOTO_CAPTURE_REQUEST_CODE) {
                try {
                    mediaFile = getOutputMediaFile();
                } catch (IOException ex) {
                    Log.e(TAG, "Error occurred while creating the File");
                }

                // Continue only if the File was successfully created
                if (mediaFile != null) {
                    // mediaUri is set before launch because the photo result handler reads no data
                    // from the returned intent; it previews this FileProvider URI, which the
                    // camera app has written to.
                    mediaUri = FileProvider.getUriForFile(mCurrentActivity, "com.obroria.jelly.provider", mediaFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
                }
            } else {
                // Video extras ask for low quality (0), cap the size at 19769472 bytes and cap the
                // duration at 900 seconds. The recorded URI comes back in the result intent.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 19769472L);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 900);
            }

            startActivityForResult(intent, mediaCaptureRequestCode);
        }
    }

    /**
     * Creates an empty, uniquely named JPEG in the app's external Pictures directory.
     * createTempFile appends random digits after the "IMG_" timestamp prefix, so files created
     * within the same second do not collide.
     */
    private File getOutputMediaFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = mCurrentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Deletes every file in the app's external Pictures directory, including captured photos, when
     * the activity is destroyed; the directory itself is kept.
     */
    private void deleteExternalStoragePrivateFiles() {
        // Get path for the file on external storage.  If external
        // storage is not currently mounted this will fail.
        File directory = mCurrentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory != null && directory.isDirectory()) {
            File[] tmpFiles = directory.listFiles();
            for (File tmpFile : tmpFiles) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Starts resolving mediaUri to a file path, whose result arrives in PickiTonCompleteListener,
     * and switches the input area into preview mode. For video, the container is shown later, only
     * when the player is ready.
     */
    private void previewMedia(boolean isImage) {
        pickiT.getPath(mediaUri, Build.VERSION.SDK_INT);

        updateSendButtonVisibility();
        btnClosePreview.setVisibility(View.VISIBLE);
        cameraMenu.setVisibility(View.GONE);

        if (isImage) {
            imgPreview.setVisibility(View.VISIBLE);
            videoPreviewContainer.setVisibility(View.GONE);
        } else {
            imgPreview.setVisibility(View.GONE);
        }
    }

    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
        if (wasSuccessful) {
            mediaFile = new File(path);

            if (isImage(mediaUri)) {
                Glide.with(mCurrentActivity).load(mediaFile).into(imgPreview);
            } else {
                // Releases the previous player and puts the play button back into its paused state
                // before the new video is built.
                if (videoPreview != null) {
                    videoPreview.release();
                    btnPlayPreview.setTag("pause");
                    btnPlayPreview.setImageResource(R.drawable.ic_play_arrow_black_36dp);
                }
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, getString(R.string.app_name));

                MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri);
                videoPreview = (new SimpleExoPlayer.Builder(this)).build();
                videoPreview.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady,
                                                     int playbackState) {
                        // The container becomes visible only once the player reports READY, so a
                        // video that cannot be prepared never shows an empty player.
                        if (playbackState == Player.STATE_READY) {
                            // Active playback.
                            if (videoPreviewContainer.getVisibility() != View.VISIBLE) {
                                videoPreviewContainer.setVisibility(View.VISIBLE);
                            }

                        } else if (playbackState == Player.STATE_ENDED) {
                            // Playback has completed
                            btnPlayPreview.setTag("pause");
                            // Pausing and rewinding to 0 lets the next tap on the replay icon
                            // start the clip again from the beginning.
                            videoPreview.setPlayWhenReady(false);
                            videoPreview.seekTo(0);
                            btnPlayPreview.setImageResource(R.drawable.ic_replay_black_48dp);
                        }
                    }
                });
                // Attaches the new player to the layout's PlayerView, which then shows its frames
                // and controls.
                PlayerView playerView = findViewById(R.id.exoplayer);
                playerView.setPlayer(videoPreview);
                videoPreview.prepare(videoSource);
                videoPreview.setPlayWhenReady(false);
            }
        }
    }

    @Override
    public void PickiTonProgressUpdate(int progress) {

    }

    @Override
    public void PickiTonStartListener() {

    }

    private boolean isImage(Uri uri) {
        // An image is any MIME type starting with "image"; upload and the 2094 response both use
        // this to choose between the image and video paths.
        String mimeType = getMimeType(uri);

        return mimeType.startsWith("image");
    }

    /**
     * Content URIs ask the ContentResolver; any other URI falls back to guessing from the file
     * extension in its path.
     */
    private String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = mCurrentActivity.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }

        return mimeType;
    }

    /**
     * Gives the extension used for the upload URL: derived from the resolver's MIME type for
     * content URIs, or taken from the path otherwise.
     */
    private String getExtension(Uri uri) {
        String extension;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = mCurrentActivity.getContentResolver();

            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }

        return extension;
    }

    /**
     * Returns the input area to its idle state: drops all staged media and location data, sets the
     * message type back to "text", hides the previews, and undoes every control that upload
     * disabled and greyed out. It runs after a successful send, after an oversized video, and from
     * the close button.
     */
    public void clearMediaPreview(View view) {
        mediaUri = null;
        mediaFile = null;
        scaledBytes = null;
        thumbBase64 = null;
        shareLocation = null;
        currentMessageType = "text";

        // update send button visibility
        updateSendButtonVisibility();
        btnClosePreview.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
        imgPreview.setVisibility(View.GONE);
        videoPreviewContainer.setVisibility(View.GONE);
        imgPreview.setImageDrawable(null);
        if (videoPreview != null) {
            videoPreview.release();
        }
        toolbar.setEnabled(true);
        msgInputText.setEnabled(true);
        msgSendButton.setEnabled(true);
        btnClosePreview.setEnabled(true);
        btnPlayPreview.setEnabled(true);
        msgSendButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_background)));
        btnClosePreview.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray_blue)));
        btnPlayPreview.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
    }

    public void playVideoPreview(View view) {
        // The tag records the current state: "play" means the video is playing, so a tap pauses it
        // and shows the play icon; any other value starts playback and shows the pause icon.
        if (view.getTag().equals("play")) {
            btnPlayPreview.setTag("pause");
            videoPreview.setPlayWhenReady(false);
            btnPlayPreview.setImageResource(R.drawable.ic_play_arrow_black_36dp);
        } else {
            btnPlayPreview.setTag("play");
            videoPreview.setPlayWhenReady(true);
            btnPlayPreview.setImageResource(R.drawable.ic_pause_black_36dp);
        }
    }

    /**
     * Decodes mediaFile to fit within size×size with CENTER_INSIDE, which keeps the aspect ratio
     * and never upscales. For example, 4000×3000 at 1280 becomes 1280×960, and at 300 becomes
     * 300×225. Both caches are skipped, so each call decodes fresh.
     */
    private void scaleDown(int size, SimpleTarget<Bitmap> simpleTarget) {
        // scale image
        Glide.with(mCurrentActivity)
                .asBitmap()
                .load(mediaFile)
                .apply(RequestOptions.overrideOf(size)
                        .downsample(DownsampleStrategy.CENTER_INSIDE)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(simpleTarget);
    }

    private byte[] convertBitmapToByteArray(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 gives the least compression; the size comes only from the scaling done
        // before this call.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        return baos.toByteArray();
    }

    private String convertBitmapToBase64(Bitmap bm) {
        byte[] jpgBytes = convertBitmapToByteArray(bm);

        // Base64.DEFAULT inserts line breaks into the encoded text; that text is what sendMessage
        // receives as the thumbnail.
        return Base64.encodeToString(jpgBytes, Base64.DEFAULT);
    }

    /**
     * Locks the input controls, shows the progress bar and prepares the payload. It then requests
     * an upload URL, whose 2094 response continues in onAPIResponse. Controls stay locked until
     * clearMediaPreview runs after a successful send, or unlockMediaControls after a failure.
     */
    private void upload() {
        toolbar.setEnabled(false);
        msgInputText.setEnabled(false);
        msgSendButton.setEnabled(false);
        btnClosePreview.setEnabled(false);
        btnPlayPreview.setEnabled(false);
        msgSendButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disable_transparent)));
        btnClosePreview.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disable_transparent)));
        btnPlayPreview.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disable_transparent)));

        progressBar.setVisibility(View.VISIBLE);

        if (isImage(mediaUri)) {
            currentMessageType = "image";
            // The two scalings are nested so the 300-pixel thumbnail exists before the 1280-pixel
            // body is built and the "jpg" upload URL is requested.
            scaleDown(Const.THUMB_WIDTH, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull final Bitmap thumbnail, @Nullable Transition<? super Bitmap> transition) {
                    thumbBase64 = convertBitmapToBase64(thumbnail);
                    scaleDown(Const.LARGE_WIDTH, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            scaledBytes = convertBitmapToByteArray(bitmap);
                            // get a url for s3 from api
                            ProfileModel profileModel = new ProfileModel();
                            profileModel.setActivity(mCurrentActivity);
                            profileModel.getChatUploadUrl(Const.REQUEST_GET_UPLOAD_URL, "jpg");
                        }
                    });
                }
            });
        } else {
            // Integer division by 1024 twice: 31,457,280 bytes gives 30720 KB and then 30, which
            // passes; 32,505,856 bytes gives 31744 and then 31, which is rejected.
            long fileSize = mediaFile.length() / 1024;
            // check if file is not larger than 30 MB
            if (fileSize / 1024 > 30) {
                clearMediaPreview(null);
                Toast.makeText(mCurrentActivity, R.string.error_video_size, Toast.LENGTH_LONG).show();
                return;
            }

            currentMessageType = "video";

            // scale down
            scaleDown(Const.THUMB_WIDTH, new SimpleTarget<Bitmap>() {
                // The video path builds only a thumbnail through Glide and uploads the original
                // file, asking for an upload URL with the file's own extension.
                @Override
                public void onResourceReady(@NonNull final Bitmap thumbnail, @Nullable Transition<? super Bitmap> transition) {
                    thumbBase64 = convertBitmapToBase64(thumbnail);
                    String extension = getExtension(mediaUri);
                    // get upload url for s3 from api
                    ProfileModel profileModel = new ProfileModel();
                    profileModel.setActivity(mCurrentActivity);
                    profileModel.getChatUploadUrl(Const.REQUEST_GET_UPLOAD_URL, extension);
                }
            });
        }
    }

    /**
     * Undoes what upload locked after a failed upload or send and tells the user. The staged media
     * stays, so the send button tries again and the close button drops it.
     */
    private void unlockMediaControls() {
        toolbar.setEnabled(true);
        msgInputText.setEnabled(true);
        msgSendButton.setEnabled(true);
        btnClosePreview.setEnabled(true);
        btnPlayPreview.setEnabled(true);
        msgSendButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_background)));
        btnClosePreview.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray_blue)));
        btnPlayPreview.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        progressBar.setVisibility(View.GONE);
        Toast.makeText(mCurrentActivity, R.string.error_general, Toast.LENGTH_LONG).show();
    }

    /**
     * Uploads the pre-scaled JPEG bytes; the downloadUrl from the 2094 response becomes the
     * message's image URL.
     */
    private void uploadJPGToS3(String uploadUrl, final String downloadUrl, final String key) {
        // upload with okhttp
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), scaledBytes);

        sendRequestToS3(requestBody, uploadUrl, downloadUrl, "image/jpg", key);
    }

    /**
     * Streams the original file with its own MIME type. No download URL is passed, so the message
     * carries only the key and the thumbnail.
     */
    private void uploadToS3(String uploadUrl, final String key) {

        String mimeType = getMimeType(mediaUri);
        RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType), mediaFile);

        sendRequestToS3(requestBody, uploadUrl, null, mimeType, key);
    }

    /**
     * PUTs the body to the presigned upload URL with a matching Content-Type. OkHttp runs the
     * callbacks on a background thread, so UI work is posted back with runOnUiThread.
     */
    private void sendRequestToS3(RequestBody requestBody, String uploadUrl, final String downloadUrl, String mimeType, final String key) {
        Request request = new Request.Builder()
                .url(uploadUrl)
                .method("PUT", requestBody)
                .addHeader("Content-Type", mimeType)
                .build();

        // A new client per upload with 5-minute connect, read and write timeouts, leaving time for
        // large video files.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // callbacks run on a background thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unlockMediaControls();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 continues to sendMessage; any other status unlocks the staged
                // media for another try, as a failed request does.
                response.close();
                if (response.code() == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage(thumbBase64, key, downloadUrl, null);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unlockMediaControls();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens MapsActivity marked with PARENT "chat"; the picked location comes back under
     * OPEN_MAP_REQUEST_CODE in the LOCATION extra.
     */
    public void shareLocation(View view) {
        Intent intentMaps = new Intent(getApplication(), MapsActivity.class);
        intentMaps.putExtra("PARENT", "chat");
        startActivityForResult(intentMaps, OPEN_MAP_REQUEST_CODE);
    }

    private void previewMap(String location) {
        // A null or empty location changes nothing. Otherwise the location is staged, the send
        // button and close button are shown, and a static map image for it is loaded into the
        // preview.
        if (location != null && !location.isEmpty()) {
            shareLocation = location;

            // update send button visibility
            updateSendButtonVisibility();
            btnClosePreview.setVisibility(View.VISIBLE);
            imgPreview.setVisibility(View.VISIBLE);
            videoPreviewContainer.setVisibility(View.GONE);

            String url = String.format(Const.GOOGLE_STATIC, shareLocation);
            Glide.with(mCurrentActivity)
                    .load(url)
                    .into(imgPreview);
        }
    }

    /**
     * Builds the gift adapter once the list arrives and makes this activity its click listener; on
     * an error the gift row stays without an adapter.
     */
    private void retrieveGifts() {
        MainApplication.getInstance().getChatService().readGifts(new CallBack<List<GiftModel>, Object>() {
            @Override
            public void onSuccess(List<GiftModel> result) {
                GiftsAdapter giftsAdapter = new GiftsAdapter(mCurrentActivity, result);
                giftsAdapter.setClickListener(ConversationActivity.this);
                giftsRecyclerView.setAdapter(giftsAdapter);
            }

            @Override
            public void onError(Object error) {

            }
        });
    }

    /**
     * Toggles the gift row and scrolls to the end, like openCameraMenu.
     */
    private void showGifts() {
        if (giftsRecyclerView.getVisibility() == View.VISIBLE) {
            giftsRecyclerView.setVisibility(View.GONE);
        } else {
            giftsRecyclerView.setVisibility(View.VISIBLE);
        }
        recyclerView.smoothScrollToPosition(adapter.getItemCount());
    }

    public void openGifts(View view) {
        // Without a subscription, the purchase screen opens instead; a RESULT_OK return under
        // PURCHASE_GIFT_REQUEST_CODE then shows the gifts.
        if (MainApplication.getInstance().checkSubscription()) {
            showGifts();
        } else {
            Intent purchaseIntent = new Intent(mCurrentActivity, PurchaseActivity.class);
            mCurrentActivity.startActivityForResult(purchaseIntent, PURCHASE_GIFT_REQUEST_CODE);
        }
    }

    @Override
    public void giftClicked(View view, GiftModel gift) {
        currentMessageType = "gift";
        String url = String.format(Const.GIFTS_STATIC, gift.getBase());
        sendMessage(null, null, url, gift.getBase());
    }

    /**
     * Shared by video and audio calls: when every permission is granted it opens VideoCallActivity
     * with the call type. A permanent denial routes to settings with the given request code and
     * message; any other denial offers to ask again.
     */
    private void checkVideoCallPermissions(final String[] permissions, final String callType, final int settingsRequestCode, final int settingsMessage) {
        Dexter.withContext(mCurrentActivity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            Intent callIntent = new Intent(mCurrentActivity, VideoCallActivity.class);
                            callIntent.putExtra("profileId", profileId);
                            callIntent.putExtra("subjectId", friendId);
                            callIntent.putExtra("type", callType);
                            startActivity(callIntent);
                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            settingsManager.showDialog(settingsRequestCode, R.string.permission_denied_title, settingsMessage);
                        } else {
                            new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                                    .setTitle(R.string.permission_denied_title)
                                    .setMessage(R.string.permission_denied_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkVideoCallPermissions(permissions, callType, settingsRequestCode, settingsMessage);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(mCurrentActivity, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    public void startVideoCall(View view) {
        // Requires a subscription and an online friend. Without a subscription it opens the
        // purchase screen, and a RESULT_OK return calls this method again with a null view.
        if (MainApplication.getInstance().checkSubscription()) {
            // check if friend is online
            MainApplication.getInstance().getChatService().readPresenceByUser(profileId, friendId, new CallBack<Boolean, Object>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        checkVideoCallPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, "videocall", ConversationActivity.SETTINGS_VIDEO_CALL_REQUEST_CODE, R.string.permission_video_call_settings);
                    } else {
                        Toast.makeText(mCurrentActivity, R.string.friend_not_online, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Object error) {

                }
            });
        } else {
            Intent purchaseIntent = new Intent(mCurrentActivity, PurchaseActivity.class);
            mCurrentActivity.startActivityForResult(purchaseIntent, PURCHASE_VIDEO_CALL_REQUEST_CODE);
        }
    }

    public void startAudioCall(View view) {
        // Same flow as startVideoCall, but without the camera permission and with the "audiocall"
        // type and the audio request codes.
        if (MainApplication.getInstance().checkSubscription()) {
            // check if friend is online
            MainApplication.getInstance().getChatService().readPresenceByUser(profileId, friendId, new CallBack<Boolean, Object>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        checkVideoCallPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, "audiocall", ConversationActivity.SETTINGS_AUDIO_CALL_REQUEST_CODE, R.string.permission_audio_call_settings);
                    } else {
                        Toast.makeText(mCurrentActivity, R.string.friend_not_online, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Object error) {

                }
            });
        } else {
            Intent purchaseIntent = new Intent(mCurrentActivity, PurchaseActivity.class);
            mCurrentActivity.startActivityForResult(purchaseIntent, PURCHASE_AUDIO_CALL_REQUEST_CODE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Deletes PickiT's temporary file before going back, since onDestroy skips that
                // step only during configuration changes.
                pickiT.deleteTemporaryFile();
                onBackPressed();
                break;
            case R.id.action_report:
                CatalogModel catalogModel = new CatalogModel(mCurrentActivity);
                // Loads the report-reason catalog; response 2030 in onAPIResponse opens the reason
                // dialog.
                catalogModel.get("report_reason", "id", Const.REQUEST_CATALOG);
                break;
            case R.id.action_block:
                showBlockAlert();
                break;
            case R.id.action_delete:
                showDeleteConversationAlert();
                break;
        }

        return true;
    }

    /**
     * Shows the reasons as single-choice items with none preselected. OK blocks the friend with
     * the chosen reason id, and OK with no choice blocks nothing. Response 2092 then finishes the
     * activity.
     */
    private void showReportReasonAlert(final List<CatalogModel> reportReasonList) {
        // clear selected report
        selectedReportReason = null;

        List<String> reportReasonStringList = new ArrayList<>();
        for (CatalogModel reportReasonItem : reportReasonList) {
            reportReasonItem.setActivity(mCurrentActivity);
            reportReasonStringList.add(getStringByIdName(mCurrentActivity, reportReasonItem.getCode()));
        }

        new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                .setTitle(R.string.report_reason)
                .setSingleChoiceItems(reportReasonStringList.toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedReportReason = reportReasonList.get(which);
                    }
                })
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedReportReason != null) {
                            ProfileModel profileModel = new ProfileModel();
                            profileModel.setActivity(mCurrentActivity);
                            profileModel.block(Const.REQUEST_BLOCK, friendId, selectedReportReason.getId());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Confirms a block without a reason; the 2092 response finishes the activity.
     */
    private void showBlockAlert() {
        new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                .setTitle(R.string.block)
                .setMessage(R.string.block_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProfileModel profileModel = new ProfileModel();
                        profileModel.setActivity(mCurrentActivity);
                        profileModel.block(Const.REQUEST_BLOCK, friendId, null);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Deletes the conversation for both ids and finishes only on success; an error leaves the
     * screen open.
     */
    private void showDeleteConversationAlert() {
        new MaterialAlertDialogBuilder(mCurrentActivity, R.style.AlertDialogTheme)
                .setTitle(R.string.delete_conversation)
                .setMessage(R.string.delete_conversation_body)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainApplication.getInstance().getChatService().deleteConversation(profileId, friendId, new CallBack<Object, Object>() {
                            @Override
                            public void onSuccess(Object o) {
                                finish();
                            }

                            @Override
                            public void onError(Object parameter) {

                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The icon tint mirrors the enabled state: fab_background when enabled, gray_light when
     * disabled.
     */
    private void enableButton(MaterialButton button, boolean enable) {
        button.setEnabled(enable);
        button.setIconTintResource(enable ? R.color.fab_background : R.color.gray_light);
    }

    /**
     * A match shows a larger title without the subtitle and enables every action button; no match
     * reverses both.
     */
    private void updateChatInterface(boolean isMatch) {
        // update activity title
        if (isMatch) {
            nameAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            findViewById(R.id.subtitle).setVisibility(View.GONE);
        } else {
            nameAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
        }
        // buttons
        enableButton(findViewById(R.id.emojiBtn), isMatch);
        enableButton(findViewById(R.id.cameraBtn), isMatch);
        enableButton(findViewById(R.id.locationBtn), isMatch);
        enableButton(findViewById(R.id.giftsBtn), isMatch);
        enableButton(findViewById(R.id.videoCallBtn), isMatch);
        enableButton(findViewById(R.id.audioCallBtn), isMatch);

    }

    @Override
    public void onAPIResponse(int responseCode, final String responseBody) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            switch (responseCode) {
                case Const.REQUEST_PROFILE_GET:
                    final ProfileModel profileModel = objectMapper.readValue(responseBody, ProfileModel.class);
                    // Any non-null match value counts as a match; it decides the button state and
                    // whether sending also sends a like.
                    isMatch = profileModel.getIsMatch() != null;
                    updateChatInterface(isMatch);
                    profileModel.setActivity(mCurrentActivity);
                    String nameAgeStr = Functions.makeDisplayName(profileModel.getDisplayName(), profileModel.getFullName(), profileModel.getAge(), profileModel.getBirthDate());
                    nameAge.setText(nameAgeStr);
                    adapter.setFriendName(nameAgeStr);
                    // set profile image
                    if (profileModel.getMedia() != null && profileModel.getMedia().getUrls() != null && profileModel.getMedia().getUrls().getMedium() != null) {
                        Glide.with(mCurrentActivity).load(profileModel.getMedia().getUrls().getMedium()).into(imageProfile);
                        Glide.with(mCurrentActivity).load(profileModel.getMedia().getUrls().getMedium()).into(chatImageProfile);
                    }
                    // set profile catalogues
                    CatalogListModel catalogues = new SessionManager(mCurrentActivity).getCatalogues();
                    if (catalogues != null) {
                        // interests
                        createInterestChips(catalogues, profileModel);
                        // extra preferences
                        setExtraPreferences(catalogues, profileModel);
                    }

                    // Chained so that the receipt dates and deletionDate are set before the first
                    // page is requested inside the bubble-colour callback. If either step fails,
                    // no messages are loaded.
                    MainApplication.getInstance().getChatService().getOwnChat(profileId, friendId, new CallBack<LastMessageModel, Object>() {
                        @Override
                        public void onSuccess(LastMessageModel chat) {
                            adapter.setReceivingDate(chat.getReceivingDate());
                            adapter.setReadingDate(chat.getReadingDate());
                            deletionDate = chat.getDeletionDate();
                            // check subscription perk
                            MainApplication.getInstance().checkSubscriptionPerk("bubbleColor", new CallBack<Boolean, Object>() {
                                @Override
                                public void onSuccess(Boolean enabled) {
                                    SessionManager sessionManager = new SessionManager(mCurrentActivity);
                                    ProfileModel currentProfile = sessionManager.getProfile();
                                    PurchaseModel purchaseModel = sessionManager.getSubscription();
                                    // Each side's custom bubble colour applies only if the perk is
                                    // enabled and that side is subscribed: the user through the
                                    // stored subscription, the friend through the profile flag.
                                    boolean enableSubBubbleColor = enabled && purchaseModel.isSubscribed();
                                    boolean enableSubFriendBubbleColor = enabled && profileModel.getIsSubscribed();
                                    adapter.setBubbleColor(enableSubBubbleColor, currentProfile.getBubbleColor());
                                    adapter.setFriendBubbleColor(enableSubFriendBubbleColor, profileModel.getBubbleColor());
                                    // load the first page of messages
                                    retrievePage(null, deletionDate);
                                }

                                @Override
                                public void onError(Object parameter) {
                                }
                            });
                        }

                        @Override
                        public void onError(Object parameter) {
                        }
                    });
                    break;
                case Const.REQUEST_GET_UPLOAD_URL:
                    // The response maps uploadUrl, downloadUrl and key. It is routed by the staged
                    // media type, so mediaUri must still point at the file that upload prepared.
                    final Map<String, String> uploadUrl = objectMapper.readValue(responseBody, new TypeReference<HashMap<String, String>>() {
                    });

                    if (isImage(mediaUri)) {
                        uploadJPGToS3(uploadUrl.get("uploadUrl"), uploadUrl.get("downloadUrl"), uploadUrl.get("key"));
                    } else {
                        uploadToS3(uploadUrl.get("uploadUrl"), uploadUrl.get("key"));
                    }

                    break;
                case Const.REQUEST_LIKE:
                    // The like response body is parsed as a boolean; any text other than "true"
                    // (ignoring case) disables the chat actions, and later sends keep liking.
                    isMatch = Boolean.parseBoolean(responseBody);
                    updateChatInterface(isMatch);
                    break;
                case Const.REQUEST_BLOCK:
                    finish();
                    break;
                case Const.REQUEST_CATALOG:
                    // Parses the catalogs and passes only the report_reason list to the dialog.
                    final CatalogListModel catalogListModel = objectMapper.readValue(responseBody, CatalogListModel.class);
                    catalogListModel.setActivity(mCurrentActivity);
                    showReportReasonAlert(catalogListModel.get("report_reason"));
                    break;
                default:
                    break;
            }
        } catch (JsonProcessingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200 && resultCode == RESULT_OK) {
            // Keeps the picked URI so the permission path can crop it later, after the storage
            // permission has been granted.
            mediaUri = CropImage.getPickImageResultUri(mCurrentActivity, data);

            // reading the picked uri may need the storage permission
            if (CropImage.isReadExternalStoragePermissionsRequired(mCurrentActivity, mediaUri)) {
                checkExternalStoragePermission();
            } else {
                startCropImageActivity(mediaUri);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A cancelled crop leaves the earlier preview state as it was; only a successful crop
            // replaces mediaUri and previews it.
            if (resultCode == RESULT_OK) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                mediaUri = result.getUri();

                previewMedia(true);
            }
        } else if (requestCode == SETTINGS_CROP_REQUEST_CODE) {
            // Back from settings, the crop runs only if read access has now been granted.
            if (ContextCompat.checkSelfPermission(mCurrentActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mediaUri);
            } else {
                Toast.makeText(ConversationActivity.this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PHOTO_CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            // The photo was written to the mediaUri chosen in openCameraIntent, so the result
            // intent is not read.
            previewMedia(true);
        } else if (requestCode == VIDEO_CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            // save video URI
            mediaUri = data.getData();

            // Video capture returns its own URI in the result data, which replaces mediaUri before
            // the preview.
            previewMedia(false);
        } else if (requestCode == SETTINGS_PHOTO_REQUEST_CODE || requestCode == SETTINGS_VIDEO_REQUEST_CODE) {
            if ((ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                // Settings returns for photo and video are mapped back to their capture request
                // codes.
                openCameraIntent(requestCode == SETTINGS_PHOTO_REQUEST_CODE ? PHOTO_CAPTURE_REQUEST_CODE : VIDEO_CAPTURE_REQUEST_CODE);
            } else {
                Toast.makeText(ConversationActivity.this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == OPEN_MAP_REQUEST_CODE && resultCode == RESULT_OK) {
            // The type is set before previewMap, so it is "location" even when the returned
            // location is empty and nothing is staged.
            currentMessageType = "location";
            String location = data.getStringExtra("LOCATION");

            previewMap(location);
        } else if (requestCode == SETTINGS_VIDEO_CALL_REQUEST_CODE) {
            // Back from settings, the video call starts only if the camera, record-audio and
            // modify-audio-settings permissions are all granted.
            if ((ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
                Intent callIntent = new Intent(mCurrentActivity, VideoCallActivity.class);
                callIntent.putExtra("profileId", profileId);
                callIntent.putExtra("subjectId", friendId);
                callIntent.putExtra("type", "videocall");
                startActivity(callIntent);
            } else {
                Toast.makeText(ConversationActivity.this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == SETTINGS_AUDIO_CALL_REQUEST_CODE) {
            // The audio call needs only the two audio permissions.
            if ((ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mCurrentActivity, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
                Intent callIntent = new Intent(mCurrentActivity, VideoCallActivity.class);
                callIntent.putExtra("profileId", profileId);
                callIntent.putExtra("subjectId", friendId);
                callIntent.putExtra("type", "audiocall");
                startActivity(callIntent);
            } else {
                Toast.makeText(ConversationActivity.this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PURCHASE_GIFT_REQUEST_CODE) {
            // After a successful purchase, the action that was blocked by the subscription check
            // is carried out again.
            if (resultCode == RESULT_OK) {
                showGifts();
            }
        } else if (requestCode == PURCHASE_VIDEO_CALL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startVideoCall(null);
            }
        } else if (requestCode == PURCHASE_AUDIO_CALL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startAudioCall(null);
            }
        }
    }

}
