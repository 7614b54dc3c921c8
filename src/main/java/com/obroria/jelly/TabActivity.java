/*
 * Runs the app's main tabbed screen. Four fragments share one container, and the bottom bar hides
 * the visible one and shows the chosen one; `active` records which is visible and survives
 * recreation through a saved-state key. Click handlers that take a View read the subject from the
 * view's tag, then either forward to a fragment or start another activity. While resumed, the
 * activity is registered as a chat notifier and keeps the Firebase listener handles the chat
 * service returns, releasing them in onPause and starting an idle timer. Touches refresh online
 * presence, and incoming call messages under a minute old open the call screen.
 */
package com.obroria.jelly;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import com.facebook.login.LoginManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.obroria.jelly.chat.ChatFragment;
import com.obroria.jelly.chat.ChatService;
import com.obroria.jelly.chat.ConversationActivity;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.firebase.FirebaseRequestModel;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.online.OnLineFragment;
import com.obroria.jelly.profile.ProfileFragment;
import com.obroria.jelly.profile.UserProfileActivity;
import com.obroria.jelly.swipe.SwipeFragment;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.BottomNavigationBehavior;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Implements ChatNotifier so the chat service can push message events here between onResume and
 * onPause.
 */
public class TabActivity extends BaseActivity implements ChatService.ChatNotifier{

    private final String TAG = "TabActivity";

    /**
     * Values stored under "CURRENT_FRAGMENT"; onSaveInstanceState writes one and onCreate maps it
     * back to a fragment field.
     */
    private final static String SWIPE = "SWIPE";
    private final static String ONLINE = "ONLINE";
    private final static String CHAT = "CHAT";
    private final static String PROFILE = "PROFILE";

    /**
     * New fragment objects are built with each activity instance, so after recreation `active`
     * must be re-pointed from saved state, not carried over.
     */
    private SwipeFragment swipeFragment = new SwipeFragment();
    private OnLineFragment onLineFragment = new OnLineFragment();
    private ChatFragment chatFragment = new ChatFragment();
    private ProfileFragment profileFragment = new ProfileFragment();
    /**
     * One manager is used for every hide, show and add transaction in this activity.
     */
    private FragmentManager fm = getSupportFragmentManager();
    /**
     * Starts on the swipe tab, which is also the result when saved state is missing or holds an
     * unknown name.
     */
    private BaseFragment active = swipeFragment;

    /**
     * Set in onCreate to the most recently created activity; getInstance returns null until then.
     */
    private static TabActivity instance;
    /**
     * Handles returned by startChatListeners in onResume and passed back to
     * removeFireBaseListeners in onPause, so both calls must stay paired.
     */
    private List<FirebaseRequestModel> firebaseRequestModelList = new ArrayList<>();

    public static synchronized TabActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so vector drawables referenced from resources can load while
        // the layout inflates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        instance = this;

