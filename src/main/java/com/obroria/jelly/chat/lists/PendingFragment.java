/*
 * Shows pending profiles page by page, appending each reply to one list in arrival order with no
 * de-duplication. Pages are requested through loadProfiles, first from onCreateView and then from
 * the scroll listener. Replies arrive in onAPIResponse under REQUEST_FETCH_PENDING. The loading
 * indicator appears only if a reply takes more than 500 ms, and each reply cancels it.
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
import com.obroria.jelly.R;
import com.obroria.jelly.model.BrowseModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.EndlessRecyclerViewScrollListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PendingFragment extends BaseFragment {

    private PendingListAdapter adapter;
    /**
     * The same list instance is submitted to the adapter on every change; it is null until
     * onCreateView.
     */
    private List<ProfileModel> profiles;
    private Gloading.Holder loadingHolder;
    private RecyclerView recyclerView;
    private Handler loadingHandler = new Handler();

    public PendingFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_list, container, false);

        profiles = new ArrayList<>();

        adapter = new PendingListAdapter(mCurrentActivity);
        recyclerView = root.findViewById(R.id.chats_list);
        loadingHolder = Gloading.getDefault().wrap(recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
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
        // Delayed so quick replies never flash the indicator.
        loadingHandler.postDelayed(new Runnable() {
            public void run() {
                loadingHolder.showLoading();
            }
        }, 500);
        ProfileModel profile = new ProfileModel();
        profile.setActivity(mCurrentActivity);
        // Tagged with REQUEST_FETCH_PENDING, the code onAPIResponse handles.
        profile.fetchPending(Const.REQUEST_FETCH_PENDING, page);
    }

    /**
     * Removes the first profile with this id, if there is one, and resubmits the list.
     */
    public void removeProfileFromList(Integer profileId) {
        for (ProfileModel profile : profiles) {
            if (profile.getId().equals(profileId)) {
                profiles.remove(profile);
                adapter.submitList(profiles);
                // Leaving the loop right after the remove keeps the for-each from stepping over a
                // changed list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    @Override
    public void onAPIResponse(int requestCode, String response) {
        if (requestCode == Const.REQUEST_FETCH_PENDING) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                BrowseModel profileList = mapper.readValue(response, BrowseModel.class);
                // Appends the page, so earlier pages stay in place.
                profiles.addAll(profileList.getResult());
                adapter.submitList(profiles);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // Outside the try, so the indicator is cleared even when parsing fails.
            loadingHandler.removeCallbacksAndMessages(null);
            loadingHolder.showLoadSuccess();
        }
    }
}
