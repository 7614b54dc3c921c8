package com.obroria.jelly.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.TabsAndDiscovery;
import com.obroria.jelly.TabsAndDiscovery.User;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.profile.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The online tab: a grid of the users of social/fetchOnline, a page more on scroll, a tap opens a profile. */
@RunWith(RobolectricTestRunner.class)
public class OnLineFragmentTest {

    @Test
    public void onlineUsersPageOnScrollAndOpenTheirProfile() {
        // More users online than one page of the server holds.
        for (int i = 0; i < 21; i++) {
            TabsAndDiscovery.otherUser("Online User" + i);
        }
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, TabsAndDiscovery.signUpToTabs()).setup().get();
        User me = TabsAndDiscovery.sessionUser();
        tabs.findViewById(R.id.navigation_online).performClick();
        RecyclerView grid = tabs.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.recycler_view);
        OnlineAdapter adapter = (OnlineAdapter) grid.getAdapter();

        // The first page: the server's users with a name and a photo (the grid drops the others), each once.
        List<Integer> page0 = shown(me.call("social", "fetchOnline", page(0)));
        Await.until("the users online", () -> !adapter.getCurrentList().isEmpty());
        assertEquals(page0, distinctIds(adapter));

        // Scrolling to the end asks for the next page, which is added behind the first.
        List<Integer> page1 = shown(me.call("social", "fetchOnline", page(1)));
        assertTrue(!page1.isEmpty());
        grid.scrollToPosition(adapter.getItemCount() - 1);
        Await.until("the next page", () -> distinctIds(adapter).size() > page0.size());
        List<Integer> both = new ArrayList<>(page0);
        both.addAll(page1);
        assertEquals(new ArrayList<>(new LinkedHashSet<>(both)), distinctIds(adapter));

        // A tap on a card opens that user's profile.
        grid.scrollToPosition(0);
        Await.until("the first card", () -> grid.findViewHolderForAdapterPosition(0) != null);
        View card = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view_container);
        card.performClick();
        Intent profile = Accounts.nextScreen(UserProfileActivity.class);
        assertEquals(page0.get(0).intValue(), profile.getIntExtra("PROFILE_ID", -1));
    }

    private static List<Integer> shown(JsonNode answer) {
        List<Integer> ids = new ArrayList<>();
        for (JsonNode p : answer.get("result")) {
            if (p.hasNonNull("fullName") && p.hasNonNull("media")) {
                ids.add(p.get("id").asInt());
            }
        }
        return ids;
    }

    private static List<Integer> distinctIds(OnlineAdapter adapter) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (ProfileModel p : adapter.getCurrentList()) {
            ids.add(p.getId());
        }
        return new ArrayList<>(ids);
    }

    private static JsonNode page(int page) {
        return new ObjectMapper().createObjectNode().put("page", page);
    }
}
