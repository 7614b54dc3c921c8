/*
 * Robolectric tests of the chat tab's pager pages, used here as friends at 0, chats at 1, viewers
 * at 2 and pending likes at 3. Each test seeds users, likes and messages through ChatUsers or the
 * Firebase database, opens TabActivity and reaches a page's RecyclerView through page. Rows arrive
 * through asynchronous listeners, so every check is polled with Await.until. row and
 * ChatUsers.rows turn laid-out children into text so that a row can be found by a name. Several
 * tests call onBindViewHolder on an existing holder to check that no name or photo from the
 * earlier binding survives recycling.
 */
package com.obroria.jelly.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.database.FirebaseDatabase;
import com.obroria.jelly.Accounts;
import com.obroria.jelly.Await;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.chat.lists.BaseProfileViewHolder;
import com.obroria.jelly.chat.lists.ChatListAdapter;
import com.obroria.jelly.chat.lists.FriendListAdapter;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.MediaModel;
import com.obroria.jelly.model.ProfileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.hdodenhof.circleimageview.CircleImageView;

/** The chat tab: Chats, Friends, Views and Pending lists (issue 9, jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /** Opens the chat tab and waits for its pager; answers the list of the given page. */
    static RecyclerView page(TabActivity tabs, int position) {
        // Clicking the chat item must come first: the lookup on the next line expects a fragment
        // tagged "3" with a created view.
        tabs.findViewById(R.id.navigation_chat).performClick();
        ViewPager pager = tabs.getSupportFragmentManager().findFragmentByTag("3").getView().findViewById(R.id.viewpager);
        // Polling until getCount exceeds position ensures setCurrentItem below targets a page that
        // exists, for example position 3 needs at least 4 pages.
        Await.until("the chat tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > position);
        pager.setCurrentItem(position);
        // The lambda can only write to an effectively final holder, so a one-slot array carries
        // the found list out.
        RecyclerView[] list = new RecyclerView[1];
        Await.until("the page's list", () -> {
            // A page's view stays null until that page is created after setCurrentItem, so the
            // wait retries until chats_list can be found in it.
            View page = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
            list[0] = page != null ? page.findViewById(R.id.chats_list) : null;
            return list[0] != null;
        });
        return list[0];
    }

    /**
     * Scans only the laid-out children and returns the first one whose row text contains text, or
     * null if none matches; rows scrolled off screen are never found.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatUsers.rows(list).get(i).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void chatsListShowsConversationsNewestFirstAndOpensOne() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other ana = ChatUsers.seed("seed-ana");
        ChatUsers.Other ben = ChatUsers.seed("seed-ben");
        // I wrote to Ben and he read it; then Ana wrote twice and is online.
        ChatUsers.openAs(me, ben.profile());
        ChatUsers.sendAs(me, ben.id, "Hi Ben");
        ben.open(me);
        // The short sleep gives the next messages a later timestamp than the message to ben, so
        // the newest-first order is not a tie.
        Thread.sleep(5);
        ana.send(me.getId(), "Hello there");
        ana.send(me.getId(), "Are you around?");
        Map<String, Object> presence = new HashMap<>();
        presence.put("status", "online");
        presence.put("lastChangedDate", System.currentTimeMillis());
        // Writes the contact's presence straight under presence/<me>/<ana>, the path the app
        // listens on, so no real presence change is needed.
        FirebaseDatabase.getInstance().getReference("presence/" + me.getId() + "/" + ana.id).setValue(presence);

        TabActivity tabs = ChatUsers.openTabs();
        RecyclerView list = page(tabs, 1);
        // All three conditions are needed: the adapter count, the drawn children and the newest
        // text in the top row, because the second message from ana can land after the first row is
        // drawn.
        Await.until("two chats", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2
                && ChatUsers.rows(list).get(0).contains("Are you around?"));
        List<String> rows = ChatUsers.rows(list);
        // The top row's text ends in the unread count 2 between bars, one for each of ana's two
        // messages.
        assertTrue(rows.toString(), rows.get(0).startsWith("Ana") && rows.get(0).endsWith("|2|"));
        assertTrue(rows.toString(), rows.get(1).startsWith("Ben") && rows.get(1).contains("Hi Ben"));

        View anaRow = list.getChildAt(0), benRow = list.getChildAt(1);
        // The tick shows only when the last message is mine: ana's last message is hers, so it is
        // gone, while ben read mine and shows the double tick.
        assertEquals(View.GONE, anaRow.findViewById(R.id.status_message).getVisibility());
        assertEquals(View.VISIBLE, benRow.findViewById(R.id.status_message).getVisibility());
        assertEquals(R.drawable.ic_done_all_black_24dp,
                shadowOf(((android.widget.ImageView) benRow.findViewById(R.id.status_message)).getDrawable()).getCreatedFromResId());
        // Presence comes through its own listener after the row is drawn, so the border colour is
        // polled.
        Await.until("Ana's presence", () -> ((CircleImageView) list.getChildAt(0).findViewById(R.id.profile_image)).getBorderColor()
                == ContextCompat.getColor(tabs, R.color.presence_online));

        list.getChildAt(0).findViewById(R.id.rowContainer).performClick();
        Intent open = Accounts.nextScreen(ConversationActivity.class);
        assertEquals(ana.id, open.getIntExtra("FRIEND_ID", 0));
        // Opening the chat must also reset the stored unread counter; it reads back as a Number,
        // so it is compared as a long.
        assertEquals(0L, ((Number) ChatUsers.read("chatLists/" + me.getId() + "/" + ana.id + "/unreadMessages")).longValue());
    }

    @Test
    public void chatsListShowsEachFriendsOwnPhoto() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other cara = ChatUsers.newOther("Cara Lane").completed(), dora = ChatUsers.newOther("Dora Moss").completed();
        TabActivity tabs = ChatUsers.openTabs();
        RecyclerView list = page(tabs, 1);
        // Their first messages reach the open list.
        Map<Integer, String> photos = new HashMap<>();
        for (ChatUsers.Other friend : new ChatUsers.Other[]{cara, dora}) {
            friend.send(me.getId(), "Hello");
            // Keys each sender's medium photo URL by id, so every chat row can be matched against
            // its own sender's photo.
            photos.put(friend.id, friend.profile().getMedia().getUrls().getMedium());
        }
        Await.until("each friend's own photo", () -> {
            List<LastMessageModel> chats = ((ChatListAdapter) list.getAdapter()).getCurrentList();
            for (LastMessageModel chat : chats) {
                MediaModel media = chat.getProfile().getMedia();
                // A row with no URLs, or with another friend's URL, fails the check, so a photo
                // copied between rows is caught.
                if (media.getUrls() == null || !media.getUrls().getMedium().equals(photos.get(chat.getId()))) {
                    return false;
                }
            }
            // Passes only when both chats are listed and each has passed the photo check.
            return chats.size() == 2;
        });
    }

    @Test
    public void chatsWithoutUnreadCountOrProfileShowAndRebindClean() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ProfileModel chloe = ChatUsers.seed("seed-chloe").profile();
        TabActivity tabs = ChatUsers.openTabs();
        RecyclerView list = page(tabs, 1);
        // Chloe calls me before we ever wrote: her chat has no unread count.
        MainApplication.getInstance().getChatService().startCall(me.getId(), chloe, "audiocall", "session-chloe", new CallBack<Object, Object>() {
            public void onSuccess(Object o) {
            }

            public void onError(Object o) {
            }
        });
        // The wait requires a single row, so the call's entry is seen alone before the second chat
        // arrives.
        Await.until("Chloe's call", () -> list.getChildCount() == 1 && row(list, "Chloe") != null);
        // I write to David before opening his chat: my side holds no profile of his.
        ChatUsers.sendAs(me, ChatUsers.seed("seed-david").id, "Hi David");
        Await.until("two chats", () -> list.getChildCount() == 2);
        ChatListAdapter adapter = (ChatListAdapter) list.getAdapter();
        // The chat with no profile is the one to ben... rather david's: if the first item has no
        // profile it is at 0, otherwise at 1.
        int david = adapter.getCurrentList().get(0).getProfile() == null ? 0 : 1;
        // Chloe's row bound again to David's chat keeps nothing of hers.
        BaseProfileViewHolder holder = (BaseProfileViewHolder) list.getChildViewHolder(row(list, "Chloe"));
        // Rebinding the holder that showed chloe with david's position checks that the adapter
        // clears each field rather than keeping the last one.
        adapter.onBindViewHolder(holder, david);
        // With no profile the name is empty and the photo falls back to ic_close_white.
        assertEquals("", holder.fullName.getText().toString());
        assertEquals(R.drawable.ic_close_white, shadowOf(holder.profileImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void friendsPendingAndViewsListTheServersPeople() throws Exception {
        ProfileModel me = ChatUsers.signUpReady();
        ChatUsers.Other ana = ChatUsers.seed("seed-ana");
        ChatUsers.Other anna = ChatUsers.newOther("Anna Quinn");
        ChatUsers.Other ben = ChatUsers.seed("seed-ben");
        // The empty name gives the user who must be left out of the friends list.
        ChatUsers.Other nameless = ChatUsers.newOther("");
        for (ChatUsers.Other friend : new ChatUsers.Other[]{ana, anna, ben, nameless}) {
            // Likes in both directions make each of these four a friend.
            friend.call("social", "like", "{\"id\":" + me.getId() + "}");
            ChatUsers.mine("social", "like", "{\"id\":" + friend.id + "}");
        }
        ChatUsers.Other chloe = ChatUsers.seed("seed-chloe");
        ChatUsers.Other elena = ChatUsers.seed("seed-elena");
        // These likes go one way only, so these two land on the pending page.
        chloe.call("social", "like", "{\"id\":" + me.getId() + "}");
        elena.call("social", "like", "{\"id\":" + me.getId() + "}");
        // A profile read with viewed set to true records a view by that user, which the viewers
        // page lists.
        ChatUsers.seed("seed-grace").call("profile", "get", "{\"id\":" + me.getId() + ",\"viewed\":true}");

        TabActivity tabs = ChatUsers.openTabs();
        RecyclerView friends = page(tabs, 0);
        // Waits for at least three rows, then the exact count of three below shows that the
        // nameless friend never appeared.
        Await.until("the friends", () -> friends.getChildCount() >= 3);
        // The letter headers draw; a friend without a name is left out.
        friends.getItemDecorationAt(0).onDrawOver(new Canvas(), friends, new RecyclerView.State());
        assertEquals(3, friends.getChildCount());
        List<String> rows = ChatUsers.rows(friends);
        assertTrue(rows.toString(), rows.get(0).startsWith("Ana") && rows.get(1).startsWith("Anna") && rows.get(2).startsWith("Ben"));
        // A letter header sits above Ana and Ben, none above Anna (same letter).
        RecyclerView.ItemDecoration headers = friends.getItemDecorationAt(0);
        // The top inset from getItemOffsets marks a header: room above a row means a letter header
        // is drawn there.
        int[] tops = new int[3];
        for (int i = 0; i < 3; i++) {
            Rect r = new Rect();
            headers.getItemOffsets(r, friends.getChildAt(i), friends, new RecyclerView.State());
            tops[i] = r.top;
        }
        // Example: "Ana" opens A and gets an inset above 0, "Anna" shares A and gets 0, and "Ben"
        // opens B and gets an inset above 0 again.
        assertTrue(tops[0] > 0 && tops[1] == 0 && tops[2] > 0);
        // Ana's row bound again to Anna, who has no photo, shows none of Ana's.
        BaseProfileViewHolder anaRow = (BaseProfileViewHolder) friends.getChildViewHolder(friends.getChildAt(0));
        // Waiting until the real photo replaces the placeholder matters; otherwise the placeholder
        // check below would pass without any rebinding.
        Await.until("Ana's photo", () -> shadowOf(anaRow.profileImage.getDrawable()).getCreatedFromResId() != R.drawable.ic_close_white);
        ((FriendListAdapter) friends.getAdapter()).onBindViewHolder(anaRow, 1);
        // Running the main looper lets any posted image work finish before the drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_close_white, shadowOf(anaRow.profileImage.getDrawable()).getCreatedFromResId());

        RecyclerView views = page(tabs, 2);
        Await.until("the viewer", () -> views.getChildCount() == 1 && ChatUsers.rows(views).get(0).startsWith("Grace"));

        RecyclerView pending = page(tabs, 3);
        Await.until("two pending likes", () -> pending.getChildCount() == 2);
        row(pending, "Chloe").findViewById(R.id.accept).performClick();
        // The count must drop to 1 and the accepted row must be gone, not just a different row
        // removed.
        Await.until("Chloe leaves the list", () -> pending.getChildCount() == 1 && row(pending, "Chloe") == null);
        row(pending, "Elena").findViewById(R.id.reject).performClick();
        Await.until("Elena leaves the list", () -> pending.getChildCount() == 0);

        // Both server effects are polled together, since accept and reject reach the server after
        // the rows leave the list.
        Await.until("the like and the dislike reach the server", () -> {
            JsonNode matches = ChatUsers.mine("social", "fetchMatches", "{\"page\":0}").get("result");
            JsonNode left = ChatUsers.mine("social", "fetchPendingLikes", "{\"page\":0}").get("result");
            // The id is matched with its trailing comma, so an id such as 12 cannot match inside
            // 123.
            return matches.toString().contains("\"id\":" + chloe.id + ",") && left.size() == 0;
        });
        // A rejected like must not produce a match.
        assertFalse(ChatUsers.mine("social", "fetchMatches", "{\"page\":0}").toString().contains("\"id\":" + elena.id + ","));
    }
}
