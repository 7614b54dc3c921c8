/*
 * Renders a profile screen for either the signed-in user (profileId 0) or another user (any other
 * id), inside one fragment. onCreateView binds the views and starts a profile request, and every
 * server reply comes back through onAPIResponse, keyed by request code. A profile reply replaces
 * the shared profile field and calls displayProfile. displayProfile fills the text, asks for
 * profile and public images, and renders catalog-based sections from the session cache or from a
 * catalog request made once. setProfileId has to be called before the view is created, because
 * onCreateView picks the own-profile or other-user layout from profileId.
 */
package com.obroria.jelly.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSizeDp;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.chat.ConversationActivity;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.model.CatalogListModel;
import com.obroria.jelly.model.CatalogModel;
import com.obroria.jelly.model.Interest;
import com.obroria.jelly.model.MediaModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.Functions;
import com.obroria.jelly.utils.SessionManager;
import com.obroria.jelly.utils.customcomponent.JellySlideImageIndicator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProfileFragment extends BaseFragment {
    private TextView nameAge;
    private TextView lastOnline;
    private TextView country;
    private ViewPager profileImageSlide;
    private JellySlideImageIndicator imageIndicator;
    private MaterialCardView profileGalleryCard;
    /**
     * Six gallery slots, indexed 0 to 5; the image-public handler fills them with thumbnails, a
     * "more" icon or an "add" icon.
     */
    private ImageView[] publicImages = new ImageView[6];
    private ImageView onlineIcon;
    private TextView lookingFor;
    private ChipGroup interestGroup;
    private TextView bio;
    private CardView interestCard;
    private TextView lblBodyType;
    private TextView lblEthnicity;
    private TextView lblZodiacSign;
    private TextView lblEducation;
    private TextView lblLanguage;
    private TextView lblReligion;
    private ProfileModel profile;
    /**
     * Captured once in onCreateView, so every last-online label measures elapsed time from view
     * creation, not from when the reply arrives.
     */
    private Calendar currentDay;
    private View fragmentView;
    /**
     * Guard that limits requestCatalogs to one catalog request per fragment instance, even though
     * several render methods call it when a catalog is missing.
     */
    private boolean cataloguesRequested = false;
    /**
     * Request code passed to the activity when opening the profile editor; onActivityResult treats
     * any code other than 19091 as a reason to reload and redraw the profile.
     */
    private final int REQUEST_OPEN_EDIT_PROFILE = 1;
    private final int REQUEST_OPEN_IMAGE_MANAGER = 2;

    /**
     * Zero means "show the signed-in user's own profile"; any other value is the id of another
     * user to load from the server.
     */
    private Integer profileId = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With saved state present the method returns no view at all, so a restored instance shows
        // nothing and binds no fields.
        if (savedInstanceState != null)
            return null;
        // Setup any handles to view objects here
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        fragmentView = v;
        // The session gives the cached own profile: as a starting object for the own-profile
        // request, and for the ghost flag in the other-user branch.
        final SessionManager session = new SessionManager(mCurrentActivity);
        // The own-profile branch adds a 56dp bottom margin to the root and keeps the settings
        // button; the other-user branch installs a toolbar and hides the settings button and edit
        // FAB.
        if (profileId == 0) {
            // Own profile
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Needs the inflated root to carry FrameLayout.LayoutParams; a different parent layout
            // type would make this cast fail.
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, convertDpToPx(56, v.getResources().getDisplayMetrics()));
            MaterialButton btnConfig = (MaterialButton) v.findViewById(R.id.configuration_button);
            btnConfig.setIcon(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_settings).size(IconicsSizeDp.dp(24)));
            btnConfig.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                Intent i = new Intent(mCurrentActivity, ConfigurationActivity.class);
                // Started from the hosting activity with Const.CONFIGURATION_ACTIVITY, so the
                // result goes to the activity rather than to this fragment's onActivityResult
                // branches.
                getActivity().startActivityForResult(i, Const.CONFIGURATION_ACTIVITY);
                        }
                    }
            );

            // The cached session profile is used to issue the request; the server reply later
            // replaces this field in onAPIResponse and is saved back to the session.
            profile = session.getProfile();
            profile.get(Const.REQUEST_PROFILE_GET);
        } else {
            // Another user's profile
            Toolbar mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
            mCurrentActivity.setSupportActionBar(mToolbar);
            mCurrentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mCurrentActivity.setTitle("");
            v.findViewById(R.id.configuration_button).setVisibility(View.GONE);
            FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fabEditProfile);
            fab.setVisibility(View.GONE);
            profileGalleryCard = (MaterialCardView) v.findViewById(R.id.profileGalleryCard);
            final SpeedDialView fabMenu = (SpeedDialView) v.findViewById(R.id.fabLike);
            fabMenu.setVisibility(View.VISIBLE);

            // The other user's profile is only requested once the "ghost" perk check answers; if
            // it reports an error nothing is requested and the screen stays unfilled.
            MainApplication.getInstance().checkSubscriptionPerk("ghost", new CallBack<Boolean, Object>() {
                @Override
                public void onSuccess(Boolean response) {
                    // Ghost mode is passed as false only when the perk is granted, a subscription
                    // is active and the signed-in profile has isGhost set to true; in every other
                    // case it is passed as true.
                    boolean isGhostPerk = true;
                    if (response && MainApplication.getInstance().checkSubscription()) {
                        ProfileModel prof = session.getProfile();
                        if (prof.getIsGhost() != null && prof.getIsGhost() == true) {
                            isGhostPerk = false;
                        }
                    }
                    // A new ProfileModel is created because the request object is the other
                    // user's, not the cached own profile from the session.
                    profile = new ProfileModel();
                    profile.setActivity(mCurrentActivity);
                    profile.get(Const.REQUEST_PROFILE_GET, profileId, isGhostPerk);
                }

                @Override
                public void onError(Object error) {

                }
            });
        }
        // Consume touches on the profile content
        LinearLayout contentProfile = v.findViewById(R.id.contentProfile);
        // Returning true consumes every touch on the content area, so touches stop here and never
        // reach views drawn beneath it.
        contentProfile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;                             }
        });
        // Taking the current time here fixes the reference point that setOnlineLocation subtracts
        // from.
        currentDay = Calendar.getInstance();
        currentDay.setTimeInMillis(System.currentTimeMillis());
        nameAge = (TextView) v.findViewById(R.id.nameAge);
        lastOnline = (TextView) v.findViewById(R.id.lastOnline);
        onlineIcon = (ImageView) v.findViewById(R.id.onlineIcon);
        country = (TextView) v.findViewById(R.id.country);
        lookingFor = (TextView) v.findViewById(R.id.lookingFor);
        interestGroup = (ChipGroup) v.findViewById(R.id.interestGroup);
        bio = (TextView) v.findViewById(R.id.bio);
        interestCard = (CardView) v.findViewById(R.id.interestCard);
        profileImageSlide = v.findViewById(R.id.viewpager);
        imageIndicator = v.findViewById(R.id.imageIndicator);
        // The six gallery ImageViews are stored in order so that index i matches the i-th public
        // image in the server reply.
        publicImages[0] = v.findViewById(R.id.publicImage1);
        publicImages[1] = v.findViewById(R.id.publicImage2);
        publicImages[2] = v.findViewById(R.id.publicImage3);
        publicImages[3] = v.findViewById(R.id.publicImage4);
        publicImages[4] = v.findViewById(R.id.publicImage5);
        publicImages[5] = v.findViewById(R.id.publicImage6);
        lblBodyType = (TextView) v.findViewById(R.id.lblBodyType);
        lblEthnicity = (TextView) v.findViewById(R.id.lblEthnicity);
        lblZodiacSign = (TextView) v.findViewById(R.id.lblZodiac);
        lblEducation = (TextView) v.findViewById(R.id.lblEducation);
        lblLanguage = (TextView) v.findViewById(R.id.lblLanguage);
        lblReligion = (TextView) v.findViewById(R.id.lblReligion);
        return v;
    }
    /**
     * Rounds the density-scaled value; for example 56dp at a density of 2.0 becomes 112 pixels.
     */
    private int convertDpToPx( int dp, DisplayMetrics metrics){
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * Only called for another user's profile, after the profile reply arrives; the isAdded check
     * keeps it from touching resources when the fragment is detached.
     */
    private void setupFABLike(boolean isMatch) {
        if (isAdded()) {
            final SpeedDialView fabLike = fragmentView.findViewById(R.id.fabLike);
            fabLike.setMainFabClosedBackgroundColor(getResources().getColor(R.color.fab_background));
            fabLike.setMainFabOpenedBackgroundColor(getResources().getColor(R.color.fab_background));
            fabLike.setMainFabClosedDrawable(getResources().getDrawable(R.drawable.ic_add_black_48dp));
            fabLike.setMainFabClosedIconColor(getResources().getColor(R.color.white));

            // Like and dislike are applied through TabActivity's swipe methods before the profile
            // activity finishes, so the shown profile is assumed to be the one on top of the
            // browse deck.
            fabLike.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
                @Override
                public boolean onActionSelected(SpeedDialActionItem actionItem) {
                    fabLike.close();
                    if (actionItem.getId() == R.id.fab_button_dislike) {
                        TabActivity.getInstance().swipeDislike();
                        mCurrentActivity.finish();
                    } else if (actionItem.getId() == R.id.fab_button_like) {
                        TabActivity.getInstance().swipeLike();
                        mCurrentActivity.finish();
                    } else if (actionItem.getId() == R.id.fab_button_message) {
                        // Without a subscription the purchase screen opens with code 19091; a
                        // successful purchase returns to onActivityResult, which then sends the
                        // message.
                        if (MainApplication.getInstance().checkSubscription()) {
                            sendDirectMessage();
                            mCurrentActivity.finish();
                        } else {
                            Intent intent = new Intent(mCurrentActivity, PurchaseActivity.class);
                            mCurrentActivity.startActivityForResult(intent, 19091);
                        }
                    }
                    // Returning false makes the speed dial close after an action.
                    return false; // true to keep the Speed Dial open
                }
            });

            // When isMatch is false the menu shows dislike and like, plus message if the
            // directMessages perk is granted; when isMatch is true it shows message only.
            if (isMatch == false) {
                fabLike.addActionItem(
                        new SpeedDialActionItem.Builder(R.id.fab_button_dislike, R.drawable.ic_clear_black_24dp)
                                .setFabBackgroundColor(getResources().getColor(R.color.browse_dislike))
                                .setFabImageTintColor(getResources().getColor(R.color.white))
                                .create());
                fabLike.addActionItem(
                        new SpeedDialActionItem.Builder(R.id.fab_button_like, R.drawable.ic_check_black_24dp)
                                .setFabBackgroundColor(getResources().getColor(R.color.browse_like))
                                .setFabImageTintColor(getResources().getColor(R.color.white))
                                .create());
                // The perk reply arrives asynchronously, so the message action is added later, at
                // index 1, between dislike and like.
                MainApplication.getInstance().checkSubscriptionPerk("directMessages", new CallBack<Boolean, Object>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        // The fragment may have been detached while the perk check ran; adding the
                        // item then would need resources that are unavailable.
                        if (response && getActivity() != null && isAdded()) {
                            fabLike.addActionItem(
                                    new SpeedDialActionItem.Builder(R.id.fab_button_message, R.drawable.ic_email_black_24dp)
                                            .setFabBackgroundColor(getResources().getColor(R.color.browse_message))
                                            .setFabImageTintColor(getResources().getColor(R.color.white))
                                            .create(),1);

                        }
                    }

                    @Override
                    public void onError(Object error) {

                    }
                });
            } else {
                fabLike.addActionItem(
                        new SpeedDialActionItem.Builder(R.id.fab_button_message, R.drawable.ic_email_black_24dp)
                                .setFabBackgroundColor(getResources().getColor(R.color.browse_message))
                                .setFabImageTintColor(getResources().getColor(R.color.white))
                                .create());
            }
        }
    }
    /**
     * Updates the chat reading date first, then opens the conversation with FRIEND_ID set to the
     * displayed profile's id. If that update fails nothing opens and a message says so.
     */
    public void sendDirectMessage() {
        // With no profile loaded yet there is no target user, so the call does nothing.
        if (profile != null) {
            SessionManager session = new SessionManager(mCurrentActivity);
            ProfileModel ownProfile = session.getProfile();
            MainApplication.getInstance().getChatService().updateReadingDate(profile, ownProfile, new CallBack<Object, Object>() {
                @Override
                public void onSuccess(Object response) {
                    Intent intent = new Intent(mCurrentActivity, ConversationActivity.class);
                    intent.putExtra("FRIEND_ID", profile.getId());
                    mCurrentActivity.startActivity(intent);
                    Log.i(TAG, "Click user online id: " + profile.getId());
                }

                @Override
                public void onError(Object error) {
                    Toast.makeText(mCurrentActivity, R.string.error_general_try_again, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Must be set before onCreateView runs, because that method and the render methods read
     * profileId to choose own-profile or other-user behaviour.
     */
    public void setProfileId(int id){
        this.profileId = id;
    }

    /**
     * Runs only while the fragment is attached and a profile with an id is present; in any other
     * case the views keep their previous content.
     */
    private void displayProfile() {
        if (getActivity() != null && isAdded()) {
            if (profile != null && profile.getId() != null) {
                setNameAndAge();
                setImageProfile();
                // Renders the name, images, online state and location before the bio and the
                // catalog-based sections.
                setOnlineLocation();
                // An empty or null bio hides the bio view; a later reload with a bio shows it again.
                if (profile.getBio() == null || profile.getBio().isEmpty()) {
                    bio.setVisibility(View.GONE);
                } else {
                    bio.setText(getResources().getString(R.string.about_me) + ":\n" + profile.getBio());
                    bio.setVisibility(View.VISIBLE);
                }
                setCatalogues();
            }
        }
    }

    /**
     * Reports the screen to Firebase Analytics every time the fragment resumes, using the class's
     * simple name as the screen class.
     */
    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "ProfileModel", this.getClass().getSimpleName());
    }


    private void setNameAndAge() {
        // Functions.makeDisplayName builds the text from the display name, full name, age and
        // birth date.
        nameAge.setText(Functions.makeDisplayName(profile.getDisplayName(),profile.getFullName(), profile.getAge(), profile.getBirthDate()));
    }

    /**
     * Both calls are asynchronous; their replies return to onAPIResponse under the image-profile
     * and image-public request codes.
     */
    private void setImageProfile() {
        profile.getImage("profile", profileId, Const.REQUEST_PROFILE_TYPE_IMAGE_PROFILE);
        profile.getImage("public", profileId, Const.REQUEST_PROFILE_TYPE_IMAGE_PUBLIC);
    }

    /**
     * Your own profile is always shown as online; for other users the label and icon colour come
     * from the time since getLastOnlineDate, checked in seconds, minutes, hours and then days.
     */
    private void setOnlineLocation() {
        if (profileId == 0) {
            lastOnline.setText(R.string.online);
            onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        } else {
            if (profile.getLastOnlineDate() != null) {
                Calendar profileLastSeen = Calendar.getInstance();
                profileLastSeen.setTimeInMillis(profile.getLastOnlineDate().getTime());
                // A last-online date later than currentDay gives a negative count, which falls
                // into the under-five-seconds case and shows as online.
                long seconds = TimeUnit.SECONDS.convert(currentDay.getTimeInMillis() - profileLastSeen.getTimeInMillis(), TimeUnit.MILLISECONDS);
                // Under 5 seconds shows "online" and 5 to 59 seconds shows "recently", both with
                // the primary colour.
                if (seconds < 60) { // <60 seconds
                    if (seconds < 5) {
                        lastOnline.setText(R.string.online);
                        onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    } else {
                        lastOnline.setText(R.string.last_active_recently);
                        onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    // Here at least 60 seconds have passed, so minutes is at least 1; for example
                    // 90 seconds gives 1 minute and the single-minute label in primary colour,
                    // while 45 minutes gives the minutes label in yellow.
                    long minutes = TimeUnit.MINUTES.convert(currentDay.getTimeInMillis() - profileLastSeen.getTimeInMillis(), TimeUnit.MILLISECONDS);
                    if (minutes < 60) // 1 hour
                    {
                        if (minutes < 2) {
                            lastOnline.setText(R.string.last_active_minute);
                            onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                        } else {
                            // The placeholder is replaced as plain text, not through
                            // String.format, so the resource string has to contain the exact token
                            // shown.
                            lastOnline.setText(getString(R.string.last_active_minutes).replace("%1$d", "" + minutes));
                            onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.jelly_yellow), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        long hours = TimeUnit.HOURS.convert(currentDay.getTimeInMillis() - profileLastSeen.getTimeInMillis(), TimeUnit.MILLISECONDS);
                        // Under 2 hours shows the single-hour label in yellow; 2 to 23 hours shows
                        // the hours label in purple, for example 3 hours gives "3".
                        if (hours < 24) { // 1 Day
                            if (hours < 2) { // less than 2 hours
                                lastOnline.setText(R.string.last_active_hour);
                                onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.jelly_yellow), PorterDuff.Mode.SRC_IN);
                            } else {
                                lastOnline.setText(getString(R.string.last_active_hours).replace("%1$d", "" + hours));
                                onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.jelly_purple), PorterDuff.Mode.SRC_IN);
                            }
                        } else {
                            long days = TimeUnit.DAYS.convert(currentDay.getTimeInMillis() - profileLastSeen.getTimeInMillis(), TimeUnit.MILLISECONDS); // hace mas de 24 horas
                            // One full day, meaning 24 to 47 hours, shows "yesterday"; 2 to 19
                            // days shows the days label.
                            if (days < 2) {  // yesterday
                                lastOnline.setText(R.string.last_active_yesterday);
                                onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.jelly_purple), PorterDuff.Mode.SRC_IN);
                            } else {
                                if (days < 20) {  // menos de 20 dias
                                    lastOnline.setText(getString(R.string.last_active_days).replace("%1$d", "" + days));
                                    onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.jelly_purple), PorterDuff.Mode.SRC_IN);
                                } else {
                                    // From 20 days on the label becomes the raw date in
                                    // day-month-year form with a one- or two-digit month,
                                    // formatted with the US locale.
                                    SimpleDateFormat dt = new SimpleDateFormat("dd-M-yyyy", Locale.US);
                                    lastOnline.setText(dt.format(profile.getLastOnlineDate()));
                                    onlineIcon.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.jelly_purple), PorterDuff.Mode.SRC_IN);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Location falls back from region level 2 to region level 1 to country; if all three names
        // are null the previous country text stays unchanged.
        if (profile.getRegionLevel2() != null && profile.getRegionLevel2().getName() != null) {
            country.setText(profile.getRegionLevel2().getName());
        } else {
            if (profile.getRegionLevel1() != null && profile.getRegionLevel1().getName() != null) {
                country.setText(profile.getRegionLevel1().getName());
            } else {
                if (profile.getCountry() != null && profile.getCountry().getName() != null){
                    country.setText(profile.getCountry().getName());
                }
            }
        }
    }

    /**
     * Catalogs are read from the session cache; a full cache renders all four sections now, and a
     * missing cache starts the one-time request, whose reply renders them in onAPIResponse.
     */
    private void setCatalogues() {
        SessionManager session = new SessionManager(mCurrentActivity);
        CatalogListModel catalogs = session.getCatalogues();
        if (catalogs != null) {
            setUserLookingFor(catalogs);
            createInterestChips(catalogs);
            setExtraPreferences(catalogs);
            setPersonalInfo(catalogs);
        } else {
            requestCatalogs();
        }
    }

    /**
     * Once the flag is set no further request is sent by this instance, even if the reply never
     * arrives or fails to parse.
     */
    private void requestCatalogs() {
        if (!cataloguesRequested) {
            cataloguesRequested = true;
            // Grab only the profile info
            ArrayList<String> catalogNames = new ArrayList<>(Arrays.asList("looking_for", "interest", "extra_preference", "body_type", "ethnicity", "zodiac_sign", "education", "language", "religion", "height"));
            CatalogModel catalogService = new CatalogModel(mCurrentActivity);
            catalogService.get(catalogNames, Const.REQUEST_CATALOG);
        }
    }

    /**
     * profile.get("looking_for") is a bit mask; each option whose id shares a bit with it sets the
     * label, so with several matches the last matching option's name is the one shown.
     */
    private void setUserLookingFor(CatalogListModel catalogs) {
        List<CatalogModel> options = catalogs.get("looking_for");
        if (options != null && options.size() > 0) {
            String[] lookings = catalogs.toArray(options);
            int i;
            int look;
            for (i = 0; i < lookings.length; i++) {
                // Example: a mask of 6 with option ids 2, 4 and 8 matches 2 and 4, and the label
                // ends on the name of option 4.
                look = ((profile.get("looking_for") & options.get(i).getId()));
                if (look > 0) {
                    lookingFor.setText(options.get(i).getName());
                }
            }
        } else {
            requestCatalogs();
        }
    }

    @SuppressWarnings("ResourceType")
    private String getStringByIdName(Context context, String name) {
        Resources resources = context.getResources();
        final int resourceId = resources.getIdentifier(name, "string",
                context.getPackageName());
        return resources.getString(resourceId);
    }
    /**
     * Each catalog interest is compared with the user interest from the same group, and a chip is
     * added when the user's value has a bit in common with the interest id.
     */
    private void createInterestChips(CatalogListModel catalogs) {
        List<CatalogModel> interests = catalogs.get("interest");
        if (interests != null && interests.size() > 0) {
            List<Interest> userInterests = profile.getInterests();
            // Existing chips are removed first, so a reload after editing or a catalog reply does
            // not duplicate them.
            interestGroup.removeAllViews();
            for (CatalogModel interest : interests) {
                interest.setActivity(mCurrentActivity);
                for (Interest userInterest : userInterests) {
                    // Group ids are compared with ==, so the two getters have to return primitive
                    // values for the comparison to test equality.
                    if (userInterest.getGroupId() == interest.getGroup_id()){
                        int userInt = userInterest.getValue();
                        if ((userInt & interest.getId()) > 0){
                            Chip chip = new Chip(mCurrentActivity);
                            chip.setText(getStringByIdName(mCurrentActivity, interest.getCode()));
                            chip.setChipBackgroundColorResource(R.color.white);
                            chip.setChipStrokeColorResource(R.color.browse_undo_disabled);
                            chip.setChipStrokeWidth(3.0F);
                            interestGroup.addView(chip);
                        }
                        // Only the first user interest with a matching group id is checked for
                        // each catalog interest; any later entry in the same group is ignored.
                        break;
                    }
                }
            }
        }
        // The card is hidden when the user has no interests, but it is never made visible again
        // here.
        if (profile.getInterests() == null || profile.getInterests().size() == 0) {
            interestCard.setVisibility(View.GONE);
        }
    }

    /**
     * Each preference is drawn into views named "img_" and "txt_" plus its code, found by resource
     * name; a code without both views is skipped.
     */
    private void setExtraPreferences(CatalogListModel catalogs) {
        List<CatalogModel> extraPreferences = catalogs.get("extra_preference");
        if (extraPreferences != null && extraPreferences.size() > 0) {
            for (CatalogModel extraPreference : extraPreferences) {
                extraPreference.setActivity(mCurrentActivity);
                int imgId = getResources().getIdentifier("img_" + extraPreference.getCode(),"id", mCurrentActivity.getPackageName());
                int txtId = getResources().getIdentifier("txt_" + extraPreference.getCode(),"id", mCurrentActivity.getPackageName());
                // getIdentifier returns 0 for an unknown name, so this check skips preferences
                // that have no matching views in the layout.
                if (imgId > 0 && txtId > 0) {
                    ImageView imgPref = (ImageView) fragmentView.findViewById(imgId);
                    TextView txtPref = (TextView) fragmentView.findViewById(txtId);
                    // The preference is highlighted when its id shares a bit with the user's mask,
                    // for example id 4 against mask 6; otherwise both views are greyed.
                    if (profile.getExtraPreference() != null
                            && (extraPreference.getId() & profile.getExtraPreference().shortValue()) > 0) {
                        imgPref.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                        txtPref.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        imgPref.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.gray_light), PorterDuff.Mode.SRC_IN);
                        txtPref.setTextColor(getResources().getColor(R.color.gray_light));
                    }
                }
            }
        } else {
            requestCatalogs();
        }
    }

    /**
     * Any missing or empty catalog calls requestCatalogs, but the guard flag means at most one
     * request is sent in total; the labels are still filled from whatever is present.
     */
    private void setPersonalInfo(CatalogListModel catalogs) {
        List<CatalogModel> catalogItems;

        catalogItems = catalogs.get("height");
        if (catalogItems == null || catalogItems.size() == 0)
            requestCatalogs();

        catalogItems = catalogs.get("body_type");
        if (catalogItems == null || catalogItems.size() == 0)
            requestCatalogs();

        catalogItems = catalogs.get("ethnicity");
        if (catalogItems == null || catalogItems.size() == 0)
            requestCatalogs();

        catalogItems = catalogs.get("zodiac_sign");
        if (catalogItems == null || catalogItems.size() == 0)
            requestCatalogs();

        catalogItems = catalogs.get("education");
        if (catalogItems == null || catalogItems.size() == 0)
            requestCatalogs();

        catalogItems = catalogs.get("language");
        if (catalogItems == null || catalogItems.size() == 0)
            requestCatalogs();

        catalogItems = catalogs.get("religion");
        if (catalogItems == null || catalogItems.size() == 0)
            requestCatalogs();

        // Body type and height both highlight the body_type row, because height passes "body_type"
        // as the view to colour.
        String userBody = getValue(catalogs.get("body_type"), "body_type", "body_type");
        String userHeight = getValue(catalogs.get("height"), "height", "body_type");

        // Gives "body\nheight" when both are present and height alone when body type is empty;
        // when only body type is present it is left as it is.
        if (userBody.trim().isEmpty() == false && userHeight.trim().isEmpty() == false) {
            userBody += "\n" + userHeight;
        } else if (userHeight.trim().isEmpty() == false) {
            userBody = userHeight;
        }

        lblBodyType.setText(userBody);
        lblEthnicity.setText(getValue(catalogs.get("ethnicity"), "ethnicity", "ethnicity"));
        lblZodiacSign.setText(getValue(catalogs.get("zodiac_sign"), "zodiac_sign", "zodiac_sign"));
        lblEducation.setText(getValue(catalogs.get("education"), "education", "education"));
        lblLanguage.setText(getValue(catalogs.get("language"), "language", "language"));
        lblReligion.setText(getValue(catalogs.get("religion"), "religion", "religion"));
    }

    /**
     * Joins the names of every option whose id shares a bit with profile.get(catalog), and when
     * the result is non-empty it colours the "txt_"+apply view and its icon with the primary
     * colour.
     */
    public String getValue(List<CatalogModel> options, String catalog, String apply) {
        String res = "";
        if (options == null) {
            return res;
        }
        // Each match is prefixed with ", ", so ids 2 and 4 give ", A, B" before the leading comma
        // is trimmed away.
        for (int i = 0; i < options.size(); i++) {
            options.get(i).setActivity(mCurrentActivity);
            if ((profile.get(catalog) & options.get(i).getId()) > 0) {
                res += ", " + options.get(i).getName();
            }
        }

        // Removing the first character and trimming turns ", A, B" into "A, B"; an empty result
        // stays empty.
        if (res.startsWith(",")) {
            res = res.substring(1).trim();
        }

        // An empty result leaves the row's colours unchanged, so a row highlighted earlier stays
        // highlighted after a reload that clears its value.
        if (res.trim().isEmpty() == false) {
            // From Lollipop on, the icon is taken to be a compound drawable on the text view; on
            // older versions a separate "img_" ImageView is tinted instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int txtId = getResources().getIdentifier("txt_" + apply, "id", mCurrentActivity.getPackageName());
                TextView txtPref = (TextView) fragmentView.findViewById(txtId);
                txtPref.setTextColor(getResources().getColor(R.color.colorPrimary));
                Drawable[] compoundDrawables = txtPref.getCompoundDrawables();
                for (Drawable drw : compoundDrawables) {
                    if (drw != null) {
                        drw.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                    }
                }
            } else {
                int imgId = getResources().getIdentifier("img_" + apply, "id", mCurrentActivity.getPackageName());
                ImageView imgPref = (ImageView) fragmentView.findViewById(imgId);
                imgPref.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                int txtId = getResources().getIdentifier("txt_" + apply, "id", mCurrentActivity.getPackageName());
                TextView txtPref = (TextView) fragmentView.findViewById(txtId);
                txtPref.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        }

        return res;
    }

    /**
     * Opens the profile editor for a result; a successful return reloads the profile from the
     * session in onActivityResult.
     */
    public void editProfile(View view) {
        Intent intent = new Intent(mCurrentActivity, EditProfileActivity.class);
        mCurrentActivity.startActivityForResult(intent, REQUEST_OPEN_EDIT_PROFILE);
    }

    /**
     * The "TAB" extra is only added for a non-empty tab name, so null or "" opens the image
     * manager on its default tab.
     */
    public void openImageManager(View view, String tab) {
        Intent intent = new Intent(mCurrentActivity, ImageManagerActivity.class);
        if (tab != null && !tab.isEmpty()) {
            intent.putExtra("TAB", tab);
        }
        mCurrentActivity.startActivityForResult(intent, REQUEST_OPEN_IMAGE_MANAGER);
    }

    /**
     * Only RESULT_OK is acted on; code 19091, from the purchase screen, sends the pending direct
     * message, and any other code reloads the profile from the session and redraws it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 19091) {
                sendDirectMessage();
            } else {
                // The editor and image manager are expected to have saved their changes to the
                // session profile, which is read back here instead of asking the server.
                SessionManager session = new SessionManager(mCurrentActivity);
                profile = session.getProfile();
                displayProfile();
           }
        }
    }

    /**
     * Resets a gallery slot to a blank white tile, with no tint and crop scaling, so icons from an
     * earlier reply do not carry over.
     */
    private void clearPublicImage(int pos){
        if(isAdded()){
            publicImages[pos].setImageDrawable(null);
            publicImages[pos].setBackgroundColor(getResources().getColor(R.color.white));
            publicImages[pos].setColorFilter(null);
            publicImages[pos].setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Replies are routed by request code; they are ignored once the fragment is detached, and a
     * parse failure in the catalog or image cases only logs a message.
     */
    @Override
    public void onAPIResponse(int requestCode, String msg) {
        if(mCurrentActivity != null) {
            try {
                // A reply that arrives after the user has left would otherwise touch views of a
                // detached fragment.
                if (getActivity() == null || !isAdded()) {
                    // user is no longer on this activity, don't send callbacks!
                    return;
                }

                switch (requestCode) {
                    case Const.REQUEST_PROFILE_GET: {
                        try {
                            // The parsed reply replaces the profile field, so later image and
                            // catalog rendering read the server's copy and not the session copy.
                            ProfileModel updateProfile = new ObjectMapper().readValue(msg, ProfileModel.class);
                            updateProfile.setActivity(mCurrentActivity);
                            profile = updateProfile;
                            if (profileId == 0) {
                                // Only your own profile is written back to the session; another
                                // user's profile instead sets up the like/dislike/message menu.
                                profile.save();
                            } else {
                                // isMatch is true whenever getIsMatch returns any non-null value.
                                boolean isMatch = profile.getIsMatch() != null ? true : false;
                                setupFABLike(isMatch);
                            }
                            displayProfile();
                            // The hosting profile activity is also given the loaded profile.
                            if (mCurrentActivity instanceof UserProfileActivity) {
                                ((UserProfileActivity) mCurrentActivity).setProfile(profile);
                            }
                        } catch (JsonProcessingException e) {
                            Log.e(TAG, e.getMessage());
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        break;
                    }
                    case Const.REQUEST_CATALOG: {
                        // The catalog reply is rendered straight away and then cached, so later
                        // setCatalogues calls use the session copy and no new request is sent.
                        CatalogListModel webCats = new ObjectMapper().readValue(msg, CatalogListModel.class);
                        webCats.setActivity(mCurrentActivity);
                        setUserLookingFor(webCats);
                        createInterestChips(webCats);
                        setExtraPreferences(webCats);
                        setPersonalInfo(webCats);
                        new SessionManager(mCurrentActivity).setCatalogues(webCats);
                        break;
                    }
                    case Const.REQUEST_PROFILE_TYPE_IMAGE_PROFILE: {
                        MediaModel[] images = new ObjectMapper().readValue(msg, MediaModel[].class);
                        if (images != null && images.length > 0) {
                            // A mutable copy is made because the array-backed list from
                            // Arrays.asList cannot have elements removed or inserted.
                            List<MediaModel> listImages = new ArrayList<>(Arrays.asList(images));
                            // Move the current profile image to the front
                            for(MediaModel img: listImages){
                                // The image whose id equals the profile's media id is moved to
                                // index 0, so the pager opens on the current profile picture.
                                if(profile.getMediaId().equals(img.getId())){
                                    listImages.remove(img);
                                    listImages.add(0, img);
                                    // Leaving the loop right after changing the list avoids
                                    // iterating further over a list that has just been modified.
                                    break;
                                }
                            }

                            // Setup dots imageIndicator
                            imageIndicator.setDots(images.length);
                            //Setup viewpager
                            ProfileImageAdapter adapter = new ProfileImageAdapter(mCurrentActivity, listImages);
                            // A new adapter is set on every reply, so a reload replaces the whole
                            // slideshow.
                            profileImageSlide.setAdapter(adapter);
                            // A new page listener is added on every 2018 response, replacing the
                            // earlier ones.
                            profileImageSlide.clearOnPageChangeListeners();
                            profileImageSlide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    if(imageIndicator != null){
                                        imageIndicator.setActive(position);
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                        }
                        break;
                    }
                    case Const.REQUEST_PROFILE_TYPE_IMAGE_PUBLIC: {
                        // All six slots are cleared before the new reply is drawn, so slots left
                        // over from an earlier, longer reply are blanked.
                        for(int i = 0; i < publicImages.length; i++){
                            clearPublicImage(i);
                        }
                        MediaModel[] models = new ObjectMapper().readValue(msg, MediaModel[].class);
                        if (models != null && models.length > 0) {
                            int size = models.length;
                            // Six or more images show five thumbnails plus a "more" icon in the
                            // last slot; for example 8 images fill slots 0 to 4 and mark slot 5.
                            if(models.length >= 6) {
                                size = 5;
                                publicImages[5].setVisibility(View.VISIBLE);
                                publicImages[5].setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_more_horiz).size(IconicsSizeDp.dp(24)));
                                publicImages[5].setBackgroundColor(getResources().getColor(R.color.gray_blue));
                                publicImages[5].setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.white), PorterDuff.Mode.SRC_IN);
                                publicImages[5].setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                            }
                            // Thumbnail URLs are loaded with Glide into the matching slots, from 0
                            // up to size minus 1.
                            for (int i = 0; i < size; i++) {
                                publicImages[i].setVisibility(View.VISIBLE);
                                if (mCurrentActivity != null) {
                                    Glide.with(mCurrentActivity)
                                            .load(models[i].getUrls().getThumb())
                                            .into(publicImages[i]);
                                }
                            }
                            // On your own profile with fewer than six images, the first free slot
                            // becomes an "add" tile; for example 3 images fill slots 0 to 2 and
                            // put the add icon in slot 3.
                            if(models.length < 6 && profileId == 0) {
                                publicImages[size].setVisibility(View.VISIBLE);
                                publicImages[size].setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_add).size(IconicsSizeDp.dp(24)));
                                publicImages[size].setBackgroundColor(getResources().getColor(R.color.gray_blue));
                                publicImages[size].setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.white), PorterDuff.Mode.SRC_IN);
                                publicImages[size].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }
                            Log.i(TAG,"Imágenes públicas");
                        } else if (mCurrentActivity instanceof UserProfileActivity && profileGalleryCard != null) {
                            profileGalleryCard.setVisibility(View.GONE);
                        }else {
                            publicImages[0].setImageDrawable(new IconicsDrawable(mCurrentActivity, GoogleMaterial.Icon.gmd_add).size(IconicsSizeDp.dp(24)));
                            publicImages[0].setBackgroundColor(getResources().getColor(R.color.gray_blue));
                            publicImages[0].setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.white), PorterDuff.Mode.SRC_IN);
                            publicImages[0].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                // This catch covers the catalog and image parsing; profile parsing has its own
                // catch, inside the first case.
                Log.e(TAG, "Error while converting response");
            }
        }
    }
}
