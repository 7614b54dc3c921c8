/*
 * Drives another user's profile end to end against the running server: a second user is given a
 * bio, coordinates and one public photo, the signed-in user finds that user's cell in the online
 * grid, and tapping it opens UserProfileActivity with the captured intent. The test then checks
 * the shown data, the photo slide screen, and the message action's purchase-then-conversation
 * path. It also checks the like action, which swipes the swipe deck's top card and finishes the
 * screen, and finally a recreated screen. The helpers search the server as the session user and
 * walk the grid's visible children.
 */
package com.obroria.jelly.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.obroria.jelly.Await;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.chat.ConversationActivity;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.swipe.CardStackAdapter;
import com.obroria.jelly.utils.FullImageSlideActivity;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Issue 11 job 4: another user's profile, opened from the online grid. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * The steps run in one order on purpose: the swipe deck of `tabs` must be loaded before the
     * profile opens, because the like step reads its top card and waits for the server to stop
     * dealing it.
     */
    @Test
    public void otherProfileShowsTheServerDataAndItsLikeAndMessageActAsCoded() {
        Intent tabsIntent = ProfileUsers.signUpToTabs();
        ProfileUsers.User me = ProfileUsers.sessionUser();
        ProfileUsers.User other = ProfileUsers.otherUser("Olivia Other");
        // These coordinates are what the later check expects to be shown as "Chicago" in the
        // country view, and the bio is expected back after the "about me" label.
        other.call("profile", "update", ProfileUsers.M.createObjectNode().put("gender", 1).put("interestedIn", 1)
                .put("birthDate", "1990-03-03").put("bio", "Painter.").put("latitude", 41.8781).put("longitude", -87.6298));
        // One public photo is uploaded, so the pager holds exactly one page and the first public
        // image view becomes visible.
        other.upload("public");
        // The age is read back from the server instead of being computed here, so the expected
        // "name, age" text does not depend on when the test runs.
        int otherAge = other.call("profile", "get", ProfileUsers.M.createObjectNode()).get("age").asInt();

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, tabsIntent).setup().get();
        RecyclerView deck = tabs.findViewById(R.id.card_stack_view);
        // Waits for the swipe deck before leaving its tab, since the like step at the end needs
        // its adapter and top card.
        Await.until("the swipe deck", () -> deck.getAdapter() != null && deck.getAdapter().getItemCount() > 0);
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_online);
        // A one-element array lets the wait lambda store the found cell, because a lambda cannot
        // assign a plain local variable.
        View[] cell = new View[1];
        Await.until("the other user in the online grid", () -> (cell[0] = onlineCell(tabs, other.id)) != null);
        // Empties the queue of activities started so far, so the next started activity read from
        // `tabs` is the one the grid tap starts.
        while (shadowOf(tabs).getNextStartedActivity() != null) {
            // the screens the sign-up started before
        }
        cell[0].performClick();
        Intent intent = ProfileUsers.started(tabs, UserProfileActivity.class);
        // The default of 0 makes the check fail if the intent carries no profile id.
        assertEquals(other.id, intent.getIntExtra("PROFILE_ID", 0));

        // Robolectric records started activities without running them, so the profile screen is
        // built here from the captured intent.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        TextView nameAge = profile.findViewById(R.id.nameAge);
        ViewPager photos = profile.findViewById(R.id.viewpager);
        SpeedDialView actions = profile.findViewById(R.id.fabLike);
        // All four conditions are awaited together because the name, the pager adapter, the public
        // image and the three speed-dial items may each arrive at different times.
        Await.until("the other profile, its photos and actions", () -> nameAge.getText().length() > 0 && photos.getAdapter() != null
                && profile.findViewById(R.id.publicImage1).getVisibility() == View.VISIBLE && actions.getActionItems().size() == 3);
        // Only the first word of the display name "Olivia Other" is expected before the comma.
        assertEquals("Olivia, " + otherAge, nameAge.getText().toString());
        assertEquals(profile.getString(R.string.about_me) + ":\nPainter.", ((TextView) profile.findViewById(R.id.bio)).getText().toString());
        assertEquals("Chicago", ((TextView) profile.findViewById(R.id.country)).getText().toString());
        assertEquals(1, photos.getAdapter().getCount());
        // The edit button is hidden because the shown profile is not the session user's own.
        assertEquals(View.GONE, profile.findViewById(R.id.fabEditProfile).getVisibility());
        // not a match: dislike, message (the directMessages perk) and like
        assertEquals(R.id.fab_button_message, actions.getActionItems().get(1).getId());
        // Tapping the first public image opens the full-screen slides at its position 0, as the
        // two extras below check.
        profile.findViewById(R.id.publicImage1).performClick();
        Intent slides = ProfileUsers.started(profile, FullImageSlideActivity.class);
        assertEquals("public", slides.getStringExtra("IMAGE_TYPE"));
        assertEquals(0, slides.getIntExtra("POSITION", -1));

        // message, not subscribed: the purchase screen; once bought (paid billing), the conversation opens
        actions.open();
        ((FabWithLabelView) actions.findViewById(R.id.fab_button_message)).getFab().performClick();
        // The purchase screen is started for a result, so its intent and request code are read
        // from the for-result queue.
        ShadowActivity.IntentForResult purchase = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(19091, purchase.requestCode);
        Intent bought = ProfileUsers.buyWithPaidBilling(purchase.intent);
        // Delivering RESULT_OK with the bought intent drives the profile's result handling, which
        // is expected to open the conversation.
        shadowOf(profile).receiveResult(purchase.intent, Activity.RESULT_OK, bought);
        Intent[] chat = new Intent[1];
        // The conversation may start after the result is handled, so the test waits for it instead
        // of reading it at once.
        Await.until("the conversation", () -> (chat[0] = shadowOf(profile).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals(other.id, chat[0].getIntExtra("FRIEND_ID", 0));

        // like swipes the swipe deck's top card right and closes the profile
        CardStackLayoutManager deckManager = (CardStackLayoutManager) deck.getLayoutManager();
        // Precondition: the top card is still dealt by the search, so its later absence proves
        // that the like reached the server.
        assertTrue(inSearch(me, ((CardStackAdapter) deck.getAdapter()).getSpots().get(deckManager.getTopPosition()).getId()));
        int top = ((CardStackAdapter) deck.getAdapter()).getSpots().get(deckManager.getTopPosition()).getId();
        actions.open();
        ((FabWithLabelView) actions.findViewById(R.id.fab_button_like)).getFab().performClick();
        // The like finishes the profile screen at once, before the server has recorded anything.
        assertTrue(profile.isFinishing());
        // Waits for the server side of the like, which is seen when the search no longer deals the
        // card's id.
        Await.until("the top card liked (gone from my search)", () -> !inSearch(me, top));

        // recreated (a rotation), the screen holds one profile fragment, which shows the profile
        ActivityController<UserProfileActivity> rotated = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        // Recreating the activity repeats what a rotation does: the old instance is destroyed and
        // a new one restores its state.
        rotated.recreate();
        // Exactly one ProfileFragment is expected; a restored fragment plus a newly added one
        // would make the count two.
        assertEquals(1, rotated.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProfileFragment).count());
        Await.until("the profile shown again", () -> ((TextView) rotated.get().findViewById(R.id.nameAge)).getText().length() > 0);
    }

    /** Whether a new run of search pages (as at the app's start) deals this profile: it is not yet liked or disliked. */
    private static boolean inSearch(ProfileUsers.User me, int id) {
        // The app makes this call at its start, so the search that follows begins a new run from
        // its first page.
        me.call("profile", "verifySubscriptionV2", ProfileUsers.M.createObjectNode());
        // Only the one page this call returns is scanned for the id.
        for (JsonNode found : me.call("social", "search", ProfileUsers.M.createObjectNode()).get("result")) {
            if (found.get("id").asInt() == id) {
                return true;
            }
        }
        // A false result means the id is missing from that page, which the like step reads as
        // "already swiped".
        return false;
    }

    /**
     * Finds the grid cell whose tagged ProfileModel carries the given id, or returns null so the
     * caller's wait tries again.
     */
    private static View onlineCell(TabActivity tabs, int id) {
        // The fragment tagged "2" is the tab opened by the online navigation item earlier in the
        // test.
        RecyclerView grid = tabs.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.recycler_view);
        // Only the views the RecyclerView has laid out are searched, so a cell scrolled out of
        // view gives null until it is bound.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View container = grid.getChildAt(i).findViewById(R.id.card_view_container);
            // The container's tag must be a ProfileModel; any other tag or no tag is skipped
            // rather than cast.
            if (container != null && container.getTag() instanceof ProfileModel && ((ProfileModel) container.getTag()).getId() == id) {
                return container;
            }
        }
        return null;
    }
}
