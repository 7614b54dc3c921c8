/*
 * Tests ChatService through the instance MainApplication builds, run against the Firebase database
 * of FirebaseChats. answer turns a call that takes a callback into its result, and valueAt reads
 * the raw value stored at a path. The tests cover presence queueing, chat-list notifiers with
 * delivery and read receipts, the single write a send makes, paged then live history, the gift and
 * colour lists, perk flags and deletion. Tests that start listeners with startChatListeners remove
 * them at the end.
 */
package com.obroria.jelly.chat;

import static com.obroria.jelly.FirebaseChats.answer;
import static com.obroria.jelly.FirebaseChats.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.obroria.jelly.Await;
import com.obroria.jelly.FirebaseChats;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.firebase.FirebaseChildCallBack;
import com.obroria.jelly.firebase.FirebaseRequestModel;
import com.obroria.jelly.model.BubbleColorModel;
import com.obroria.jelly.model.GiftModel;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.MessageModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The jobs of ChatService (issue 5) on the Firebase stand-in, through the instance the app builds. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    private static ChatService chat() {
        return MainApplication.getInstance().getChatService();
    }

    /**
     * Both sides must build the same id, so the smaller id goes first: chatId(7, 3) and chatId(3,
     * 7) both give "3_7".
     */
    private static String chatId(int a, int b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    /**
     * Stored numbers can come back as Long or another Number type, so every read goes through
     * Number.
     */
    private static int number(Object value) {
        return ((Number) value).intValue();
    }

    private static void send(String chatId, int to, ProfileModel from, String text, boolean notify) {
        // Runs sendMessage through answer, so the send has completed when this returns; only text,
        // type and notify are set, and the other optional arguments are null.
        answer(cb -> chat().sendMessage(chatId, to, from, text, "text", null, null, null, null, null, notify, cb));
    }

    /** The statuses pushed to presenceQueue for one user, in push order. */
    private static List<String> queuedPresence(int userId) {
        List<String> statuses = new ArrayList<>();
        Object queue = valueAt("presenceQueue");
        if (queue != null) {
            for (Object entry : ((Map<String, Object>) queue).values()) {
                Map<String, Object> presence = (Map<String, Object>) entry;
                if (number(presence.get("userId")) == userId) {
                    // A Long here shows the server timestamp placeholder was replaced by a real
                    // time.
                    assertTrue(presence.get("lastChangedDate") instanceof Long);
                    statuses.add((String) presence.get("status"));
                }
            }
        }
        return statuses;
    }

    @Test
    public void theSignedInUserSetsTheActiveConversation() throws Exception {
        FirebaseChats.signedUpUser("Nia Cole");
        // The test passes only if this call returns without throwing; it makes no assertion.
        MainApplication.getInstance().setActiveConversationId(3, null);
    }

    @Test
    public void presenceIsQueuedOnlineOnConnectThenIdle() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Mia Stone");
        List<FirebaseRequestModel> listeners = chat().startChatListeners(me.getId());
        Await.until("the online presence", () -> queuedPresence(me.getId()).equals(Arrays.asList("online")));

        // what the two-minute idle timer runs
        chat().new IdleTimerTask(me.getId()).run();
        Await.until("the idle presence", () -> queuedPresence(me.getId()).equals(Arrays.asList("online", "idle")));

        // the server fans presence out to presence/<me>/<contact>: the watched contact's presence is known
        Map<String, Object> ana = new HashMap<>();
        ana.put("status", "idle");
        // ServerValue.TIMESTAMP is replaced by the write time when the value is stored.
        ana.put("lastChangedDate", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("presence/" + me.getId() + "/1").setValue(ana);
        Await.until("Ana's presence", () -> chat().findPresenceById(1) != null);
        assertEquals("idle", chat().findPresenceById(1).getStatus());
        // A contact with a stored presence gives true; contact 2 has none and gives false.
        assertTrue(answer(cb -> chat().readPresenceByUser(me.getId(), 1, cb)));
        assertEquals(Boolean.FALSE, FirebaseChats.<Boolean>answer(cb -> chat().readPresenceByUser(me.getId(), 2, cb)));
        chat().removeFireBaseListeners(listeners);
    }

    @Test
    public void chatListFollowsIncomingMessagesAndSendsReceipts() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Noa Berg");
        ProfileModel ana = FirebaseChats.profileOf(FirebaseChats.signInAs("seed-ana"));
        List<LastMessageModel> shown = new ArrayList<>();
        chat().addChatNotifier(new ChatService.ChatNotifier() {
            public void notifyChatEvent(LastMessageModel lastMessage, boolean isAddFirstTime) {
                shown.add(lastMessage);
            }

            public void notifyDeletedChatEvent(LastMessageModel lastMessage) {
            }

            public void notifyChatError(DatabaseError error) {
            }
        });
        List<FirebaseRequestModel> listeners = chat().startChatListeners(me.getId());
        String anaToMe = "chatLists/" + ana.getId() + "/" + me.getId();

        // Ana writes from her device: my list shows it and her entry gets the delivery receipt
        send(chatId(ana.getId(), me.getId()), me.getId(), ana, "Hi Noa!", true);
        // The last notified row is checked, since earlier events may arrive before the message.
        Await.until("Ana's message in my list", () -> !shown.isEmpty() && "Hi Noa!".equals(shown.get(shown.size() - 1).getText()));
        LastMessageModel row = shown.get(shown.size() - 1);
        assertEquals(ana.getId(), row.getId());
        assertEquals("Ana Torres", row.getProfile().getFullName());
        // One incoming message from a closed conversation leaves one unread message.
        assertEquals(Integer.valueOf(1), row.getUnreadMessages());
        // The receipt is written on ana's entry for me, not on mine.
        Await.until("the delivery receipt", () -> "receivedBy".equals(valueAt(anaToMe + "/action")));
        assertNotNull(valueAt(anaToMe + "/receivingDate"));

        // with the conversation open, the next message is read at once
        chat().setActiveChat(ana.getId());
        send(chatId(ana.getId(), me.getId()), me.getId(), ana, "Coffee?", true);
        Await.until("the read receipt", () -> "readBy".equals(valueAt(anaToMe + "/action")));
        // The reset follows the read receipt, so it is polled separately.
        Await.until("my unread count reset", () -> number(valueAt("chatLists/" + me.getId() + "/" + ana.getId() + "/unreadMessages")) == 0);
        assertEquals("Coffee?", chat().getChats().get(ana.getId()).getText());
        chat().removeFireBaseListeners(listeners);
    }

    @Test
    public void sendingWritesBothListsTheMessageAndAPushInOneWrite() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Ola Ruiz");
        int ben = 2;
        String chatId = chatId(ben, me.getId());
        List<Object> benEntry = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("chatLists/" + ben + "/" + me.getId()).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                benEntry.add(snapshot.getValue());
            }

            public void onCancelled(DatabaseError error) {
            }
        });

        send(chatId, ben, me, "Hello Ben", true);
        // Ben's entry went from nothing to complete in one change
        assertEquals(2, benEntry.size());
        Map<String, Object> entry = (Map<String, Object>) benEntry.get(1);
        assertEquals("Hello Ben", entry.get("text"));
        assertEquals(me.getId().intValue(), number(entry.get("senderId")));
        assertEquals(1, number(entry.get("unreadMessages")));
        assertEquals("Ola Ruiz", ((Map<String, Object>) entry.get("profile")).get("fullName"));
        assertEquals("Hello Ben", valueAt("chatLists/" + me.getId() + "/" + ben + "/text"));

        // The message itself is stored once under chats/<chatId>.
        Map<String, Object> messages = (Map<String, Object>) valueAt("chats/" + chatId);
        assertEquals(1, messages.size());
        Map<String, Object> message = (Map<String, Object>) messages.values().iterator().next();
        assertEquals("Hello Ben", message.get("text"));
        assertEquals("text", message.get("type"));

        Map<String, Object> push = null;
        for (Object queued : ((Map<String, Object>) valueAt("pushNotificationsQueue")).values()) {
            Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) queued).get("data");
            // The push data holds ids as strings, so the sender is compared through
            // String.valueOf.
            if (String.valueOf(me.getId()).equals(data.get("senderId"))) {
                push = (Map<String, Object>) queued;
            }
        }
        assertNotNull(push);
        assertEquals(ben, number(push.get("receiverId")));
        Map<String, Object> data = (Map<String, Object>) push.get("data");
        assertEquals("2", data.get("receiverId"));
        assertEquals("Hello Ben", data.get("text"));
        assertEquals("Ola Ruiz", data.get("title"));

        send(chatId, ben, me, "Still there?", false);
        // A send with notify false still raises ben's unread count, from 1 to 2.
        assertEquals(2, number(valueAt("chatLists/" + ben + "/" + me.getId() + "/unreadMessages")));
        // An outgoing message, which has no id yet, is looked up in a list of stored ones.
        LastMessageModel outgoing = new LastMessageModel(me.getId(), "Hello Ben", "text", 1L, "newMessage", null);
        // new LastMessageModel(7) carries only an id; the outgoing one has none, so the comparison
        // must report no match.
        assertFalse(Arrays.asList(new LastMessageModel(7)).contains(outgoing));
    }

    @Test
    public void historyLoadsByPagesThenLive() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Pia Lund");
        ProfileModel chloe = FirebaseChats.profileOf(FirebaseChats.signInAs("seed-chloe"));
        String chatId = chatId(chloe.getId(), me.getId());
        // Sends m0 to m24, 25 messages in order.
        for (int i = 0; i < 25; i++) {
            send(chatId, chloe.getId(), me, "m" + i, false);
        }

        List<MessageModel> page = answer(cb -> chat().readMessagesByPage(chatId, null, null, cb));
        // The first page holds the newest 20, oldest first: 25 minus 20 leaves m5 to m24.
        assertEquals(20, page.size());
        assertEquals("m5", page.get(0).getText());
        assertEquals("m24", page.get(19).getText());
        // Using the page's first id as the cursor returns the 5 older ones, m0 to m4, without the
        // cursor itself.
        List<MessageModel> older = answer(cb -> chat().readMessagesByPage(chatId, page.get(0).getId(), null, cb));
        assertEquals(5, older.size());
        assertEquals("m0", older.get(0).getText());
        assertEquals("m4", older.get(4).getText());

        List<MessageModel> live = new ArrayList<>();
        // Starting after m24's id, only later messages should arrive; a size of 1 below shows m24
        // was not delivered again.
        FirebaseRequestModel listener = chat().readMessagesByChildEvent(chatId, page.get(19).getId(), null, new FirebaseChildCallBack<MessageModel, Object>() {
            public void onChildAdded(MessageModel message) {
                live.add(message);
            }

            public void onChildChanged(MessageModel message) {
            }

            public void onChildRemoved(MessageModel message) {
            }

            public void onChildMoved(MessageModel message) {
            }

            public void onCancelled(Object error) {
            }
        });
        send(chatId, me.getId(), chloe, "Hi Pia", false);
        Await.until("Chloe's answer", () -> !live.isEmpty());
        assertEquals(1, live.size());
        assertEquals("Hi Pia", live.get(0).getText());
        assertEquals(chloe.getId(), live.get(0).getSenderId());
        chat().removeFireBaseListeners(Arrays.asList(listener));
    }

    @Test
    public void giftsAndBubbleColoursListTheAvailableOnesInOrder() {
        List<GiftModel> gifts = answer(cb -> chat().readGifts(cb));
        List<Integer> giftIds = new ArrayList<>();
        for (GiftModel gift : gifts) {
            giftIds.add(gift.getId());
        }
        // The ids come back sorted, 1 to 5.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), giftIds);
        assertEquals("rose.png", gifts.get(0).getBase());

        List<BubbleColorModel> colours = answer(cb -> chat().readBubbleColors(cb));
        List<Integer> colourIds = new ArrayList<>();
        for (BubbleColorModel colour : colours) {
            colourIds.add(colour.getId());
        }
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), colourIds);
        assertEquals("#0ad885", colours.get(0).getBackgroundColor());
    }

    @Test
    public void everySubscriptionPerkReadsAFlag() {
        for (String perk : Arrays.asList(Const.PERK_VIDEO_CALL, Const.PERK_DIRECT_MESSAGES, Const.PERK_GIFTS, Const.PERK_GHOST,
                Const.PERK_VIEWERS, Const.PERK_BUBBLE_COLOR, Const.PERK_JUMBO_TILES)) {
            Boolean flag = answer(cb -> MainApplication.getInstance().checkSubscriptionPerk(perk, cb));
            // The perk name is the assertion message, so a failure names the perk whose flag was
            // not true.
            assertEquals(perk, Boolean.TRUE, flag);
        }
    }

    @Test
    public void deletingOneThenAllConversationsHidesThemForMeOnly() throws Exception {
        ProfileModel me = FirebaseChats.signedUpUser("Rae Moss");
        for (int friend : new int[]{4, 5, 6}) {
            send(chatId(friend, me.getId()), friend, me, "Hi", false);
        }
        List<Integer> deleted = new ArrayList<>();
        chat().addChatNotifier(new ChatService.ChatNotifier() {
            public void notifyChatEvent(LastMessageModel lastMessage, boolean isAddFirstTime) {
            }

            public void notifyDeletedChatEvent(LastMessageModel lastMessage) {
                deleted.add(lastMessage.getId());
            }

            public void notifyChatError(DatabaseError error) {
            }
        });
        List<FirebaseRequestModel> listeners = chat().startChatListeners(me.getId());
        Await.until("my three chats", () -> chat().getChats().size() == 3);

        answer(cb -> chat().deleteConversation(me.getId(), 4, cb));
        // Deleting one chat must reach the notifier with that friend's id.
        Await.until("David's chat gone", () -> deleted.contains(4));
        assertEquals(new HashSet<>(Arrays.asList(5, 6)), chat().getChats().keySet());
        assertEquals("deleted", valueAt("chatLists/" + me.getId() + "/4/action"));
        Object firstDeletion = valueAt("chatLists/" + me.getId() + "/4/deletionDate");

        answer(cb -> chat().deleteAllConversations(me.getId(), cb));
        Await.until("all chats gone", () -> chat().getChats().isEmpty());
        // Deleting all must keep the first deletionDate of a chat that was already deleted.
        assertEquals(firstDeletion, valueAt("chatLists/" + me.getId() + "/4/deletionDate"));
        assertEquals("deleted", valueAt("chatLists/" + me.getId() + "/6/action"));
        // the friends keep their side
        assertEquals("newMessage", valueAt("chatLists/5/" + me.getId() + "/action"));
        assertEquals(1, ((Map<String, Object>) valueAt("chats/" + chatId(5, me.getId()))).size());
        chat().removeFireBaseListeners(listeners);
    }
}
