/*
 * Sets up process-wide services when the app starts and exposes them through a single static
 * instance. onCreate registers foreground tracking, creates the ChatService, the message
 * notification channel and the Firebase database handle, and installs the loading adapter and
 * Google-style emoji. Other code reaches the instance via getInstance to queue Volley requests
 * under a tag, log analytics events, check subscription state and perks, and record which
 * conversation is open. setActiveConversationId builds that conversation id from the session's
 * profile id and a friend id.
 */
package com.obroria.jelly;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.billy.android.loading.Gloading;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.obroria.jelly.chat.ChatService;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.interfaces.LastMessagesListener;
import com.obroria.jelly.utils.loading.GlobalAdapter;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.googlecompat.GoogleCompatEmojiProvider;

public class MainApplication extends Application {

    public static final String TAG = MainApplication.class.getSimpleName();
    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static MainApplication instance;
    private RequestQueue requestQueue;
    private DatabaseReference lastMessagesPath;
    private ChildEventListener lastMessagesListener;
    private LastMessagesListener messagesListener;
    /**
     * Written by AppLifecycleObserver on process start and stop.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;
    private Integer profileId, friendId;
    private FirebaseDatabase database;
    private String activeConversationId;
    private ChatService chatService;
    public boolean IS_REFRESHING_TOKEN = false;

    @Override
    public void onCreate() {
        super.onCreate();

        AppLifecycleObserver appObserver = new AppLifecycleObserver();
        // Observes the whole process, so the flag changes only when the app as a whole enters or
        // leaves the foreground, not on each activity switch.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appObserver);

        instance = this;
        chatService = new ChatService();

        createNotificationChannel();

        database = FirebaseDatabase.getInstance();

        Gloading.initDefault(new GlobalAdapter());

        // init EmojiCompat with Google Emoji
        EmojiCompat.Config config = new BundledEmojiCompatConfig(this).setReplaceAll(true);
        final EmojiCompat compat = EmojiCompat.init(config);
        EmojiManager.install(new GoogleCompatEmojiProvider(compat));

    }

    public static synchronized MainApplication getInstance() {
        return instance;
    }

    public ChatService getChatService() {
        return chatService;
    }

    /**
     * Passes the perk lookup to ChatService and forwards its success value or error unchanged to
     * the caller's callback.
     */
    public void checkSubscriptionPerk(String perkKey, CallBack<Boolean, Object> callBack) {
        getChatService().readSubscriptionPerk(perkKey, new CallBack<Boolean, Object>() {
            @Override
            public void onSuccess(Boolean bool) {
                callBack.onSuccess(bool);
            }

            @Override
            public void onError(Object message) {
                callBack.onError(message);
            }
        });
    }

    public boolean checkSubscription() {
        //Check subscription status
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        // Reads the subscription flag kept by SessionManager and returns it as is.
        Boolean status = sessionManager.getSubscription().isSubscribed();
        if (status) {
            return true;
        }
        return false;
    }

    /**
     * profileId is the signed-in user's id, read from the session on each call; a null id throws
     * in the unboxing of the check below.
     */
    public void setActiveConversationId(Integer id, LastMessagesListener messagesListener) {
        profileId = new SessionManager(getApplicationContext()).getProfile().getId();
        friendId = id;
        this.messagesListener = messagesListener;
        // Both ids must be positive; otherwise no conversation is active and the id is cleared.
        if (profileId > 0 && friendId > 0) {
            // The smaller id comes first so both users get the same id: profile 12 with friend 5
            // gives 5_12.
            if (profileId < friendId)
                activeConversationId = profileId + "_" + friendId;
            else
                activeConversationId = friendId + "_" + profileId;
        } else {
            activeConversationId = null;
        }
    }

    public RequestQueue getRequestQueue() {
        // Built lazily on first use, from the application context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty tag falls back to TAG, so requests added without a tag can all be cancelled
        // with cancelPendingRequest(TAG).
        req.setTag(tag.isEmpty() ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, "");
    }

    public void cancelPendingRequest(Object tag) {
        // If no request was ever queued, the queue does not exist and there is nothing to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    private void loadConfig() {
    }

    public void logFirebaseEvent(String title) {
        // The title serves as event name, item id and item name, with content type fixed to page.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, title);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "page");
        mFirebaseAnalytics.logEvent(title, bundle);
    }

    private void createNotificationChannel() {
        // Notification channels exist from API 26; below that nothing is created.
        if (Build.VERSION.SDK_INT >= 26) {
            // Create a channel.
            NotificationChannel mChannel;

            String channelId = "jelly_channel_id";
            String channelName = "Messages";
            String channelDescription = "Channel for notification messages";
            int channelImportance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(channelId, channelName, channelImportance);
            mChannel.setDescription(channelDescription);
            mChannel.enableVibration(true);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run after the base context is attached and before other classes load, so classes in
        // secondary dex files can be found on older Android versions.
        MultiDex.install(this);
    }


}
