/*
 * Keeps the signed-in user's chat state in sync with a Firebase Realtime Database: it reports the
 * user's own presence, listens to the presence and chat-list entries of the people they talk to,
 * pages and streams messages, and writes messages, calls, read receipts and soft deletions.
 * startChatListeners attaches three listeners whose callbacks fill the presenceStore and chats
 * maps and pass events to the registered PresenceNotifier and ChatNotifier sets. Writes that touch
 * several users' chatLists entries are built as one path-to-value map and sent in a single
 * updateChildren call, so both sides change together. Paging and the live message listener share
 * messageKeyCache so a message reaches the caller once, and its keys persist until
 * clearMessageKeyCache replaces the set. Own presence is only pushed to presenceQueue, never
 * written to the presence node, with an idle report scheduled two minutes after the last activity.
 */
package com.obroria.jelly.chat;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.OnDisconnect;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.obroria.jelly.firebase.CallBack;
import com.obroria.jelly.firebase.FirebaseChildCallBack;
import com.obroria.jelly.firebase.FirebaseDatabaseReference;
import com.obroria.jelly.firebase.FirebaseRepository;
import com.obroria.jelly.firebase.FirebaseRequestModel;
import com.obroria.jelly.model.BubbleColorModel;
import com.obroria.jelly.model.GiftModel;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.LocationChatModel;
import com.obroria.jelly.model.MessageModel;
import com.obroria.jelly.model.PresenceModel;
import com.obroria.jelly.model.ProfileModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads, updates and listeners go through the inherited fireBase* helpers with CallBack adapters,
 * apart from the presenceQueue pushes and the disconnect write, which use the references directly.
 */
public class ChatService extends FirebaseRepository {

    /**
     * 120000 ms, two minutes: both the delay before an idle status is reported and the minimum gap
     * between two online reports from updateLastOnlinePresence.
     */
    public final static int PRESENCE_REPORT_TIME = (60 * 1000) * 2;

    /**
     * Root reference for multi-path updates whose keys are full paths such as
     * chatLists/<a>/<b>/action.
     */
    private DatabaseReference rootDatabaseReference = FirebaseDatabaseReference.DATABASE.getReference();
    /**
     * .info/connected is a special location the SDK keeps true while the client is connected to
     * the server and false otherwise.
     */
    private DatabaseReference connectedDatabaseReference = FirebaseDatabaseReference.DATABASE.getReference(".info/connected");
    /**
     * Own presence changes are appended here as new push children rather than written straight
     * into presence.
     */
    private DatabaseReference presenceQueueDatabaseReference = FirebaseDatabaseReference.DATABASE.getReference("presenceQueue");
    /**
     * Read per user: presence/<userId>/<otherId> holds the status of each contact that user sees.
     */
    private DatabaseReference presenceDatabaseReference = FirebaseDatabaseReference.DATABASE.getReference("presence");
    /**
     * chatLists/<ownerId>/<otherId> holds the owner's summary of one conversation: last message,
     * sending, reading, receiving and deletion dates, action, unread count and a copy of the other
     * user's profile.
     */
    private DatabaseReference chatListsDatabaseReference = FirebaseDatabaseReference.DATABASE.getReference("chatLists");
    private DatabaseReference chatsDatabaseReference = FirebaseDatabaseReference.DATABASE.getReference("chats");
    private DatabaseReference configsDatabaseReference = FirebaseDatabaseReference.DATABASE.getReference("configs");

    /**
     * Time of the last online report, compared against PRESENCE_REPORT_TIME to throttle repeats;
     * it starts at construction time.
     */
    private Calendar lastOnlinePresenceSent = Calendar.getInstance();
    /**
     * Latest presence per contact id, filled by emitPresence and read when a chat item is
     * processed.
     */
    private Map<Integer, PresenceModel> presenceStore = new HashMap();
    /**
     * Every chat item seen by the chat listener, keyed by the other user's id, including deleted
     * or blocked ones; getChats filters them out.
     */
    private Map<Integer, LastMessageModel> chats = new HashMap();
    /**
     * Keys of messages already handed out by paging or the live listener, so the same message is
     * not returned twice.
     */
    private Set<String> messageKeyCache = new HashSet();

    /**
     * Pending server-side write registered for the current connection, kept so it can be cancelled
     * when a later connect event registers a new one.
     */
    private OnDisconnect onDisconnectReference;
    /**
     * Id of the chat currently on screen; a new message arriving for it is marked read at once in
     * processChat.
     */
    private Integer activeChatId;
    /**
     * Stays non-null from scheduling until stopIdleTimer, even after its task has run, so
     * startIdleTimer schedules no second idle report in between.
     */
    private Timer idleTimer;

    /**
     * Returns null when no presence has arrived yet for that id.
     */
    public PresenceModel findPresenceById(int id) {
        return this.presenceStore.get(id);
    }

    // utility
    private Map<String, Object> createPresenceObject(String status, Integer userId) {
        Map<String, Object> presenceObject = new HashMap();
        // ServerValue.TIMESTAMP makes the server fill in its own time when the write lands, not
        // the device clock.
        presenceObject.put("lastChangedDate", ServerValue.TIMESTAMP);
        presenceObject.put("status", status);
        presenceObject.put("userId", userId);

        return presenceObject;
    }

