package com.obroria.jelly.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.PurchaseActivity;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.TabsAndDiscovery;
import com.obroria.jelly.TabsAndDiscovery.User;
import com.obroria.jelly.chat.ConversationActivity;
import com.obroria.jelly.model.PurchaseModel;
import com.obroria.jelly.model.Spot;
import com.obroria.jelly.utils.SessionManager;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The swipe tab: cards from social/search, like, dislike, undo, further pages, paging by level and the message button. */
@RunWith(RobolectricTestRunner.class)
public class SwipeFragmentTest {

    @Test
    public void cardsFromSearchAreLikedDislikedUndonePagedAndMessaged() throws Exception {
        // More women near the user than one page holds (the server's limit is 10).
        List<Integer> near = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            User woman = TabsAndDiscovery.otherUser("Near " + (char) ('A' + i) + " Woman");
            woman.call("profile", "update", new ObjectMapper().createObjectNode().put("displayName", "Near" + (char) ('A' + i))
                    .put("gender", 2).put("interestedIn", 1).put("birthDate", "1990-01-01").put("latitude", 40.73).put("longitude", -73.99)
                    .put("extraPreference", 2));
            near.add(woman.id);
        }
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, TabsAndDiscovery.signUpToTabs()).setup().get();
        User me = TabsAndDiscovery.sessionUser();
        View swipe = tabs.getSupportFragmentManager().findFragmentByTag("1").getView();
        CardStackView cards = swipe.findViewById(R.id.card_stack_view);
        TextView nameAge = swipe.findViewById(R.id.nameAge);
        Await.until("the cards", () -> cards.getAdapter() != null && cards.isShown());

        // The first page of the server's level 0 answer, the top card named below the stack.
        List<Integer> first = spotIds(cards);
        assertEquals(10, first.size());
        assertShowsTop(me, cards, nameAge);
        int liked = first.get(0), disliked = first.get(1);

        // Like, then dislike: the server records both and the next card shows.
        swipe.findViewById(R.id.like_button).performClick();
        User likedUser = TabsAndDiscovery.seedUser(liked);
        Await.until("the like", () -> TabsAndDiscovery.ids(likedUser.call("social", "fetchPendingLikes", page())).contains(me.id));
        swipe.findViewById(R.id.dislike_button).performClick();
        assertShowsTop(me, cards, nameAge);

        // Undo brings the disliked card back on top.
        swipe.findViewById(R.id.undo_button).performClick();
        Await.until("the card back", () -> spotIds(cards).get(top(cards)) == disliked);
        assertShowsTop(me, cards, nameAge);

        // With five cards left the next page is added behind them: each card shows its own profile, none twice,
        // until the level runs out and the next level is offered while cards are still left.
        View nextLevel = swipe.findViewById(R.id.next_level_layout);
        while (!nextLevel.isShown()) {
            swipe.findViewById(R.id.dislike_button).performClick();
            assertShowsTop(me, cards, nameAge);
            Await.until("the next page", () -> spotIds(cards).size() - top(cards) >= 5 || nextLevel.isShown());
        }
        List<Integer> level0 = spotIds(cards);
        int left = top(cards);
        assertTrue(level0.size() > 10 && left < level0.size());
        assertTrue(level0.containsAll(near));
        assertEquals(new HashSet<>(level0).size(), level0.size());

        // The next level's answer is added behind the cards, without any profile the deck holds already.
        swipe.findViewById(R.id.next_level_button).performClick();
        Await.until("the next level", () -> spotIds(cards).size() > level0.size());
        List<Integer> deck = spotIds(cards);
        assertEquals(new HashSet<>(deck).size(), deck.size());
        assertShowsTop(me, cards, nameAge);

        // The message button is shown (the directMessages perk is on): without a subscription it
        // opens the purchase screen, with one the conversation with the card on top.
        View message = swipe.findViewById(R.id.message_button);
        assertTrue(message.isShown());
        message.performClick();
        Accounts.nextScreen(PurchaseActivity.class);

        ObjectNode data = new ObjectMapper().createObjectNode().put("productId", "com.obroria.jelly.subscription.trial.1month")
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
        ObjectNode purchase = new ObjectMapper().createObjectNode().put("type", "subscription").put("platform", "android");
        purchase.set("data", data);
        me.call("profile", "registerPurchase", purchase);
        JsonNode status = me.call("profile", "verifySubscriptionV2", new ObjectMapper().createObjectNode());
        new SessionManager(tabs).setSubscription(new ObjectMapper().treeToValue(status, PurchaseModel.class));
        message.performClick();
        Intent chat = Accounts.nextScreen(ConversationActivity.class);
        assertEquals((int) spotIds(cards).get(top(cards)), chat.getIntExtra("FRIEND_ID", -1));

        // After the start (verifySubscriptionV2 above) the nearby cards not swiped come back; the swiped ones do not.
        List<Integer> again = TabsAndDiscovery.ids(me.call("social", "search", level(0)));
        assertEquals(level0.subList(left, level0.size()), again);
        assertFalse(again.contains(liked) || again.contains(disliked));
    }

    @Test
    public void theSearchStartsAtTheNetworkFixWhenGpsHasNone() {
        Location lisbon = new Location(LocationManager.NETWORK_PROVIDER);
        lisbon.setLatitude(38.7223);
        lisbon.setLongitude(-9.1393);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lisbon);

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, TabsAndDiscovery.signUpToTabs()).setup().get();
        Await.until("the search from the network fix", () -> Double.valueOf(38.7223).equals(new SessionManager(tabs).getSearchPreferences().getLatitude()));
        assertEquals(-9.1393, new SessionManager(tabs).getSearchPreferences().getLongitude(), 0);
    }

    private static int top(CardStackView cards) {
        return ((CardStackLayoutManager) cards.getLayoutManager()).getTopPosition();
    }

    /** The name below the stack is the top card's own profile's. */
    private static void assertShowsTop(User me, CardStackView cards, TextView nameAge) {
        shadowOf(Looper.getMainLooper()).idle();
        JsonNode profile = me.call("profile", "get", new ObjectMapper().createObjectNode().put("id", spotIds(cards).get(top(cards))));
        assertEquals(profile.path("displayName").asText(), nameAge.getText().toString().split(",")[0]);
    }

    private static List<Integer> spotIds(CardStackView cards) {
        List<Integer> ids = new ArrayList<>();
        for (Spot spot : ((CardStackAdapter) cards.getAdapter()).getSpots()) {
            ids.add(spot.getId());
        }
        return ids;
    }

    private static ObjectNode level(int level) {
        return new ObjectMapper().createObjectNode().putNull("fullName").put("level", level);
    }

    private static ObjectNode page() {
        return new ObjectMapper().createObjectNode().put("page", 0);
    }
}
