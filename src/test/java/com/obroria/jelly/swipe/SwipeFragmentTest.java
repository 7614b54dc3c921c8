package com.obroria.jelly.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The swipe tab: cards from social/search, like, dislike, undo, paging by level and the message button. */
@RunWith(RobolectricTestRunner.class)
public class SwipeFragmentTest {

    @Test
    public void cardsFromSearchAreLikedDislikedUndoneAndMessaged() throws Exception {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, TabsAndDiscovery.signUpToTabs()).setup().get();
        User me = TabsAndDiscovery.sessionUser();
        View swipe = tabs.getSupportFragmentManager().findFragmentByTag("1").getView();
        CardStackView cards = swipe.findViewById(R.id.card_stack_view);
        TextView nameAge = swipe.findViewById(R.id.nameAge);
        Await.until("the cards", () -> cards.getAdapter() != null && cards.isShown());

        // The cards are the server's level 0 answer; the first one is named below the stack.
        JsonNode level0 = me.call("social", "search", level(0));
        List<Integer> expected = TabsAndDiscovery.ids(level0);
        assertEquals(expected, spotIds(cards));
        assertTrue(nameAge.getText().toString().startsWith(level0.get("result").get(0).get("displayName").asText()));
        int liked = expected.get(0), disliked = expected.get(1);

        // Like, then dislike: the server records both and the next card shows.
        swipe.findViewById(R.id.like_button).performClick();
        User likedUser = TabsAndDiscovery.seedUser(liked);
        Await.until("the like", () -> TabsAndDiscovery.ids(likedUser.call("social", "fetchPendingLikes", page())).contains(me.id));
        swipe.findViewById(R.id.dislike_button).performClick();
        Await.until("the dislike", () -> !TabsAndDiscovery.ids(me.call("social", "search", level(0))).contains(disliked));
        User dislikedUser = TabsAndDiscovery.seedUser(disliked);
        assertFalse(TabsAndDiscovery.ids(dislikedUser.call("social", "fetchPendingLikes", page())).contains(me.id));
        assertTrue(nameAge.getText().toString().startsWith(level0.get("result").get(2).get("displayName").asText()));

        // Undo brings the disliked card back on top.
        swipe.findViewById(R.id.undo_button).performClick();
        Await.until("the card back", () -> nameAge.getText().toString().startsWith(level0.get("result").get(1).get("displayName").asText()));

        // A short level 0 offers the next level, whose answer is added behind the cards.
        View nextLevel = swipe.findViewById(R.id.next_level_layout);
        assertTrue(nextLevel.isShown());
        int before = spotIds(cards).size();
        swipe.findViewById(R.id.next_level_button).performClick();
        List<Integer> level1 = TabsAndDiscovery.ids(me.call("social", "search", level(1)));
        Await.until("the next level", () -> spotIds(cards).size() > before);
        assertEquals(level1, spotIds(cards).subList(before, spotIds(cards).size()));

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
        assertEquals(disliked, chat.getIntExtra("FRIEND_ID", -1));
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