    /**
     * Appends one presence record under a fresh push key; the write is not awaited and its errors
     * are not reported.
     */
    public void saveToPresenceQueue(String status, Integer userId) {
        Map<String, Object> presenceObject = createPresenceObject(status, userId);
        presenceQueueDatabaseReference.push().setValue(presenceObject);
    }

    // listens to the connection state and reports online/offline presence
    private FirebaseRequestModel initialisePresenceConnectionListener(Integer userId) {
        return fireBaseDataChangeListener(connectedDatabaseReference, new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot data) {
                // Only a true value does any work, so losing the connection writes nothing from
                // here; the offline record comes from the disconnect write registered below.
                boolean connected = data.getValue(Boolean.class).booleanValue();

                if (connected) {
                    // if connected, create a map for offline presence
                    Map<String, Object> offlinePresenceObject = createPresenceObject("offline", userId);

                    // Cancels the disconnect write from the previous connect event before a new
                    // one is registered under a new push key.
                    if (onDisconnectReference != null) {
                        onDisconnectReference.cancel();
                    }

                    // send the presence offline when the app is closed or is killed.
                    onDisconnectReference = presenceQueueDatabaseReference.push().onDisconnect();
                    onDisconnectReference.setValue(offlinePresenceObject);

                    // send the online presence from the user.
                    saveToPresenceQueue("online", userId);

                    // Resets the throttle, so updateLastOnlinePresence sends no further online
                    // report for the next two minutes.
                    lastOnlinePresenceSent = Calendar.getInstance();
                }
            }

            public void onError(DatabaseError error) {
                //no-op
            }
        });
    }

    /**
     * Cancelling the Timer also discards its pending idle task and ends its thread; nulling it
     * lets startIdleTimer create a fresh one.
     */
    private void stopIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /**
     * Does nothing while a timer exists, so repeated calls don't stack idle reports; the single
     * report runs PRESENCE_REPORT_TIME after the call that created the timer.
     */
    public void startIdleTimer(Integer userId) {
        if (idleTimer == null) {
            idleTimer = new Timer();
            idleTimer.schedule(new IdleTimerTask(userId), PRESENCE_REPORT_TIME);
        }
    }

    /**
     * Runs once on the Timer's own background thread, not on the caller's thread.
     */
    class IdleTimerTask extends TimerTask {
        private Integer userId;

        public IdleTimerTask(Integer userId){
            this.userId = userId;
        }

        public void run() {
            saveToPresenceQueue("idle", userId);
        }
    }

    /**
     * Called on user activity: restarts the idle countdown and re-sends online at most once per
     * PRESENCE_REPORT_TIME. Example: last report at 0 s and a call at 90 s gives 90000 < 120000,
     * so nothing is sent; a call at 150 s sends online and moves the mark to 150 s.
     */
    public void updateLastOnlinePresence(Integer userId) {
        stopIdleTimer();

        long currentTime = Calendar.getInstance().getTimeInMillis();
        //if now and the time of the last online reported is greater and equal that 120000 -> report again the online status
        if ((currentTime - lastOnlinePresenceSent.getTimeInMillis()) >= PRESENCE_REPORT_TIME) {
            lastOnlinePresenceSent = Calendar.getInstance();
            saveToPresenceQueue("online", userId);
        }

        startIdleTimer(userId);
    }

    // presence
    // - after connection is on monitor the presence/**  node
    public static interface PresenceNotifier {
        /**
         * Listeners get each stored presence through notifyPresenceEvent and a cancelled presence
         * listener through notifyPresenceError.
         */
        void notifyPresenceEvent(PresenceModel presence);
        void notifyPresenceError(DatabaseError error);
    }

    /**
     * The snapshot key is the contact's id and must parse as an int. The presence is stored,
     * attached to the matching chat item if one is cached so chat rows carry it, then sent to each
     * notifier; a missing snapshot is ignored.
     */
    private void emitPresence(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            PresenceModel presence = dataSnapshot.getValue(PresenceModel.class);
            presence.setId(Integer.parseInt(dataSnapshot.getKey()));
            presenceStore.put(presence.getId(), presence);

            LastMessageModel lastMessage = chats.get(presence.getId());
            if (lastMessage != null) {
                lastMessage.setPresence(presence);
            }

            //emit
            for (PresenceNotifier presenceNotifier : presenceNotifierList) {
                if (presenceNotifier != null) {
                    presenceNotifier.notifyPresenceEvent(presence);
                }
            }
        }
    }

    // use this on start
    private FirebaseRequestModel readPresenceByChildEvent(Integer userId) {
        // Listens on presence/<userId>, one child per contact; additions and changes both go
        // through emitPresence, and a removed child leaves the last stored status in place.
        return fireBaseChildEventListener(presenceDatabaseReference.child(userId.toString()), new FirebaseChildCallBack<DataSnapshot, DatabaseError>() {
            public void onChildAdded(DataSnapshot dataSnapshot) {
                emitPresence(dataSnapshot);
            }

            public void onChildChanged(DataSnapshot dataSnapshot) {
                emitPresence(dataSnapshot);
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            public void onChildMoved(DataSnapshot dataSnapshot) {}

            public void onCancelled(DatabaseError databaseError) {
                for (PresenceNotifier presenceNotifier : presenceNotifierList) {
                    if (presenceNotifier != null) {
                        presenceNotifier.notifyPresenceError(databaseError);
                    }
                }
            }
        });
    }

    // chat
    public static interface ChatNotifier {
        /**
         * isAddFirstTime is true when the item came from onChildAdded and false from
         * onChildChanged; items that isValidChat rejects go to notifyDeletedChatEvent instead.
         */
        void notifyChatEvent(LastMessageModel lastMessage, boolean isAddFirstTime);
        void notifyDeletedChatEvent(LastMessageModel lastMessage);
        void notifyChatError(DatabaseError error);
    }

    /**
     * Returns a new map holding only items that pass isValidChat; the items are the same objects
     * held in chats, not copies.
     */
    public Map<Integer, LastMessageModel> getChats() {
        Map<Integer, LastMessageModel> rtn= new HashMap();

        for (Map.Entry<Integer, LastMessageModel> entry: chats.entrySet()) {
            LastMessageModel chatItem = entry.getValue();

            if (isValidChat(chatItem)) {
                rtn.put(chatItem.getId(), chatItem);
            }
        }

        return rtn;
    }

    /**
     * Pass null when no chat is open, so incoming messages are only marked received.
     */
    public void setActiveChat(Integer chatId) {
        this.activeChatId = chatId;
    }

    /**
     * A chat counts as deleted while its deletion date is at or after the last sending date, so a
     * later message makes it visible again. Example: deletion 1000 with sending 900 hides it,
     * sending 1100 shows it. If either date is null the item is kept.
     */
    private boolean isValidChat(LastMessageModel chatItem) {
        // is chat still active?
        if (chatItem.getDeletionDate() != null && chatItem.getSendingDate() != null && chatItem.getDeletionDate() >= chatItem.getSendingDate()) {
            return false;
        }

        // is the chat blocked?
        if (chatItem.getStatus() != null && chatItem.getStatus().equals("blocker")) {
            return false;
        }

        return true;
    }

    /**
     * Writes receivingDate and action receivedBy into chatLists/<profileId>/<senderId>;
     * processChat passes the other user as profileId, so the update lands in the other user's
     * entry for this user. The outcome is ignored.
     */
    private void sendReceivingDate(Integer profileId, Integer senderId) {
        String receiverPath = "chatLists/" + profileId + "/" + senderId;
        Long receivingDate = Calendar.getInstance().getTimeInMillis();

        // Create a map for parallel update
        Map<String, Object> childUpdates = new HashMap();
        childUpdates.put(receiverPath + "/receivingDate", receivingDate); //update receiving date.
        childUpdates.put(receiverPath + "/action", "receivedBy"); //update action.

        fireBaseUpdateChildren(rootDatabaseReference, childUpdates, new CallBack<DatabaseError, DatabaseError>() {
            public void onSuccess(DatabaseError value) {
                //no-op
            }

            public void onError(DatabaseError error) {
                //no-op
            }
        });
    }


    /**
     * Marks the other user's entry readBy with a device-clock date and, in the same update, clears
     * the unread count in chatLists/<senderId>/<profileId>, which is this user's own entry.
     */
    private void sendReadingDate(Integer profileId, Integer senderId) {
        String receiverPath = "chatLists/" + profileId + "/" + senderId;
        String senderPath = "chatLists/" + senderId + "/" + profileId;
        Long readingDate = Calendar.getInstance().getTimeInMillis();

        // Create a map for parallel update
        Map<String, Object> childUpdates = new HashMap();
        childUpdates.put(receiverPath + "/readingDate", readingDate); //update reading date.
        childUpdates.put(receiverPath + "/action", "readBy"); //update action.
        childUpdates.put(senderPath + "/unreadMessages", 0); //reset unread messages count.

        fireBaseUpdateChildren(rootDatabaseReference, childUpdates, new CallBack<DatabaseError, DatabaseError>() {
            public void onSuccess(DatabaseError value) {
                //no-op
            }

            public void onError(DatabaseError error) {
                //no-op
            }
        });
    }

    /**
     * Handles one child of chatLists/<profileId>, whose key is the other user's id. Items without
     * a senderId are ignored entirely; the rest are cached in chats before validation, so even
     * hidden chats hold their latest state.
     */
    private void processChat(Integer profileId, DataSnapshot dataSnapshot, boolean isAddFirstTime) {
        LastMessageModel chatItem = dataSnapshot.getValue(LastMessageModel.class);

        if (chatItem != null && chatItem.getSenderId() != null) {
            chatItem.setId(Integer.parseInt(dataSnapshot.getKey().toString()));
            chats.put(chatItem.getId(), chatItem);

            if (isValidChat(chatItem)) {
                // The profile copy lives under the item's profile child and gets the same key as
                // its id.
                ProfileModel profile = dataSnapshot.child("profile").getValue(ProfileModel.class);

                if (profile != null) {
                    profile.setId(Integer.parseInt(dataSnapshot.getKey().toString()));
                }

                chatItem.setProfile(profile);

                //if another profile send the message than profile -> change his status to received
                if ("newMessage".equals(chatItem.getAction()) && !chatItem.getSenderId().equals(profileId)) {
                    // sendReadingDate sets this entry's unreadMessages to 0, and the change event
                    // that follows fails this check, so receipts are not written again for the
                    // same messages.
                    if (chatItem.getUnreadMessages() != null && chatItem.getUnreadMessages() > 0) {
                        // profileId -> the user who is logged in | senderId -> the user who sent the message
                        sendReceivingDate(chatItem.getId(), profileId);

                        // When this chat is open on screen, a read receipt follows the received
                        // one straight away.
                        if (activeChatId != null && activeChatId.equals(chatItem.getId())) {
                            sendReadingDate(chatItem.getId(), profileId);
                        }
                    }
                }

                // May be null if the presence listener has not delivered this contact yet;
                // emitPresence sets it on this same object later.
                chatItem.setPresence(findPresenceById(chatItem.getId()));

                //emit
                for (ChatNotifier chatNotifier : chatNotifierList) {
                    if (chatNotifier != null) {
                        chatNotifier.notifyChatEvent(chatItem, isAddFirstTime);
                    }
                }
            } else {
                for (ChatNotifier chatNotifier : chatNotifierList) {
                    if (chatNotifier != null) {
                        chatNotifier.notifyDeletedChatEvent(chatItem);
                    }
                }
            }
        }
    }

    // use this on start
    private FirebaseRequestModel readChatsByChildEvent(Integer profileId) {
        // Listens on chatLists/<profileId>; removals and moves are ignored, so a chat leaves the
        // list only through a deletionDate or blocker status change.
        return fireBaseChildEventListener(chatListsDatabaseReference.child(profileId.toString()), new FirebaseChildCallBack<DataSnapshot, DatabaseError>() {
            public void onChildAdded(DataSnapshot dataSnapshot) {
                processChat(profileId, dataSnapshot, true);
            }

            public void onChildChanged(DataSnapshot dataSnapshot) {
                processChat(profileId, dataSnapshot, false);
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            public void onChildMoved(DataSnapshot dataSnapshot) {}

            public void onCancelled(DatabaseError databaseError) {
                for (ChatNotifier chatNotifier : chatNotifierList) {
                    if (chatNotifier != null) {
                        chatNotifier.notifyChatError(databaseError);
                    }
                }
            }
        });
    }

    private void getFriendChat(Integer profileId, Integer senderId, CallBack<LastMessageModel, Object> callBack) {
        // Reads chatLists/<profileId>/<senderId> once; resolves with null when the entry doesn't
        // exist, otherwise with the item, its profile copy and its key as id.
        DatabaseReference reference = chatListsDatabaseReference.child(profileId.toString()).child(senderId.toString());

        fireBaseReadData(reference, new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    LastMessageModel chatItem = dataSnapshot.getValue(LastMessageModel.class);
                    ProfileModel soulmateProfile = dataSnapshot.child("profile").getValue(ProfileModel.class);

                    chatItem.setProfile(soulmateProfile);
                    chatItem.setId(Integer.parseInt(dataSnapshot.getKey().toString()));

                    callBack.onSuccess(chatItem);
                } else {
                    callBack.onSuccess(null);
                }
            }

            public void onError(DatabaseError error) {
                callBack.onError(error);
            }
        });
    }

    public void getOwnChat(Integer peopleId, Integer profileId, CallBack<LastMessageModel, Object> callBack) {
        // Same read as getFriendChat, on chatLists/<peopleId>/<profileId>.
        DatabaseReference reference = chatListsDatabaseReference.child(peopleId.toString()).child(profileId.toString());

        fireBaseReadData(reference, new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    LastMessageModel chatItem = dataSnapshot.getValue(LastMessageModel.class);
                    ProfileModel soulmateProfile = dataSnapshot.child("profile").getValue(ProfileModel.class);

                    chatItem.setProfile(soulmateProfile);
                    chatItem.setId(Integer.parseInt(dataSnapshot.getKey().toString()));

                    callBack.onSuccess(chatItem);
                } else {
                    callBack.onSuccess(null);
                }
            }

            public void onError(DatabaseError error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * Marks a conversation as opened by me: reads the other user's entry for me first, then builds
     * one multi-path update from it. Each time, my entry's unread count is cleared and a readBy
     * receipt is written to theirs.
     */
    public void updateReadingDate(ProfileModel profile, ProfileModel me, CallBack<Object, Object> callBack) {
        getFriendChat(profile.getId(), me.getId(), new CallBack<LastMessageModel, Object>() {
            public void onSuccess(LastMessageModel friendChatItem) {
                String senderPath = "chatLists/" + me.getId() + "/" + profile.getId();
                String receiverPath = "chatLists/" + profile.getId() + "/" + me.getId();

                // Create a map for parallel update
                Map<String, Object> childUpdates = new HashMap();

                //check if is the first time when I open the profile within the general chat
                if (friendChatItem == null || friendChatItem.getSendingDate() == null) {
                    childUpdates.put(senderPath + "/sendingDate", Calendar.getInstance().getTimeInMillis()); //update sending date.
                    childUpdates.put(receiverPath + "/sendingDate", Calendar.getInstance().getTimeInMillis()); //update sending date.
                }

                childUpdates.put(senderPath + "/unreadMessages", 0); //update unread messages count
                childUpdates.put(receiverPath + "/readingDate", Calendar.getInstance().getTimeInMillis()); //update reading date.
                childUpdates.put(receiverPath + "/action", "readBy"); //update action.

                //check that for the first time I open the soulmate profile allow a profile update
                //the second time I will open the profile this section will be skipped, this will avoid profile update if the soulmate will change its settings
                if (friendChatItem == null || friendChatItem.getSenderId() == null) {
                    // Each side stores the other's profile: my entry gets their details and theirs
                    // gets mine; a missing birth date or media writes null, which removes that
                    // child.
                    childUpdates.put(senderPath + "/profile/birthDateTimestamp", (profile.getBirthDate() != null ? profile.getBirthDate().getTime(): null) );
                    childUpdates.put(senderPath + "/profile/fullName", profile.getFullName());
                    childUpdates.put(senderPath + "/profile/displayName", profile.getDisplayName());
                    childUpdates.put(senderPath + "/profile/media/extension", (profile.getMedia() != null ? profile.getMedia().getExtension() : null) );
                    childUpdates.put(senderPath + "/profile/media/name", (profile.getMedia() != null ? profile.getMedia().getName() : null) );

                    childUpdates.put(receiverPath + "/profile/birthDateTimestamp", (me.getBirthDate() != null ? me.getBirthDate().getTime() : null) );
                    childUpdates.put(receiverPath + "/profile/fullName", me.getFullName());
                    childUpdates.put(receiverPath + "/profile/displayName", me.getDisplayName());
                    childUpdates.put(receiverPath + "/profile/media/extension", (me.getMedia() != null ? me.getMedia().getExtension() : null) );
                    childUpdates.put(receiverPath + "/profile/media/name", (me.getMedia() != null ? me.getMedia().getName() : null) );
                }

                // The caller is resolved with null on success.
                fireBaseUpdateChildren(rootDatabaseReference, childUpdates, new CallBack<DatabaseError, DatabaseError>() {
                    public void onSuccess(DatabaseError value) {
                        callBack.onSuccess(null);
                    }

                    public void onError(DatabaseError error) {
                        callBack.onError(error);
                    }
                });
            }

            // If the friend chat lookup fails, no update is made and the caller is told.
            public void onError(Object error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * Keys are push ids, which sort by creation time, so ordering by key pages chronologically.
     * The first page is the last 20 messages; later pages end at lastMessageId inclusive, so 21
     * are fetched and the already cached boundary message is dropped, leaving up to 20 older ones.
     */
    public void readMessagesByPage(String chatId, String lastMessageId, Long deletionDate, CallBack<List<MessageModel>, Object> callBack) {
        Query messageListQuery = chatsDatabaseReference.child(chatId).orderByKey().limitToLast(20); //load 20 messages when the page is first loaded

        if (lastMessageId != null) {
            messageListQuery = chatsDatabaseReference.child(chatId).orderByKey().endAt(lastMessageId).limitToLast(21); //load 21 messages when I move to top of the page
        }

        fireBaseReadData(messageListQuery, new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                List<MessageModel> messageList = new ArrayList();

                if (dataSnapshot.exists()) {
                    // Children arrive in ascending key order, so the list is oldest first.
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        MessageModel message = child.getValue(MessageModel.class);

                        // don't load messages earlier or equals than the accepted date.
                        if (deletionDate != null && message.getSendingDate() <= deletionDate) {
                            continue;
                        }

                        // avoid already page sync messages.
                        if (messageKeyCache.contains(child.getKey()) == false) {
                            message.setId(child.getKey());
                            messageKeyCache.add(message.getId());

                            messageList.add(message);
                        }
                    }
                }

                callBack.onSuccess(messageList);
            }

            public void onError(DatabaseError error) {
                callBack.onError(error);
            }
        });
    }

    // use this on chat window (it listens for new message)
    public FirebaseRequestModel readMessagesByChildEvent(String chatId, String lastMessageId, Long deletionDate, FirebaseChildCallBack<MessageModel, Object> callBack) {
        // Without lastMessageId the listener delivers every message in the chat as an added event;
        // with it, delivery starts at that key inclusive, and the cache check drops that first one
        // and any already paged. Only additions reach the caller.
        Query messageListQuery = chatsDatabaseReference.child(chatId).orderByKey();

        if (lastMessageId != null) {
            messageListQuery = chatsDatabaseReference.child(chatId).orderByKey().startAt(lastMessageId);
        }

        //listen to every new message
        return fireBaseChildEventListener(messageListQuery, new FirebaseChildCallBack<DataSnapshot, DatabaseError>() {
            public void onChildAdded(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    MessageModel message = dataSnapshot.getValue(MessageModel.class);

                    // don't load messages earlier or equals than the accepted date.
                    if (deletionDate != null && message.getSendingDate() <= deletionDate) {
                        return;
                    }

                    // avoid already page sync messages.
                    if (messageKeyCache.contains(dataSnapshot.getKey())) {
                        return;
                    }

                    message.setId(dataSnapshot.getKey());
                    messageKeyCache.add(message.getId());

                    callBack.onChildAdded(message);
                }
            }

            public void onChildChanged(DataSnapshot dataSnapshot) {}
            public void onChildRemoved(DataSnapshot dataSnapshot) {}
            public void onChildMoved(DataSnapshot dataSnapshot) {}

            public void onCancelled(DatabaseError databaseError) {
                callBack.onCancelled(databaseError);
            }
        });
    }

    /**
     * Replaces the set rather than clearing it; until this is called, keys from a previously
     * opened chat stay cached.
     */
    public void clearMessageKeyCache() {
        messageKeyCache = new HashSet();
    }

    /**
     * Reads chatLists/<senderId>/<profileId>/unreadMessages, which from sendMessage is the
     * friend's count for this user; a missing value gives 0 and a non-numeric one makes parseInt
     * throw.
     */
    private void getUnreadMessages(Integer senderId, Integer profileId, CallBack<Integer, Object> callBack) {
        fireBaseReadData(chatListsDatabaseReference.child(senderId.toString()).child(profileId.toString()).child("unreadMessages"), new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot data) {
                int totalUnreadMessages = 0;

                if (data.exists()) {
                    totalUnreadMessages = Integer.parseInt(data.getValue().toString());
                }

                callBack.onSuccess(totalUnreadMessages);
            }

            public void onError(DatabaseError error) {
                callBack.onError(error);
            }
        });
    }

    private String getMessageID(String chatId) {
        // push() here only creates a new client-side, time-ordered key; nothing is written until
        // the multi-path update.
        return chatsDatabaseReference.child(chatId).push().getKey();
    }

    public void sendMessage(String chatId,
                            Integer friendId,
                            ProfileModel myself,
                            String msgText,
                            String messageType,
                            String thumb,
                            String mediaKey,
                            String downloadUrl,
                            String location,
                            String giftId,
                            CallBack<Object, Object> callBack
    ) {
        // Same as the full overload with isNotificationActive set to true.
        sendMessage(chatId, friendId, myself, msgText, messageType, thumb, mediaKey, downloadUrl, location, giftId, true, callBack);
    }

    public void sendMessage(String chatId,
                            Integer friendId,
                            ProfileModel myself,
                            String msgText,
                            String messageType,
                            String thumb,
                            String mediaKey,
                            String downloadUrl,
                            String location,
                            String giftId,
                            boolean isNotificationActive,
                            CallBack<Object, Object> callBack
    ) {
        // Reads the friend's unread count, then writes everything in one updateChildren: the
        // summary in both users' entries, the friend's count and my profile copy, the message
        // under chats/<chatId>/<new key>, and optionally a notification record. The count is the
        // value just read plus one, not a server-side increment.
        getUnreadMessages(friendId, myself.getId(), new CallBack<Integer, Object>() {
            public void onSuccess(Integer totalUnreadMessages) {
                String myselfPath = "chatLists/" + myself.getId() + "/" + friendId;
                String friendPath = "chatLists/" + friendId + "/" + myself.getId();

                MessageModel message = new MessageModel(myself.getId(), msgText, messageType);

                if (thumb != null) { message.setThumb(thumb); }
                if (mediaKey != null) { message.setKey(mediaKey); }
                if (giftId != null) { message.setGift(giftId); }

                LocationChatModel locationModel = null;

                if (location != null && location.isEmpty() == false) {
                    // location is expected as "lat,lng"; for example "45.5,9.2" becomes latitude
                    // 45.5 and longitude 9.2. Any other number of parts leaves the message without
                    // a location, and non-numeric parts make parseDouble throw.
                    String[] positions = location.split(",");

                    if (positions.length == 2) {
                        locationModel = new LocationChatModel(
                                Double.parseDouble(positions[0]),
                                Double.parseDouble(positions[1])
                        );

                        message.setLocation(locationModel);
                    }
                }

                // The same summary object is expanded under both paths, so both users see the same
                // text, type, time and newMessage action.
                LastMessageModel lastMessage = new LastMessageModel(myself.getId(), msgText, messageType, Calendar.getInstance().getTimeInMillis(), "newMessage", locationModel);
                Map<String, Object> messageMap = lastMessage.toMap(myselfPath);

                messageMap.putAll(lastMessage.toMap(friendPath));

                messageMap.put(friendPath + "/readingDate", Calendar.getInstance().getTimeInMillis());
                // Example: if the friend's entry had 3 unread, it now gets 4.
                messageMap.put(friendPath + "/unreadMessages", (totalUnreadMessages + 1)); //update unread messages count
                messageMap.put(friendPath + "/profile/birthDateTimestamp", myself.getBirthDate().getTime());
                messageMap.put(friendPath + "/profile/fullName", myself.getFullName());
                messageMap.put(friendPath + "/profile/displayName", myself.getDisplayName());
                messageMap.put(friendPath + "/profile/media/extension", (myself.getMedia() != null ? myself.getMedia().getExtension() : null) );
                messageMap.put(friendPath + "/profile/media/name", (myself.getMedia() != null ? myself.getMedia().getName() : null) );

                // Get a key for the list and add a message object and make an update
                String messageId = getMessageID(chatId);
                // The MessageModel itself is the value, so the SDK stores its bean properties
                // under the new key.
                messageMap.put("chats/" + chatId + "/" + messageId, message);

                if (isNotificationActive) {
                    // A fresh root push key gives each notification its own node under
                    // pushNotificationsQueue.
                    String notificationId = rootDatabaseReference.push().getKey();
                    // friendId -> receiver id, myselfId -> sender id
                    String messageNotificationPath = "pushNotificationsQueue/" + notificationId;
                    String dataPath = messageNotificationPath + "/data";

                    // receiverId is written twice: as a number on the record and as a string
                    // inside data, where every value is a string.
                    messageMap.put(messageNotificationPath + "/receiverId", friendId);
                    messageMap.put(dataPath + "/receiverId", String.valueOf(friendId));
                    messageMap.put(dataPath + "/senderId", String.valueOf(myself.getId()));
                    messageMap.put(dataPath + "/sendingDate", String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    messageMap.put(dataPath + "/text", msgText);
                    messageMap.put(dataPath + "/type", messageType);
                    messageMap.put(dataPath + "/title", myself.getFullName());
                    // The sender's thumbnail URL, or null, leaving no icon child, when any link of
                    // that chain is missing.
                    messageMap.put(dataPath + "/icon", (myself.getMedia() != null && myself.getMedia().getUrls() != null && myself.getMedia().getUrls().getThumb() != null ? myself.getMedia().getUrls().getThumb() : null));

                    if (downloadUrl != null) {
                        messageMap.put(dataPath + "/image", downloadUrl);
                    }
                }

                fireBaseUpdateChildren(rootDatabaseReference, messageMap, new CallBack<DatabaseError, DatabaseError>() {
                    public void onSuccess(DatabaseError value) {
                        callBack.onSuccess(null);
                    }

                    public void onError(DatabaseError error) {
                        callBack.onError(error);
                    }
                });
            }

            // If the unread count read fails, the message is not sent and the caller is told.
            public void onError(Object error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * Announces a call only in the peer's entry chatLists/<peopleId>/<me>: a newMessage summary
     * with no text, callType as its type, and the sessionId. My own entry is left unchanged, and
     * nothing is added under chats.
     */
    public void startCall(Integer peopleId, ProfileModel myself, String callType, String sessionId, CallBack<Object, Object> callBack) {
        String ownerProfile = "chatLists/" + peopleId + "/" + myself.getId();

        LastMessageModel callMessage = new LastMessageModel(myself.getId(), null, callType, Calendar.getInstance().getTimeInMillis(), "newMessage", null);
        Map<String, Object> messageMap = callMessage.toMap(ownerProfile);

        messageMap.put(ownerProfile + "/readingDate", Calendar.getInstance().getTimeInMillis());
        messageMap.put(ownerProfile + "/sessionId", sessionId);
        messageMap.put(ownerProfile + "/profile/birthDateTimestamp", myself.getBirthDate().getTime());
        messageMap.put(ownerProfile + "/profile/fullName", myself.getFullName());
        messageMap.put(ownerProfile + "/profile/displayName", myself.getDisplayName());
        messageMap.put(ownerProfile + "/profile/media/extension", (myself.getMedia() != null ? myself.getMedia().getExtension() : null) );
        messageMap.put(ownerProfile + "/profile/media/name", (myself.getMedia() != null ? myself.getMedia().getName() : null) );

        Log.i("VideoCallActivity", messageMap.toString());
        fireBaseUpdateChildren(rootDatabaseReference, messageMap, new CallBack<DatabaseError, DatabaseError>() {
            public void onSuccess(DatabaseError value) {
                callBack.onSuccess(null);
            }

            public void onError(DatabaseError error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * Attaches the connection, presence and chat-list listeners for userId and returns their
     * handles in that order; this method does not detach listeners from an earlier call.
     */
    public List<FirebaseRequestModel> startChatListeners(Integer userId) {
        List<FirebaseRequestModel> subscriptions = new ArrayList();

        subscriptions.add(initialisePresenceConnectionListener(userId));
        subscriptions.add(readPresenceByChildEvent(userId));
        subscriptions.add(readChatsByChildEvent(userId));

        Log.d("ChatService", "add new chat listeners: " + subscriptions.size());

        // force refresh
        stopIdleTimer();
        startIdleTimer(userId);

        return subscriptions;
    }

    public void readGifts(CallBack<List<GiftModel>, Object> callBack) {
        // Returns the available gifts from configs/giftsList in order of their id child; an empty
        // or missing list yields an empty list.
        fireBaseReadData(configsDatabaseReference.child("giftsList").orderByChild("id"), new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                List<GiftModel> gifts = new ArrayList();

                if (dataSnapshot.exists()) {
                    for (DataSnapshot dataAttribute: dataSnapshot.getChildren()) {
                        GiftModel gift = dataAttribute.getValue(GiftModel.class);

                        if (gift.getAvailable()) {
                            gifts.add(gift);
                        }
                    }
                }

                callBack.onSuccess(gifts);
            }

            public void onError(DatabaseError databaseError) {
                callBack.onError(databaseError);
            }
        });
    }

    public void readBubbleColors(CallBack<List<BubbleColorModel>, Object> callBack) {
        // Same as readGifts, for configs/bubbleColorsList.
        fireBaseReadData(configsDatabaseReference.child("bubbleColorsList").orderByChild("id"), new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                List<BubbleColorModel> bubbleColors = new ArrayList();

                if (dataSnapshot.exists()) {
                    for (DataSnapshot dataAttribute: dataSnapshot.getChildren()) {
                        BubbleColorModel bubbleColor = dataAttribute.getValue(BubbleColorModel.class);

                        if (bubbleColor.getAvailable()) {
                            bubbleColors.add(bubbleColor);
                        }
                    }
                }

                callBack.onSuccess(bubbleColors);
            }

            public void onError(DatabaseError databaseError) {
                callBack.onError(databaseError);
            }
        });
    }

    public void readPresenceByUser(Integer ownerId, Integer friendId, CallBack<Boolean, Object> callBack) {
        // Reads presence/<ownerId>/<friendId>/status once; online and idle both count as online,
        // and any other value or no value counts as offline.
        fireBaseReadData(presenceDatabaseReference.child(ownerId.toString()).child(friendId.toString()).child("status"), new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                boolean isOnline = false;

                if (dataSnapshot.exists() && (dataSnapshot.getValue().toString().equals("online") || dataSnapshot.getValue().toString().equals("idle"))) {
                    isOnline = true;
                }

                callBack.onSuccess(isOnline);
            }

            public void onError(DatabaseError databaseError) {
                callBack.onError(databaseError);
            }
        });
    }

    /**
     * Soft-deletes by stamping deletionDate with the current time in my entry only; messages stay
     * under chats and the friend's entry is untouched. isValidChat then hides the entry until a
     * newer message arrives.
     */
    public void deleteConversation(Integer profileId, Integer friendId, CallBack<Object, Object> callBack) {
        String chatPath = "chatLists/" + profileId + "/" + friendId;

        Map<String, Object> childUpdates = new HashMap();
        childUpdates.put(chatPath + "/deletionDate", Calendar.getInstance().getTimeInMillis());
        childUpdates.put(chatPath + "/action", "deleted");

        fireBaseUpdateChildren(rootDatabaseReference, childUpdates, new CallBack<DatabaseError, DatabaseError>() {
            public void onSuccess(DatabaseError value) {
                callBack.onSuccess(null);
            }

            public void onError(DatabaseError error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * Reads all of my chatLists entries and, in one update, stamps deletionDate and action deleted
     * on each one not already deleted; when nothing needs marking, the caller gets success without
     * a write.
     */
    public void deleteAllConversations(Integer profileId, CallBack<Object, Object> callBack) {
        DatabaseReference reference = chatListsDatabaseReference.child(profileId.toString());

        fireBaseReadData(reference, new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Map<String, Object> childUpdates = new HashMap();

                    for (DataSnapshot dataAttribute: dataSnapshot.getChildren()) {
                        LastMessageModel chatItem = dataAttribute.getValue(LastMessageModel.class);

                        // Chat already deleted? avoid to parse the chat
                        if (chatItem.getDeletionDate() != null && chatItem.getSendingDate() <= chatItem.getDeletionDate()) {
                            continue;
                        }

                        String chatPath = "chatLists/" + profileId + "/" + dataAttribute.getKey();

                        childUpdates.put(chatPath + "/deletionDate", Calendar.getInstance().getTimeInMillis());
                        childUpdates.put(chatPath + "/action", "deleted");
                    }

                    if (childUpdates.isEmpty() == false) {
                        fireBaseUpdateChildren(rootDatabaseReference, childUpdates, new CallBack<DatabaseError, DatabaseError>() {
                            public void onSuccess(DatabaseError value) {
                                callBack.onSuccess(null);
                            }

                            public void onError(DatabaseError error) {
                                callBack.onError(error);
                            }
                        });
                    } else {
                        // no chats to delete, return a success.
                        callBack.onSuccess(null);
                    }
                } else {
                    // no chats to delete, return a success.
                    callBack.onSuccess(null);
                }
            }

            public void onError(DatabaseError databaseError) {
                callBack.onError(databaseError);
            }
        });
    }

    public void readSubscriptionPerk(String perkName, CallBack<Boolean, Object> callBack) {
        // Reads configs/subscriptionPerks/<perkName> as a Boolean.
        DatabaseReference reference = configsDatabaseReference.child("subscriptionPerks").child(perkName);

        fireBaseReadData(reference, new CallBack<DataSnapshot, DatabaseError>() {
            public void onSuccess(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Boolean value = dataSnapshot.getValue(Boolean.class);

                    callBack.onSuccess(value);
                }
            }

            public void onError(DatabaseError databaseError) {
                callBack.onError(databaseError);
            }
        });
    }

    // queues
    private Set<PresenceNotifier> presenceNotifierList = new HashSet();
    /**
     * Kept as sets, so adding the same notifier twice keeps one registration and each event
     * reaches it once; null entries are skipped when notifying.
     */
    private Set<ChatNotifier> chatNotifierList = new HashSet();

    // queues
    public void addPresenceNotifier(PresenceNotifier presenceNotifier) {
        presenceNotifierList.add(presenceNotifier);
        Log.d("ChatService", "add new presence notifier: " + presenceNotifierList.size());
    }

    /**
     * A notifier stays referenced and keeps receiving events until it is removed here.
     */
    public void removePresenceNotifier(PresenceNotifier presenceNotifier) {
        presenceNotifierList.remove(presenceNotifier);
        Log.d("ChatService", "remove presence notifier: " + presenceNotifierList.size());
    }

    public void addChatNotifier(ChatNotifier chatNotifier) {
        chatNotifierList.add(chatNotifier);
        Log.d("ChatService", "add new chat notifier: " + chatNotifierList.size());
    }

    public void removeChatNotifier(ChatNotifier chatNotifier) {
        chatNotifierList.remove(chatNotifier);
        Log.d("ChatService", "remove chat notifier: " + chatNotifierList.size());
    }

}
