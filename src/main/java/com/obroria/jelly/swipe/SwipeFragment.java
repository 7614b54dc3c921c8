/*
 * Drives a swipeable card deck of nearby profiles and the like, dislike, undo and message actions
 * on it. Opening the view reads a device location, saves it as search preferences, and the reply
 * to that save starts a browse at level 0. Each browse reply, dispatched to onAPIResponse by
 * request code, either builds a new deck and adapter or appends the page to the existing one.
 * deckProfiles and the adapter's spots are kept in the same order, so a card position maps to a
 * profile. A null adapter marks that the next page starts a fresh deck; onActivityResult sets it
 * for a new name search.
 */
package com.obroria.jelly.swipe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.billy.android.loading.Gloading;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSizeDp;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.chat.ConversationActivity;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.model.BrowseModel;
import com.obroria.jelly.model.PreferencesModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.model.Spot;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.Functions;
import com.obroria.jelly.utils.SessionManager;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.Duration;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SwipeFragment extends BaseFragment implements CardStackListener {
    public static final String TAG = SwipeFragment.class.getSimpleName();
    /**
     * Level sent to browse: reset to 0 after a preference update or a new name search, raised by
     * searchMore, and replaced by the level each browse reply reports.
     */
    private int currentLevel = 0;
    private CardStackView cardStackView;
    private CardStackLayoutManager manager;
    /**
     * Null until the first browse reply of a deck; while null, the next reply clears the deck and
     * builds a new adapter instead of paginating.
     */
    private CardStackAdapter adapter;
    /**
     * Most recently parsed page; paginate reads it through createSpots so only that page's spots
     * are appended.
     */
    private BrowseModel profileList;
    /**
     * Every profile of the current deck, pages appended in arrival order, index-aligned with the
     * adapter's spots.
     */
    private final List<ProfileModel> deckProfiles = new ArrayList<>();
    /**
     * Profile of the card that last appeared; openChat uses it as the chat partner.
     */
    private ProfileModel currentProfile;
    private TextView nameAge;
    private View view;
    /**
     * Signed-in user's profile from the session; it issues browse, like and dislike requests and
     * supplies fallback coordinates.
     */
    private ProfileModel profile;
    private LinearLayout contentProfile;
    private Gloading.Holder loadingHolder;
    /**
     * Posts the delayed loading overlay from search; a successful browse reply removes its pending
     * callbacks.
     */
    private Handler loadingHandler = new Handler();
    /**
     * Empty means no name filter, and is sent to browse as null.
     */
    private String searchName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_swipe, container, false);

        MaterialButton searchButton = view.findViewById(R.id.search_preferences_btn);
        IconicsDrawable menuIconic = new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_search).size(IconicsSizeDp.dp(24));
        searchButton.setIcon(menuIconic);

        nameAge = view.findViewById(R.id.nameAge);


        View centralLayoutView = view.findViewById(R.id.central_layout);
        // Wraps the central layout so loading and success states are shown over it.
        loadingHolder = Gloading.getDefault().wrap(centralLayoutView);

        cardStackView = (CardStackView) view.findViewById(R.id.card_stack_view);
        // With no item animator, adapter changes such as appended pages are applied without
        // RecyclerView's item animations.
        cardStackView.setItemAnimator(null);
        // Created with this fragment as listener so swipe callbacks arrive here; it is only
        // attached to the view in initialize, after the first browse reply.
        manager = new CardStackLayoutManager(mCurrentActivity, this);
        contentProfile = view.findViewById(R.id.contentProfile);
        // Returning true consumes every touch on the profile area, so it does not reach the views
        // beneath it.
        contentProfile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        profile = sessionManager.getProfile();
        // Starts the chain location, then preference save, then browse; the deck appears only
        // after that chain's browse reply.
        getCurrentLocationAndSearch();

        return view;
    }

    /**
     * Shows loading, settles on a location or null, and hands it to saveLocation, which leads to
     * the search.
     */
    private void getCurrentLocationAndSearch() {
        loadingHolder.showLoading();

        final LocationManager mLocationManager = (LocationManager) mCurrentActivity.getSystemService(Context.LOCATION_SERVICE);

        final boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off no permission is requested; saveLocation(null) falls back to the
        // profile's stored coordinates.
        if (!isGPSEnabled && !isNetworkEnabled) {
            saveLocation(null);
            return;
        }

        // Asks for fine location; granting reads the last known fixes, denial passes null on.
        Dexter.withContext(mCurrentActivity).withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                Location location = null;

                if (isNetworkEnabled) {
                    // getLastKnownLocation requires a location permission, so fine or coarse is
                    // checked again before each read.
                    if (ContextCompat.checkSelfPermission(mCurrentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mCurrentActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // The GPS reading, when available, takes the place of the network one
                if (isGPSEnabled) {
                    if (ContextCompat.checkSelfPermission(mCurrentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mCurrentActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        // A null GPS fix keeps the network reading rather than discarding it.
                        if (gpsLocation != null) {
                            location = gpsLocation;
                        }
                    }
                }

                saveLocation(location);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                saveLocation(null);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // Proceeds with the system request without showing any rationale screen first.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * The loading overlay is posted 500 ms later, so a reply arriving sooner, say after 200 ms,
     * removes it before it ever shows.
     */
    private void search(String name, int level) {
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingHolder.showLoading();
            }
        }, 500);

        // The reply comes back to onAPIResponse under REQUEST_BROWSE.
        profile.browse(Const.REQUEST_BROWSE, name, level);
    }

    /**
     * Builds search preferences with coordinates and sends them; the reply to that update resets
     * the level and starts the browse.
     */
    private void saveLocation(Location location) {
        PreferencesModel preferences = new PreferencesModel();
        preferences.setActivity(mCurrentActivity);

        // A zero latitude or longitude counts as no fix; for example latitude 0.0 with any
        // longitude uses the profile's stored pair instead.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            Log.d(TAG, String.format("getCurrentLocation(%f, %f)", location.getLatitude(), location.getLongitude()));

            preferences.setLatitude(location.getLatitude());
            preferences.setLongitude(location.getLongitude());
        } else {
            preferences.setLatitude(profile.getLatitude());
            preferences.setLongitude(profile.getLongitude());
        }

        preferences.update(Const.REQUEST_UPDATE_SEARCH_PREFERENCES);

        SessionManager sessionManager = new SessionManager(mCurrentActivity);
        // The same preferences are also kept in the session.
        sessionManager.setSearchPreferences(preferences);
    }

    /**
     * The View argument is not used; it moves one level further and searches with the current name
     * filter.
     */
    public void searchMore(View view) {
        currentLevel += 1;
        search(searchName.isEmpty() ? null : searchName, currentLevel);
    }

    @Override
    public void onAPIResponse(int reqCode, String result) {

        switch (reqCode) {
            case Const.REQUEST_BROWSE : {
                ObjectMapper mapper = new ObjectMapper();
                try {

                    // Without an attached activity the reply is dropped unparsed and no view is
                    // touched.
                    if (mCurrentActivity == null) {
                        return;
                    }

                    BrowseModel profileList = mapper.readValue(result, BrowseModel.class);
                    // The server's level replaces the local one, so a later searchMore counts up
                    // from what the server reported.
                    this.currentLevel = profileList.getLevel();

                    // The next-level prompt shows only on level 0 with a short page; for example
                    // limit 20 and 12 results makes it visible, 20 results hides it.
                    if (currentLevel == 0 && profileList.getResult().size() < profileList.getLimit()) {
                        view.findViewById(R.id.next_level_layout).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.next_level_layout).setVisibility(View.GONE);
                    }

                    // The first page starts a new deck; later pages are appended to it in order, as
                    // their cards are. The stack shows while the deck has cards not yet swiped.
                    if (adapter == null) {
                        deckProfiles.clear();
                    }
                    deckProfiles.addAll(profileList.getResult());
                    // With an adapter, the deck is compared with the top position; 30 profiles and
                    // top at 25 leaves it visible. A fresh deck shows whenever the page has any
                    // result.
                    if (deckProfiles.size() > (adapter == null ? 0 : manager.getTopPosition())) {
                        contentProfile.setVisibility(View.VISIBLE);
                        cardStackView.setVisibility(View.VISIBLE);
                    } else {
                        contentProfile.setVisibility(View.GONE);
                        cardStackView.setVisibility(View.GONE);
                    }

                    // Must be stored before paginate, because createSpots reads this field to
                    // build the appended spots.
                    this.profileList = profileList;
                    if (adapter == null) {
                        // Built from this page alone, then the manager and adapter are attached
                        // and the buttons wired; after a new name search this runs again for the
                        // rebuilt deck.
                        adapter = new CardStackAdapter(createSpotsFromBrowse(profileList));
                        setupCardStackView();
                        setupButton(view);
                    } else {
                        paginate();
                    }

                    // Cancels a loading overlay still pending from search before marking the load
                    // as finished.
                    loadingHandler.removeCallbacksAndMessages(null);
                    loadingHolder.showLoadSuccess();
                } catch (IOException e) {
                    // A parse failure only logs; the deck and loading state stay as they were.
                    Log.e(TAG, e.getMessage());
                }
            } break;
            case Const.REQUEST_UPDATE_SEARCH_PREFERENCES : {
                // Saved preferences restart the search from level 0 with the current name filter.
                currentLevel = 0;
                search(searchName.isEmpty() ? null : searchName, currentLevel);
            } break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "screen_swipe", this.getClass().getSimpleName());
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {

    }

    @Override
    public void onCardSwiped(Direction direction) {
        // A swipe makes undo available again, with its active colour, until the next rewind.
        FloatingActionButton undo_button = view.findViewById(R.id.undo_button);
        undo_button.setClickable(true);

        undo_button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.browse_undo)));
        undo_button.getDrawable().setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.browse_undo), PorterDuff.Mode.SRC_IN);

        Log.d("CardStackView", "onCardSwiped: p = " + manager.getTopPosition() + " - " + adapter.getItemCount());
        // The top position has already moved past the swiped card, so the swiped spot is one
        // before it; swiping the first card gives top 1 and spot 0.
        int num = manager.getTopPosition() - 1;

        int id = adapter.getSpots().get(num).getId();

        // Right sends a like; anything else sends a dislike, and initialize allows only horizontal
        // swipes, so that is Left.
        if (direction.name().toLowerCase().equals("right")) {
            profile.like(0, id);
        } else {
            profile.dislike(0, id);
        }
        // Load the next page when five cards remain
        if (manager.getTopPosition() == adapter.getItemCount() - 5) {
            // With 20 cards the next page is requested when the top reaches 15; the equality check
            // fires at that single count.
            search(searchName.isEmpty() ? null : searchName, currentLevel);
        }

    }

    @Override
    public void onCardAppeared(View view, int position) {
        // A position past deckProfiles has no profile to show, so the stack and profile area are
        // hidden.
        if (position < deckProfiles.size()) {

            // Positions count across all appended pages, as the deck does.
            currentProfile = deckProfiles.get(position);

            // The shown name is built from display name, full name, age and birth date together.
            nameAge.setText(Functions.makeDisplayName(currentProfile.getDisplayName(), currentProfile.getFullName(), currentProfile.getAge(), currentProfile.getBirthDate()));

            contentProfile.setVisibility(View.VISIBLE);
            cardStackView.setVisibility(View.VISIBLE);
        } else {
            contentProfile.setVisibility(View.GONE);
            cardStackView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCardDisappeared(View view, int position) {
        // When the last spot leaves, for example position 19 of 20, the stack and profile area are
        // hidden.
        if (position + 1 >= adapter.getSpots().size()) {
            contentProfile.setVisibility(View.GONE);
            cardStackView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCardCanceled() {

    }

    @Override
    public void onCardRewound() {

    }

    private void setupCardStackView() {
        initialize();
    }

    /**
     * Swipes the top card left by code; the swipe then runs through onCardSwiped like a manual one
     * and sends the dislike.
     */
    public void dislike() {
        SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                .setDirection(Direction.Left)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(new AccelerateInterpolator())
                .build();
        manager.setSwipeAnimationSetting(setting);
        cardStackView.swipe();
    }

    /**
     * Swipes the top card right by code; onCardSwiped then sends the like.
     */
    public void like() {
        SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                .setDirection(Direction.Right)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(new AccelerateInterpolator())
                .build();
        manager.setSwipeAnimationSetting(setting);
        cardStackView.swipe();
    }

    /**
     * Without a subscription the purchase screen opens with request code 19091, and a successful
     * result returns to openChat through onActivityResult.
     */
    public void sendDirectMessage() {
        if (MainApplication.getInstance().checkSubscription()) {
            openChat();
        } else {
            Intent intent = new Intent(mCurrentActivity, PurchaseActivity.class);
            mCurrentActivity.startActivityForResult(intent, 19091);
        }
    }

    /**
     * Does nothing until some card has appeared; otherwise the reading date is updated first and
     * the conversation opens only after that succeeds, with errors ignored.
     */
    private void openChat() {
        if (currentProfile != null) {
            SessionManager sessionManager = new SessionManager(mCurrentActivity);
            ProfileModel thisProfile = sessionManager.getProfile();

            MainApplication.getInstance().getChatService().updateReadingDate(currentProfile, thisProfile, new CallBack<Object, Object>() {
                @Override
                public void onSuccess(Object result) {
                    Intent intent = new Intent(mCurrentActivity, ConversationActivity.class);
                    intent.putExtra("FRIEND_ID", currentProfile.getId());
                    startActivity(intent);
                    Log.i(TAG, "Click user id: " + currentProfile.getId());
                }

                @Override
                public void onError(Object result) {

                }
            });
        }
    }

    /**
     * Sets icons and click handlers for the four action buttons; it runs each time a new deck's
     * adapter is built.
     */
    private void setupButton(View view) {
        FloatingActionButton undo_button = (FloatingActionButton) view.findViewById(R.id.undo_button);
        FloatingActionButton dislike_button = (FloatingActionButton) view.findViewById(R.id.dislike_button);
        FloatingActionButton message_button = (FloatingActionButton) view.findViewById(R.id.message_button);
        FloatingActionButton like_button = (FloatingActionButton) view.findViewById(R.id.like_button);

        undo_button.setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_replay));
        dislike_button.setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_clear));
        message_button.setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_email));
        like_button.setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_check));

        undo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo brings the last swiped card back from the bottom, then disables itself, so
                // only one rewind is possible per swipe.
                RewindAnimationSetting setting = new RewindAnimationSetting.Builder()
                        .setDirection(Direction.Bottom)
                        .setDuration(Duration.Normal.duration)
                        .setInterpolator(new DecelerateInterpolator())
                        .build();
                manager.setRewindAnimationSetting(setting);
                cardStackView.rewind();

                undo_button.setClickable(false);

                undo_button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.browse_undo_disabled)));
                undo_button.getDrawable().setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.browse_undo_disabled), PorterDuff.Mode.SRC_IN);
            }
        });

        dislike_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dislike();
            }
        });

        like_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });

        message_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDirectMessage();
            }
        });

        // The message button is hidden when the direct-message perk check returns false; on error
        // it stays visible.
        MainApplication.getInstance().checkSubscriptionPerk("directMessages", new CallBack<Boolean, Object>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!result) {
                    message_button.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Object result) {

            }
        });
    }

    /**
     * Configures stacking, three visible cards, horizontal swipes and both automatic and manual
     * swiping, then attaches the manager before the adapter.
     */
    private void initialize() {
        manager.setStackFrom(StackFrom.None);
        manager.setVisibleCount(3);
        manager.setTranslationInterval(8.0f);
        manager.setScaleInterval(0.95f);
        manager.setSwipeThreshold(0.3f);
        manager.setMaxDegree(20.0f);
        manager.setDirections(Direction.HORIZONTAL);
        manager.setCanScrollHorizontal(true);
        manager.setCanScrollVertical(true);
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
        manager.setOverlayInterpolator(new LinearInterpolator());
        cardStackView.setLayoutManager(manager);
        cardStackView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = cardStackView.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Builds a new spot list of cloned old spots plus the latest page's spots, so the old list
     * given to the diff shares no Spot instances with the new one. The adapter receives the new
     * list before the diff is dispatched, so its notifications match its contents.
     */
    private void paginate() {
        List<Spot> old = adapter.getSpots();
        List<Spot> baru = new ArrayList<>();
        for (Spot spot : old) {
            baru.add((Spot) spot.clone());
        }
        baru.addAll(createSpots());
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new SpotDiffCallback(old, baru));
        adapter.setSpots(baru);
        result.dispatchUpdatesTo(adapter);
    }

    /**
     * Empty until a page has been parsed, so paginate then appends nothing.
     */
    private List<Spot> createSpots() {
        if (this.profileList != null) {
            return createSpotsFromBrowse(this.profileList);
        }

        return new ArrayList<>();
    }

    /**
     * One spot per result, in result order, keeping spots aligned with deckProfiles; a missing
     * medium or thumb URL becomes an empty string.
     */
    private List<Spot> createSpotsFromBrowse(BrowseModel profileList) {
        List<Spot> spots = new ArrayList<>();

        for (ProfileModel profileModel : profileList.getResult()) {
            String fileNormalUrl = "",
                    fileThumbUrl = "";

            if (profileModel.getMedia() != null && profileModel.getMedia().getUrls() != null && profileModel.getMedia().getUrls().getMedium() != null) {
                fileNormalUrl = profileModel.getMedia().getUrls().getMedium();
            }

            if (profileModel.getMedia() != null && profileModel.getMedia().getUrls() != null && profileModel.getMedia().getUrls().getThumb() != null) {
                fileThumbUrl = profileModel.getMedia().getUrls().getThumb();
            }
            Spot spot = new Spot(profileModel.getId(), fileNormalUrl, fileThumbUrl);

            spots.add(spot);
        }

        return spots;
    }

    /**
     * Only RESULT_OK is handled; other results leave the deck unchanged.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // A returned name starts a new search: the null adapter and fresh manager make the
            // next reply rebuild the deck from level 0.
            if (reqCode == 0) {

                searchName = intent.getStringExtra("NAME");
                adapter = null;
                manager = new CardStackLayoutManager(mCurrentActivity, this);
                currentLevel = 0;

                search(searchName.isEmpty() ? null : searchName, currentLevel);
            } else if (reqCode == 19091) {
                openChat();
            }
        }
    }
}
