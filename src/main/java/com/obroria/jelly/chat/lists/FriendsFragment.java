/*
 * Shows the user's friends in pages, sorted by ProfileModel's natural order, with a header
 * wherever the first letter of the full name changes. Pages are requested through loadProfiles,
 * first from onCreateView and then from the endless scroll listener. onAPIResponse merges each
 * page into a map keyed by profile id, so a profile returned twice appears once, and rebuilds the
 * list. A loading indicator shows only if a reply takes longer than 500 ms. While resumed,
 * presence events replace the matching profile with a copy that carries the new presence.
 */
package com.obroria.jelly.chat.lists;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.billy.android.loading.Gloading;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DatabaseError;
import com.obroria.jelly.MainApplication;
import com.obroria.jelly.R;
import com.obroria.jelly.chat.ChatService;
import com.obroria.jelly.model.BrowseModel;
import com.obroria.jelly.model.PresenceModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.EndlessRecyclerViewScrollListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsFragment extends BaseFragment implements ChatService.PresenceNotifier {

    private FriendListAdapter adapter;
    /**
     * Friends by profile id. It stays null until onCreateView, which is why removeBlockedProfile
     * and notifyPresenceEvent check it.
     */
    private Map<Integer, ProfileModel> profiles;
    private RecyclerSectionItemDecoration sectionItemDecoration;
    private Gloading.Holder loadingHolder;
    private RecyclerView recyclerView;
    /**
     * Holds the delayed show-loading task so onAPIResponse can cancel it.
     */
    private Handler loadingHandler = new Handler();

    public FriendsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_list, container, false);

        profiles = new HashMap<>();

        recyclerView = root.findViewById(R.id.chats_list);
        loadingHolder = Gloading.getDefault().wrap(recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FriendListAdapter(mCurrentActivity);
        recyclerView.setAdapter(adapter);

        sectionItemDecoration =
                new RecyclerSectionItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                        true);
        recyclerView.addItemDecoration(sectionItemDecoration);
        // The scroll listener passes the page to fetch to onLoadMore.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadProfiles(page);
            }
        });

        loadProfiles(0);

        return root;
    }

    private void loadProfiles(int page) {
        // The indicator appears only if no reply has cancelled this task within 500 ms, so fast
        // replies show no spinner.
        loadingHandler.postDelayed(new Runnable() {
            public void run() {
                loadingHolder.showLoading();
            }
        }, 500);
        ProfileModel profile = new ProfileModel();
        profile.setActivity(mCurrentActivity);
        // Tagged with REQUEST_FETCH_FRIEND, the code onAPIResponse handles.
        profile.fetchFriends(Const.REQUEST_FETCH_FRIEND, page);
    }

    /**
     * Builds header rules over one sorted snapshot. updateList installs a new callback each time,
     * so positions match the list just submitted.
     */
    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final List<ProfileModel> people) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                if (position < 0) return false;
                // A header starts the list and any row whose first letter differs from the row
                // above. For "Anna", "Alex", "Ben", headers fall at 0 and 2.
                if (position == 0) return true;

                String current = people.get(position).getFullName();
                String previous = people.get(position - 1).getFullName();

                // A row with a null or empty name, or following one, never starts a section.
                if (current != null && previous != null &&
                        !current.isEmpty() && !previous.isEmpty() &&
                        current.charAt(0) != previous.charAt(0)) {
                    return true;
                }
                return false;
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                if (position < 0) return null;
                // This assumes a non-empty full name; onAPIResponse drops profiles whose full name
                // is null or empty.
                return people.get(position).getFullName().subSequence(0,1);
            }
        };
    }

    private void updateList() {
        // Copies the map values into a list and sorts it, then hands the adapter a further copy.
        List<ProfileModel> list = new ArrayList<>(profiles.values());
        Collections.sort(list);
        sectionItemDecoration.setSectionCallback(getSectionCallback(list));
        adapter.submitList(new ArrayList<>(list));
    }

    @Override
    public void onAPIResponse(int requestCode, String response) {
        if (requestCode == Const.REQUEST_FETCH_FRIEND) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                BrowseModel profileList = mapper.readValue(response, BrowseModel.class);
                // Each kept profile starts with the presence the chat service already knows for
                // its id.
                for (ProfileModel profile : profileList.getResult()) {
                    if (profile.getFullName() != null && !profile.getFullName().isEmpty()) {
                        profile.setPresence(MainApplication.getInstance().getChatService().findPresenceById(profile.getId()));
                        profiles.put(profile.getId(), profile);
                    }
                }
                updateList();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // Runs whether or not parsing succeeded, so a failed reply still cancels the pending
            // spinner and hides the indicator.
            loadingHandler.removeCallbacksAndMessages(null);
            loadingHolder.showLoadSuccess();
        }
    }

    /**
     * A JSON round-trip clone, so the profile already in the adapter is not changed. Returns null
     * on an IOException.
     */
    private ProfileModel deepCopyProfile(ProfileModel profile) {
        ProfileModel object = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            String tempString = mapper.writeValueAsString(profile);
            object = mapper.readValue(tempString, ProfileModel.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Public so a parent can drop a blocked profile; does nothing before the view is created.
     */
    public void removeBlockedProfile(Integer profileId) {
        if (profiles != null) {
            profiles.remove(profileId);
            updateList();
        }
    }

    @Override
    public void notifyPresenceEvent(PresenceModel presence) {
        if (profiles != null) {
            // Presence for profiles not in the list is ignored.
            ProfileModel profile = profiles.get(presence.getId());

            if (profile != null) {
                profile = deepCopyProfile(profile);
                profile.setPresence(presence);
                profiles.put(profile.getId(), profile);
                updateList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Presence events are received only between onResume and onPause.
        MainApplication.getInstance().getChatService().addPresenceNotifier(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.getInstance().getChatService().removePresenceNotifier(this);
    }

    @Override
    public void notifyPresenceError(DatabaseError databaseError) {}
}
