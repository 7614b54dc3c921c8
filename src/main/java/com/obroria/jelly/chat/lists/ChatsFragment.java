/*
 * Shows the signed-in user's chats as a list ordered by newest message, kept in step with the
 * app's ChatService. onCreateView seeds a map of chat id to LastMessageModel from the service,
 * asks for profile images and renders the list. While the fragment is resumed, presence and chat
 * events update that map. Each presence or chat update stores a JSON deep copy in place of the
 * held object, then rebuilds the sorted list and submits it to the adapter. Image replies come
 * back through onAPIResponse under REQUEST_FETCH_CHAT_LIST, and profileImagesCache, keyed by media
 * name, stops the same image from being requested again.
 */
package com.obroria.jelly.chat.lists;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DatabaseError;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.R;
import com.obroria.jelly.chat.ChatFragment;
import com.obroria.jelly.chat.ChatService;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.MediaModel;
import com.obroria.jelly.model.PresenceModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.Functions;
import com.obroria.jelly.utils.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class ChatsFragment extends BaseFragment implements ChatService.PresenceNotifier, ChatService.ChatNotifier {

    private ChatListAdapter adapter;
    /**
     * Chats shown here, keyed by chat id; presence events look entries up by the presence id.
     */
    private Map<Integer, LastMessageModel> chats;
    /**
     * Media by media name. It holds either the media first seen for a name, while its fetch is
     * pending, or the media returned by the fetch.
     */
    private Map<String, MediaModel> profileImagesCache;
    private Integer profileId;
    private ProfileModel profile;
    private ObjectMapper mapper;

    public ChatsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_list, container, false);

        chats = new HashMap<>();
        profileImagesCache = new HashMap<>();

        // The session profile both supplies the user id and sends the image requests whose replies
        // reach onAPIResponse.
        profile = new SessionManager(mCurrentActivity).getProfile();
        profileId = profile.getId();
        mapper = new ObjectMapper();

        RecyclerView recyclerView = root.findViewById(R.id.chats_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChatListAdapter(mCurrentActivity, profileId);
        recyclerView.setAdapter(adapter);

        // Works on a copy so later edits here don't touch the objects the service returned.
        chats = deepCopyChatList(MainApplication.getInstance().getChatService().getChats());
        // One request covers the images of every chat; the reply is merged in onAPIResponse.
        profile.getChatProfileImages(Const.REQUEST_FETCH_CHAT_LIST, new ArrayList<>(chats.values()));
        updateList();

        return root;
    }

    /**
     * Clones a chat by writing it to JSON and reading it back with Jackson, so only serialized
     * properties carry over. On an IOException the trace is printed and null is returned.
     */
    private LastMessageModel deepCopyChat(LastMessageModel last) {
        LastMessageModel object = null;
        try {
            String tempString = mapper.writeValueAsString(last);
            object = mapper.readValue(tempString, LastMessageModel.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Same JSON round trip for the whole map. The TypeReference makes keys come back as Integer
     * and values as LastMessageModel. Returns null on failure.
     */
    private Map<Integer, LastMessageModel> deepCopyChatList(Map<Integer, LastMessageModel> chats) {
        Map<Integer, LastMessageModel> object = null;
        try {
            String tempString = mapper.writeValueAsString(chats);
            object = mapper.readValue(tempString, new TypeReference<Map<Integer, LastMessageModel>>() {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return object;
    }

    private void updateList() {
        // Newest sending date first. Equal dates fall back to the display name and then the id,
        // because a TreeSet treats a comparator result of 0 as a duplicate and would drop one of
        // two chats sent in the same millisecond.
        TreeSet<LastMessageModel> sorted = new TreeSet<>(new Comparator<LastMessageModel>() {
            @Override
            public int compare(LastMessageModel lhs, LastMessageModel rhs) {
                // Arguments are swapped so later sending dates sort first: lhs at 200 and rhs at
                // 100 give Long.compare(100, 200) = -1, so lhs comes first.
                int order = Long.compare(rhs.getSendingDate(), lhs.getSendingDate());
                if (Long.compare(rhs.getSendingDate(), lhs.getSendingDate()) == 0) {
                    String lhsDisplayName = Functions.makeDisplayName(lhs.getProfile().getDisplayName(), lhs.getProfile().getFullName(), lhs.getProfile().getAge(), lhs.getProfile().getBirthDate());
                    String rhsDisplayName = Functions.makeDisplayName(rhs.getProfile().getDisplayName(), rhs.getProfile().getFullName(), rhs.getProfile().getAge(), rhs.getProfile().getBirthDate());
                    order = lhsDisplayName.compareTo(rhsDisplayName);
                }
                if (order == 0) {
                    // The last tie-break on chat id keeps two chats with the same date and display
                    // name both in the set.
                    order = lhs.getId().compareTo(rhs.getId());
                }
                return order;
            }
        });
        // The set is rebuilt from the whole map on every call, so each update re-sorts all chats.
        sorted.addAll(chats.values());
        adapter.submitList(new ArrayList<>(sorted));
    }

    @Override
    public void onAPIResponse(int requestCode, String response) {
        if (requestCode == Const.REQUEST_FETCH_CHAT_LIST) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The reply maps chat id to LastMessageModel; only each profile's media is taken
                // from it.
                Map<Integer, LastMessageModel> profileMap = mapper.readValue(response, new TypeReference<Map<Integer, LastMessageModel>>() {});
                for (Map.Entry<Integer, LastMessageModel> entry : profileMap.entrySet()) {
                    // Reply entries for chats no longer in the map are skipped.
                    LastMessageModel lastMessage = chats.get(entry.getKey());
                    if (lastMessage != null) {
                        // Copies before setting the media, so the object already submitted to the
                        // adapter is left unchanged.
                        lastMessage = deepCopyChat(lastMessage);
                        LastMessageModel newMessage = entry.getValue();
                        lastMessage.getProfile().setMedia(newMessage.getProfile().getMedia());
                        chats.put(lastMessage.getId(), lastMessage);

                        // Caches the fetched media under its own name, so updateProfileImage
                        // reuses it for later events instead of requesting it again.
                        if (lastMessage.getProfile().getMedia() != null && lastMessage.getProfile().getMedia().getName() != null) {
                            profileImagesCache.put(lastMessage.getProfile().getMedia().getName(), newMessage.getProfile().getMedia());
                        }
                    }
                }
                updateList();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Puts a known image on a chat, or requests it; a chat without a profile, media or media name
     * is left as is. On the first sight of a name the image is requested and the current media is
     * cached at once, so later events before the reply send no second request. After that, the
     * cached media replaces the chat's own.
     */
    private void updateProfileImage(LastMessageModel lastMessage) {
        if (lastMessage.getProfile() != null && lastMessage.getProfile().getMedia() != null && lastMessage.getProfile().getMedia().getName() != null) {
            if (profileImagesCache.get(lastMessage.getProfile().getMedia().getName()) == null) {
                this.profile.getChatProfileImages(Const.REQUEST_FETCH_CHAT_LIST, lastMessage);
                profileImagesCache.put(lastMessage.getProfile().getMedia().getName(), lastMessage.getProfile().getMedia());
            } else {
                lastMessage.getProfile().setMedia(profileImagesCache.get(lastMessage.getProfile().getMedia().getName()));
            }
        }
    }

    @Override
    public void notifyPresenceEvent(PresenceModel presence) {
        // Only chats already in the map react to presence; others are ignored.
        LastMessageModel lastMessage = chats.get(presence.getId());

        if (lastMessage != null) {
            // Copy first, then set presence and image on the copy before it replaces the stored
            // entry.
            lastMessage = deepCopyChat(lastMessage);
            lastMessage.setPresence(presence);
            updateProfileImage(lastMessage);
            chats.put(lastMessage.getId(), lastMessage);
            updateList();
        }
    }

    @Override
    public void notifyChatEvent(LastMessageModel lastMessage, boolean isNew) {
        LastMessageModel newLastMessage = deepCopyChat(lastMessage);
        updateProfileImage(newLastMessage);
        chats.put(newLastMessage.getId(), newLastMessage);
        updateList();
    }

    @Override
    public void notifyDeletedChatEvent(LastMessageModel lastMessage) {
        chats.remove(lastMessage.getId());
        // A removed chat with status "blocker" also drops that profile from a parent ChatFragment.
        // Other statuses or parents only remove the chat here.
        if (lastMessage.getStatus() != null && lastMessage.getStatus().equals("blocker") && getParentFragment() instanceof ChatFragment) {
            ((ChatFragment)getParentFragment()).removeBlockedProfile(lastMessage.getId());
        }
        updateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added on resume and removed on pause, so events reach this fragment only
        // while it is in the foreground.
        MainApplication.getInstance().getChatService().addPresenceNotifier(this);
        MainApplication.getInstance().getChatService().addChatNotifier(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.getInstance().getChatService().removePresenceNotifier(this);
        MainApplication.getInstance().getChatService().removeChatNotifier(this);
    }

    /**
     * Service errors leave the list as it is.
     */
    @Override
    public void notifyPresenceError(DatabaseError databaseError) {}

    @Override
    public void notifyChatError(DatabaseError databaseError) {}
}