        // An unrecognised name falls to the default case and leaves `active` on the swipe
        // fragment.
        if (savedInstanceState != null && savedInstanceState.getString("CURRENT_FRAGMENT") != null) {
            String currentFragmentName = savedInstanceState.getString("CURRENT_FRAGMENT");

            switch (currentFragmentName) {
                case SWIPE:
                    active = swipeFragment;
                    break;
                case ONLINE:
                    active = onLineFragment;
                    break;
                case CHAT:
                    active = chatFragment;
                    break;
                case PROFILE:
                    active = profileFragment;
                    break;
                default:
                    break;
            }
        }

        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The cast requires the navigation view's parent to be a CoordinatorLayout; otherwise it
        // throws ClassCastException.
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) navigation.getLayoutParams();

        layoutParams.setBehavior(new BottomNavigationBehavior());

        // Each fragment gets the activity reference held by BaseActivity before it is added to the
        // container.
        profileFragment.setActivity(mCurrentActivity);
        chatFragment.setActivity(mCurrentActivity);
        onLineFragment.setActivity(mCurrentActivity);
        swipeFragment.setActivity(mCurrentActivity);

        // All four fragments are added hidden and then only the active one is shown, so exactly
        // one tab is visible. The tags "1" to "4" match the bottom menu order. The first replaces,
        // so fragments the system restored on recreation are not left beside the new ones.
        fm.beginTransaction().replace(R.id.frame_container, profileFragment, String.valueOf(4)).hide(profileFragment).commit();
        fm.beginTransaction().add(R.id.frame_container, chatFragment, String.valueOf(3)).hide(chatFragment).commit();
        fm.beginTransaction().add(R.id.frame_container, onLineFragment, String.valueOf(2)).hide(onLineFragment).commit();
        fm.beginTransaction().add(R.id.frame_container, swipeFragment, String.valueOf(1)).hide(swipeFragment).commit();
        // A separate transaction shows only the chosen fragment; commits run in the order they
        // were made, so it comes after the four hides.
        fm.beginTransaction().show(active).commit();

        // The notification token is registered again on every creation, including recreation after
        // rotation.
        new SessionManager(mCurrentActivity).registerNotificationToken();

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID.randomUUID().toString();

        Log.d("UID", androidId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If `active` matches none of these types, no key is written and the next onCreate falls
        // back to the swipe tab.
        if (active instanceof SwipeFragment) {
            outState.putString("CURRENT_FRAGMENT", SWIPE);
        } else if (active instanceof OnLineFragment) {
            outState.putString("CURRENT_FRAGMENT", ONLINE);
        } else if (active instanceof ChatFragment) {
            outState.putString("CURRENT_FRAGMENT", CHAT);
        } else if (active instanceof ProfileFragment) {
            outState.putString("CURRENT_FRAGMENT", PROFILE);
        }

        super.onSaveInstanceState(outState);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each case hides the current fragment and shows the chosen one in one transaction,
            // then moves `active`; returning true lets the bar mark the item selected, and false
            // for any other id leaves the selection as it was.
            switch (item.getItemId()) {
                case R.id.navigation_swipe:
                    fm.beginTransaction().hide(active).show(swipeFragment).commit();
                    active = swipeFragment;

                    return true;
                case R.id.navigation_online:
                    fm.beginTransaction().hide(active).show(onLineFragment).commit();
                    active = onLineFragment;

                    return true;
                case R.id.navigation_chat:
                    fm.beginTransaction().hide(active).show(chatFragment).commit();
                    active = chatFragment;

                    return true;
                case R.id.navigation_profile:
                    fm.beginTransaction().hide(active).show(profileFragment).commit();
                    active = profileFragment;

                    return true;
            }

            return false;
        }
    };

    /**
     * The view argument is never read, which lets onActivityResult call this with null; it signs
     * out of Facebook and Firebase, finishes, then drops the push token and clears the session.
     */
    public void logout(View view) {
        LoginManager.getInstance().logOut();

        FirebaseAuth.getInstance().signOut();
        mCurrentActivity.finish();

        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        sessionManager.disassociateRegistrationToken();
        sessionManager.logoutUser();
    }

    public void editProfile(View view) {
        profileFragment.editProfile(view);
    }

    public void openProfileImages(View view) {
        profileFragment.openImageManager(view, null);
    }

    public void openPublicImages(View view) {
        profileFragment.openImageManager(view, "public");
    }

    /**
     * The tag may be a ProfileModel or an Integer: a tag of 42 gives 42, a null tag gives null,
     * and any other type throws ClassCastException.
     */
    private Integer getSubjectId(View view) {
        if (view.getTag() instanceof ProfileModel) {
            return ((ProfileModel) view.getTag()).getId();
        }

        return ((Integer) view.getTag());
    }

    public void viewProfile(View view) {
        final Integer profileId = getSubjectId(view);

        Intent intent = new Intent(TabActivity.this, UserProfileActivity.class);
        intent.putExtra("PROFILE_ID", profileId);

        startActivity(intent);

        Log.i(TAG, "Click user online id: " + profileId);
    }

    /**
     * The tag must be a ProfileModel; the conversation opens only after the reading date is
     * stored, and nothing happens if that call fails.
     */
    public void openChat(View view) {
        final ProfileModel friend = (ProfileModel) view.getTag();
        ProfileModel profile = new SessionManager(mCurrentActivity).getProfile();

        MainApplication.getInstance().getChatService().updateReadingDate(friend, profile, new CallBack<Object, Object>() {
            @Override
            public void onSuccess(Object object) {
                Intent intent = new Intent(mCurrentActivity, ConversationActivity.class);
                intent.putExtra("FRIEND_ID", friend.getId());
                startActivity(intent);

                Log.i(TAG, "Click user online id: " + friend.getId());
            }

            @Override
            public void onError(Object object) {}
        });
    }

    public void openPreferences(View view) {
        Intent intent = new Intent(TabActivity.this, SearchActivity.class);
        // Starts the search screen for a result with request code 0 and custom enter and exit
        // animations.
        startActivityForResult(intent, 0, ActivityOptions.makeCustomAnimation(this, R.anim.animation, R.anim.animation2).toBundle());
    }

    public void openProfile(View view) {
        profileFragment.openImageManager(view, null);
    }

    public void searchMore(View view) {
        swipeFragment.searchMore(view);
    }

    public void acceptProfile(View target) {
        Integer subjectId = getSubjectId(target);
        ProfileModel profile = new ProfileModel();
        profile.setActivity(TabActivity.this);

        // The profile leaves the pending list even when the id is null or not positive; the like
        // request is sent only for a positive id, so a tag of 0 just removes the entry.
        chatFragment.removeProfileFromPendingList(subjectId);

        if (null != subjectId && subjectId > 0) {
            profile.like(Const.REQUEST_LIKE, subjectId);
        }

        Log.d(TAG, "ACEPTADO");
    }

    public void rejectProfile(View target) {
        Integer subjectId = getSubjectId(target);
        ProfileModel profile = new ProfileModel();
        profile.setActivity(TabActivity.this);

        // Same order as acceptProfile: remove from the pending list first, then send a dislike
        // only for a positive id.
        chatFragment.removeProfileFromPendingList(subjectId);

        if (null != subjectId && subjectId > 0) {
            profile.dislike(Const.REQUEST_DISLIKE, subjectId);
        }

        Log.d(TAG, "RECHAZADO");
    }

    public void swipeDislike() {
        swipeFragment.dislike();
    }

    public void swipeLike() {
        swipeFragment.like();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Only a result for the configuration request that carries LOGOUT triggers logout. Any
        // other result, including that request with a null intent, goes only to the visible
        // fragment.
        if (requestCode == Const.CONFIGURATION_ACTIVITY && returnedIntent != null) {
            String stringExtra = returnedIntent.getStringExtra("LOGOUT");

            if ("LOGOUT".equals(stringExtra)) {
                logout(null);
            }
        } else {
            active.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }

    @Override
    public void onAPIResponse(int requestCode, String result) {
        // Every API response reaches all four fragments whichever tab is visible, so each must
        // check requestCode to ignore responses that are not its own.
        onLineFragment.onAPIResponse(requestCode, result);
        profileFragment.onAPIResponse(requestCode, result);
        swipeFragment.onAPIResponse(requestCode, result);
        chatFragment.onAPIResponse(requestCode, result);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ProfileModel profile = new SessionManager(mCurrentActivity).getProfile();

        // Registering the notifier and starting listeners here, and undoing both in onPause,
        // limits chat events to while this screen is in the foreground.
        MainApplication.getInstance().getChatService().addChatNotifier(this);
        firebaseRequestModelList = MainApplication.getInstance().getChatService().startChatListeners(profile.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();

        ProfileModel profile = new SessionManager(mCurrentActivity).getProfile();

        MainApplication.getInstance().getChatService().removeChatNotifier(this);
        MainApplication.getInstance().getChatService().removeFireBaseListeners(firebaseRequestModelList);
        // Starts the idle timer for the signed-in profile; it runs after the listeners are
        // removed.
        MainApplication.getInstance().getChatService().startIdleTimer(profile.getId());
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        ProfileModel profile = new SessionManager(mCurrentActivity).getProfile();
        // Every touch anywhere on the screen refreshes the user's last-online presence.
        MainApplication.getInstance().getChatService().updateLastOnlinePresence(profile.getId());
    }

    @Override
    public void notifyChatEvent(LastMessageModel messageModel, boolean updated) {
        // Messages without a type are ignored before anything else is checked.
        if (null == messageModel.getType()) {
            return;
        }

        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        if ("newMessage".equals(messageModel.getAction())) {
            // Opens a call only for a videocall or audiocall with a session id that is under 60000
            // ms old: sent at 1,000,000 and seen at 1,045,000 gives 45,000 and opens it; seen at
            // 1,070,000 gives 70,000 and is skipped.
            if ((messageModel.getType().equals("videocall") || messageModel.getType().equals("audiocall"))
                    && null != messageModel.getSessionId()
                    && (currentTimeMillis - messageModel.getSendingDate()) < 60000) {
                ProfileModel profile = new SessionManager(mCurrentActivity).getProfile();

                Intent intent = new Intent(this, VideoCallActivity.class);
                // NEW_TASK lets this intent start the call screen even when it is launched from a
                // chat callback.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("profileId", profile.getId());
                // The message's id is passed as the other party in the call, next to the signed-in
                // profile's id.
                intent.putExtra("subjectId", messageModel.getId());
                intent.putExtra("type", messageModel.getType());
                intent.putExtra("sessionId", messageModel.getSessionId());

                startActivity(intent);
            }
        }
    }

    /**
     * Chat errors and deleted-message events are both accepted and ignored here.
     */
    @Override
    public void notifyChatError(DatabaseError error) {}

    @Override
    public void notifyDeletedChatEvent(LastMessageModel messageModel) {}
}
